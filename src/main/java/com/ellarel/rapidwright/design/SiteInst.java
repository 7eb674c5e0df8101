package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.Site;
import com.ellarel.rapidwright.device.SiteType;
import com.ellarel.rapidwright.device.SiteTypeEnum;
import com.ellarel.rapidwright.device.Tile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An instance of a site in a design: its cells by BEL, its site nets and its site PIP states.
 * Made by {@link Design#createSiteInst(String, Site)}.
 */
public class SiteInst {

    private final String name;
    private final Site site;
    private boolean siteLocked;
    private final List<Cell> cells = new ArrayList<>();
    private final Map<String, Cell> cellsByBEL = new LinkedHashMap<>();
    private final Map<String, Net> siteNets = new LinkedHashMap<>();
    private final SitePIPStatus[] sitePIPStatus;

    SiteInst(String name, Site site) {
        this.name = name;
        this.site = site;
        // One status per site PIP, at the same index as in getSitePIPs(). An unplaced instance
        // gets an empty array, so any index access on it throws.
        int sitePIPs = site == null ? 0 : site.getSiteType().getSitePIPs().length;
        this.sitePIPStatus = new SitePIPStatus[sitePIPs];
        // Every site PIP starts OFF, so hasUsedSitePIPs is false until one is set ON; without this
        // the array would hold nulls.
        Arrays.fill(sitePIPStatus, SitePIPStatus.OFF);
    }

    /** Adds a cell; a cell with a BEL is also filed under its BEL name. */
    void addCell(Cell cell) {
        cells.add(cell);
        // A cell without a BEL is only in the list, so getCell cannot find it. A second cell on
        // the same BEL replaces the first in the BEL map, but both stay in the list.
        if (cell.getBELName() != null) {
            cellsByBEL.put(cell.getBELName(), cell);
        }
    }

    /** Gets the site instance name. */
    public String getName() {
        return name;
    }

    /** Tells whether the instance is on a site. */
    public boolean isPlaced() {
        return site != null;
    }

    /** Tells whether the instance is locked to its site. */
    public boolean isSiteLocked() {
        return siteLocked;
    }

    /** Sets whether the instance is locked to its site. */
    public void setSiteLocked(boolean siteLocked) {
        this.siteLocked = siteLocked;
    }

    /** Gets the cells in creation order. */
    public Collection<Cell> getCells() {
        // Returns the live list, not a copy.
        return cells;
    }

    /** Gets the cell on a BEL, or null. */
    public Cell getCell(String belName) {
        return cellsByBEL.get(belName);
    }

    /** Tells whether any site PIP is ON. */
    public boolean hasUsedSitePIPs() {
        for (SitePIPStatus s : sitePIPStatus) {
            if (s == SitePIPStatus.ON) {
                return true;
            }
        }
        return false;
    }

    /** Gets the site, or null when not placed. */
    public Site getSite() {
        return site;
    }

    /** Gets the site name, or null when not placed. */
    public String getSiteName() {
        return site == null ? null : site.getName();
    }

    /** Gets the site type, or null when not placed. */
    public SiteTypeEnum getSiteTypeEnum() {
        return site == null ? null : site.getSiteTypeEnum();
    }

    /** Gets the site's tile, or null when not placed. */
    public Tile getTile() {
        return site == null ? null : site.getTile();
    }

    /** Gets the site's SiteType, or null when not placed. */
    public SiteType getSiteType() {
        return site == null ? null : site.getSiteType();
    }

    /** Gets the site nets: site net name to net, in the order added. */
    public Map<String, Net> getSiteNetMap() {
        return siteNets;
    }

    /**
     * Maps a site net of this instance to a net.
     * @param siteNetName Site net name of the site type
     * @param net The net
     */
    public void addSiteNet(String siteNetName, Net net) {
        // A repeated site net name replaces the net but keeps its first position.
        siteNets.put(siteNetName, net);
    }

    /** Gets the state of site PIP index (as in the site type's getSitePIPs()). */
    public SitePIPStatus getSitePIPStatus(int index) {
        // An index outside the site type's site PIP count throws ArrayIndexOutOfBoundsException.
        return sitePIPStatus[index];
    }

    /** Sets the state of site PIP index (as in the site type's getSitePIPs()). */
    public void setSitePIPStatus(int index, SitePIPStatus status) {
        sitePIPStatus[index] = status;
    }
}
