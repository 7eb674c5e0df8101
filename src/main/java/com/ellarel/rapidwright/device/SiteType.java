package com.ellarel.rapidwright.device;

import java.util.Arrays;

/**
 * A type of site: its BELs, site pins, site PIPs and site nets.
 */
public class SiteType {

    private final SiteTypeEnum type;
    private final String[] pinNames;
    private final BEL[] bels;
    private final SitePIP[] sitePIPs;
    private final String[] siteNetNames;
    private final String[] furtherSiteNetNames;

    /**
     * The arrays are kept and returned as given, not copied. A change made through a getter shows
     * in every site of this type.
     */
    SiteType(SiteTypeEnum type, String[] pinNames, BEL[] bels, SitePIP[] sitePIPs,
            String[] siteNetNames, String[] furtherSiteNetNames) {
        this.type = type;
        this.pinNames = pinNames;
        this.bels = bels;
        this.sitePIPs = sitePIPs;
        this.siteNetNames = siteNetNames;
        this.furtherSiteNetNames = furtherSiteNetNames;
    }

    /**
     * Gets the enum of this site type.
     * @return The site type enum, or null if the device data names a type that has none.
     */
    public SiteTypeEnum getSiteTypeEnum() {
        return type;
    }

    /**
     * Gets a BEL of this site type by name.
     * @param name The BEL name.
     * @return The BEL or null if there is none of that name.
     */
    public BEL getBEL(String name) {
        // Linear scan; if a BEL name repeats, the first match wins.
        for (BEL b : bels) {
            if (b.getName().equals(name)) return b;
        }
        return null;
    }

    /**
     * Gets the site pin names of this site type.
     * @return The pin names, by pin index.
     */
    public String[] getPinNames() {
        return pinNames;
    }

    int getPinIndex(String pinName) {
        // indexOf returns -1 for a missing or null name. This is a linear scan on each call.
        return Arrays.asList(pinNames).indexOf(pinName);
    }

    /**
     * Gets the number of BELs of this site type.
     * @return The BEL count.
     */
    public int getBELCount() {
        return bels.length;
    }

    /**
     * Gets the BELs of this site type.
     * @return The BELs.
     */
    public BEL[] getBELs() {
        return bels;
    }

    /**
     * Gets the site PIPs of this site type.
     * @return The site PIPs, by site PIP index.
     */
    public SitePIP[] getSitePIPs() {
        return sitePIPs;
    }

    /**
     * Gets the site net names of this site type.
     * @return The site net names.
     */
    public String[] getSiteNetNames() {
        return siteNetNames;
    }

    /**
     * Gets a site net name of this site type.
     * @param j The site net index.
     * @return The site net name at that index.
     */
    public String getSiteNetName(int j) {
        // An index outside the array throws ArrayIndexOutOfBoundsException.
        return siteNetNames[j];
    }

    /**
     * Gets the further site net names of this site type.
     * @return The further site net names.
     */
    public Iterable<String> getFurtherSiteNetNames() {
        // A fixed-size view backed by the array. It is typed as Iterable so callers can only read
        // it.
        return Arrays.asList(furtherSiteNetNames);
    }

    @Override
    public String toString() {
        // String.valueOf prints "null" for a null type instead of throwing.
        return String.valueOf(type);
    }
}
