package com.ellarel.rapidwright.device;

import java.util.ArrayList;
import java.util.List;

/**
 * A super logic region: one die of a device, a rectangle of tiles.
 */
public class SLR {

    private int index;
    private boolean master;
    private Tile upperLeft;
    private Tile lowerRight;
    private int configOrderIndex;
    /**
     * Filled by addClockRegion in call order.
     */
    private final List<ClockRegion> clockRegions = new ArrayList<>();
    private int clockRegionRows;
    private int clockRegionColumns;

    /**
     * Sets the index of this SLR.
     * @param index The index.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Sets whether this SLR is the master.
     * @param master True for the master SLR.
     */
    public void setMaster(boolean master) {
        this.master = master;
    }

    /**
     * Sets the upper left tile of this SLR.
     * @param upperLeft The tile.
     */
    public void setUpperLeft(Tile upperLeft) {
        this.upperLeft = upperLeft;
    }

    /**
     * Sets the lower right tile of this SLR.
     * @param lowerRight The tile.
     */
    public void setLowerRight(Tile lowerRight) {
        this.lowerRight = lowerRight;
    }

    /**
     * Sets the configuration order index of this SLR.
     * @param configOrderIndex The configuration order index.
     */
    public void setConfigOrderIndex(int configOrderIndex) {
        this.configOrderIndex = configOrderIndex;
    }

    /**
     * Tells whether a tile lies inside this SLR's corner rows and columns.
     * @param tile The tile.
     * @return True if the tile is inside.
     */
    public boolean containsTile(Tile tile) {
        // Both bounds are inclusive and both corners must be set first. The upper-left tile is
        // taken to have the smaller row and column; if it does not, no tile matches.
        return tile.getRow() >= upperLeft.getRow() && tile.getRow() <= lowerRight.getRow()
                && tile.getColumn() >= upperLeft.getColumn() && tile.getColumn() <= lowerRight.getColumn();
    }

    /**
     * Adds a clock region to this SLR.
     * @param clockRegion The clock region.
     */
    public void addClockRegion(ClockRegion clockRegion) {
        // Duplicates are not checked.
        clockRegions.add(clockRegion);
    }

    /**
     * Gets the clock regions of this SLR.
     * @return The clock regions.
     */
    public List<ClockRegion> getClockRegions() {
        // Returns the live list, so a caller's changes show in this SLR.
        return clockRegions;
    }

    /**
     * Sets the number of clock region rows in this SLR.
     * @param rows The number of rows.
     */
    public void setClockRegionRows(int rows) {
        // Kept separately from the clock region list; nothing here checks that rows times columns
        // matches its size.
        this.clockRegionRows = rows;
    }

    /**
     * Gets the number of clock region rows in this SLR.
     * @return The number of rows.
     */
    public int getNumOfClockRegionRows() {
        return clockRegionRows;
    }

    /**
     * Sets the number of clock region columns in this SLR.
     * @param columns The number of columns.
     */
    public void setClockRegionColumns(int columns) {
        this.clockRegionColumns = columns;
    }

    /**
     * Gets the number of clock region columns in this SLR.
     * @return The number of columns.
     */
    public int getNumOfClockRegionColumns() {
        return clockRegionColumns;
    }

    @Override
    public String toString() {
        // Only the index is printed, so SLRs with the same index print the same.
        return "SLR" + index;
    }
}
