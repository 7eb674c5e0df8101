package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.BEL;
import com.ellarel.rapidwright.device.SiteTypeEnum;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cell of a library type placed on a BEL of a site instance, with its physical-to-logical pin
 * mappings. Made by {@link Design#createCell(String, String, SiteInst, String)}.
 */
public class Cell {

    private final String name;
    private final String type;
    private final SiteInst siteInst;
    private final BEL bel;
    private boolean routethru;
    private boolean locked;
    private boolean siteFixed;
    private boolean belFixed;
    private boolean lockedListed;
    private boolean floating;
    /**
     * Keyed by physical pin: mapping a pin that is already mapped replaces its logical pin but
     * keeps that pin's first place in iteration order.
     */
    private final Map<String, String> pinMappings = new LinkedHashMap<>();
    /**
     * Same rule as pinMappings: one alternative mapping per physical pin, and a repeat replaces
     * the value but keeps the first position.
     */
    private final Map<String, AltPinMapping> altPinMappings = new LinkedHashMap<>();
    private SiteTypeEnum altBlockedSiteType;

    /**
     * Package-private so that cells come from Design.createCell, which also files each one in its
     * site instance and in the netlist inst map.
     */
    Cell(String name, String type, SiteInst siteInst, BEL bel) {
        this.name = name;
        this.type = type;
        this.siteInst = siteInst;
        this.bel = bel;
    }

    /** Gets the cell name. */
    public String getName() {
        return name;
    }

    /** Gets the library cell type. */
    public String getType() {
        return type;
    }

    /** Gets the BEL, or null. */
    public BEL getBEL() {
        return bel;
    }

    /** Gets the BEL name, or null. */
    public String getBELName() {
        return bel == null ? null : bel.getName();
    }

    /** Gets the site instance holding the cell. */
    public SiteInst getSiteInst() {
        return siteInst;
    }

    /** Tells whether the cell is a route-through. */
    public boolean isRoutethru() {
        return routethru;
    }

    /** Sets whether the cell is a route-through. */
    public void setRoutethru(boolean routethru) {
        this.routethru = routethru;
    }

    /** Tells whether the cell is locked. */
    public boolean isLocked() {
        return locked;
    }

    /** Sets whether the cell is locked. */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** Tells whether the cell is fixed to its site. */
    public boolean isSiteFixed() {
        return siteFixed;
    }

    /** Sets whether the cell is fixed to its site. */
    public void setSiteFixed(boolean siteFixed) {
        this.siteFixed = siteFixed;
    }

    /** Tells whether the cell is fixed to its BEL. */
    public boolean isBELFixed() {
        return belFixed;
    }

    /** Sets whether the cell is fixed to its BEL. */
    public void setBELFixed(boolean belFixed) {
        this.belFixed = belFixed;
    }

    /** Tells whether the cell has no BEL. */
    public boolean isNullBEL() {
        // Gives the same answer as getBEL() == null.
        return bel == null;
    }

    /** Tells whether a physical pin is mapped and the cell is BEL-fixed. */
    public boolean isPinFixed(String physPin) {
        // Both conditions are needed: a mapped pin on a cell that is not BEL-fixed is not fixed,
        // and neither is an unmapped pin of a BEL-fixed cell.
        return belFixed && pinMappings.containsKey(physPin);
    }

    /**
     * Maps a physical (BEL) pin to a logical pin.
     * @param physPin BEL pin name
     * @param logPin Logical pin name (GLOBAL_LOGIC0/1 for a constant)
     */
    public void addPinMapping(String physPin, String logPin) {
        pinMappings.put(physPin, logPin);
    }

    /** Gets the logical pin of a physical pin, or null. */
    public String getLogicalPinMapping(String physPin) {
        return pinMappings.get(physPin);
    }

    /** Gets the physical-to-logical pin mappings in the order added. */
    public Map<String, String> getPinMappingsP2L() {
        // Returns the live map, not a copy, so a caller that changes it changes this cell's
        // mappings.
        return pinMappings;
    }

    /** Gets the alternative mapping of a physical pin, or null. */
    public AltPinMapping getAltPinMapping(String physPin) {
        return altPinMappings.get(physPin);
    }

    /** Gets the alternative pin mappings by physical pin, in the order added. */
    public Map<String, AltPinMapping> getAltPinMappings() {
        // Returns the live map, not a copy; changes made through it show in getAltPinMapping and
        // hasAltPinMappings.
        return altPinMappings;
    }

    /** Tells whether the cell has alternative pin mappings. */
    public boolean hasAltPinMappings() {
        return !altPinMappings.isEmpty();
    }

    /**
     * Adds an alternative mapping of a physical pin (used by route-through cells).
     * @param physPin BEL pin name
     * @param apm The alternative mapping
     */
    public void addAltPinMapping(String physPin, AltPinMapping apm) {
        altPinMappings.put(physPin, apm);
    }

    /** Gets the alternative blocked site type; null (none) by default. */
    public SiteTypeEnum getAltBlockedSiteType() {
        return altBlockedSiteType;
    }

    /** Tells whether the cell goes to the locked-cell list instead of being counted. */
    public boolean isLockedListed() {
        return lockedListed;
    }

    /** Sets whether the cell goes to the locked-cell list instead of being counted. */
    public void setLockedListed(boolean lockedListed) {
        this.lockedListed = lockedListed;
    }

    /** Tells whether the cell is floating, i.e. treated as absent. */
    public boolean isFloating() {
        return floating;
    }

    /** Sets whether the cell is floating, i.e. treated as absent. */
    public void setFloating(boolean floating) {
        this.floating = floating;
    }
}
