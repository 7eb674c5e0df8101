package com.ellarel.rapidwright.device;

import java.util.Arrays;

/**
 * A type of site: its BELs, site pins, site PIPs and site nets.
 */
public class SiteType implements f {

    private final SiteTypeEnum type;
    private final String[] pinNames;
    private final BEL[] bels;
    private final SitePIP[] sitePIPs;
    private final String[] siteNetNames;
    private final String[] furtherSiteNetNames;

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
        return Arrays.asList(pinNames).indexOf(pinName);
    }

    @Override
    public int d_4() {
        return bels.length;
    }

    @Override
    public BEL[] a_7() {
        return bels;
    }

    @Override
    public SitePIP[] a_8() {
        return sitePIPs;
    }

    @Override
    public String[] c() {
        return siteNetNames;
    }

    @Override
    public String b(int j) {
        return siteNetNames[j];
    }

    @Override
    public Iterable<String> b_2() {
        return Arrays.asList(furtherSiteNetNames);
    }

    @Override
    public String toString() {
        return String.valueOf(type);
    }
}
