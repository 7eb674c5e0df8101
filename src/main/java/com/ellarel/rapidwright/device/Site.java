package com.ellarel.rapidwright.device;

import java.util.HashMap;
import java.util.Map;

/**
 * A site of a tile (e.g. SLICE_X0Y1).
 */
public class Site {

    /**
     * The compatible site types by FamilyType ordinal: the site types each site type may be placed
     * on besides its own.
     */
    @SuppressWarnings("unchecked")
    public static final Map<SiteTypeEnum, SiteTypeEnum[]>[] compatibleSiteTypes =
            new Map[FamilyType.values().length];
    static {
        // Holds one map per FamilyType, indexed by ordinal, so the array length follows the number
        // of constants. Every family gets the same contents.
        for (int i = 0; i < compatibleSiteTypes.length; i++) {
            compatibleSiteTypes[i] = new HashMap<>();
            // SLICEL may also be placed on SLICEM. No reverse entry exists, so SLICEM lists
            // nothing besides its own type.
            compatibleSiteTypes[i].put(SiteTypeEnum.SLICEL, new SiteTypeEnum[] {SiteTypeEnum.SLICEM});
        }
    }

    private int rawType;
    private String name;
    private SiteType siteType;
    private Tile tile;
    private int index;
    /** The identifier of this site stored in the device file. */
    int siteId;

    /**
     * Creates an empty site, filled in while the device loads.
     */
    public Site() {
    }

    /**
     * Sets the raw type word stored in the device file.
     * @param rawType The raw type word.
     */
    public void setRawType(int rawType) {
        this.rawType = rawType;
    }

    /**
     * Sets the name of this site.
     * @param name The site name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the name of this site.
     * @return The site name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the type of this site.
     * @param siteType The site type.
     */
    public void setSiteType(SiteType siteType) {
        this.siteType = siteType;
    }

    /**
     * Gets the type of this site.
     * @return The site type.
     */
    public SiteType getSiteType() {
        return siteType;
    }

    /**
     * Gets the enum of this site's type.
     * @return The site type enum.
     */
    public SiteTypeEnum getSiteTypeEnum() {
        // Needs the site type set, and may still return null for types with no enum.
        return siteType.getSiteTypeEnum();
    }

    /**
     * Sets the tile of this site.
     * @param tile The tile.
     */
    public void setTile(Tile tile) {
        this.tile = tile;
    }

    /**
     * Gets the tile of this site.
     * @return The tile.
     */
    public Tile getTile() {
        return tile;
    }

    /**
     * Sets the index of this site within its tile.
     * @param index The site index.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Gets a BEL of this site by name.
     * @param belName The BEL name.
     * @return The BEL or null if there is none.
     */
    public BEL getBEL(String belName) {
        // The BEL comes from the shared site type, so every site of that type gets the same
        // object.
        return siteType.getBEL(belName);
    }

    /**
     * Gets the index of a site pin by name.
     * @param pinName The pin name.
     * @return The pin index or -1 if the site has no such pin.
     */
    public int getPinIndex(String pinName) {
        // Returns -1 when the pin is absent, and the first index when a pin name repeats.
        return siteType.getPinIndex(pinName);
    }

    @Override
    public String toString() {
        // Null until setName is called.
        return name;
    }
}
