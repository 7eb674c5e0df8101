package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.BEL;
import com.ellarel.rapidwright.device.Site;

/**
 * An element-site record: a BEL of a site.
 */
public class ElementSite {

    private final Site site;
    private final BEL bel;

    /**
     * Creates the record.
     * @param site The site
     * @param bel The BEL
     */
    public ElementSite(Site site, BEL bel) {
        // Both values are stored as given; nothing here checks that the BEL belongs to the site.
        this.site = site;
        this.bel = bel;
    }

    /** Gets the site. */
    public Site a() {
        return site;
    }

    /** Gets the BEL. */
    public BEL a_3() {
        return bel;
    }
}
