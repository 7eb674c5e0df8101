package com.ellarel.rapidwright.device;

/**
 * A pin of a site, named by the site and the pin name.
 */
public class SitePin {

    private final Site site;
    private final String pinName;

    /**
     * Creates a site pin.
     * @param site The site.
     * @param pinName The pin name on that site.
     */
    public SitePin(Site site, String pinName) {
        // Neither argument is checked.
        this.site = site;
        this.pinName = pinName;
    }

    /**
     * Gets the site of this pin.
     * @return The site.
     */
    public Site getSite() {
        return site;
    }

    /**
     * Gets the name of this pin.
     * @return The pin name.
     */
    public String getPinName() {
        return pinName;
    }

    @Override
    public String toString() {
        // Needs a non-null site. Example: SLICE_X0Y1/A1.
        return site.getName() + "/" + pinName;
    }
}
