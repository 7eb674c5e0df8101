package com.ellarel.rapidwright.device;

/**
 * A clock region of the device, a rectangle of tiles named X{column}Y{row}.
 */
public class ClockRegion {

    /**
     * All fields start as zero or null and are filled through setters; nothing checks that the
     * name matches the row and column.
     */
    private int row;
    private int column;
    private String name;
    private Tile upperLeft;
    private Tile lowerRight;
    private SLR slr;

    /**
     * Sets the row of this region.
     * @param row The region row.
     */
    public void setRow(int row) {
        this.row = row;
    }

    /**
     * Gets the row of this region.
     * @return The region row.
     */
    public int getRow() {
        return row;
    }

    /**
     * Sets the column of this region.
     * @param column The region column.
     */
    public void setColumn(int column) {
        this.column = column;
    }

    /**
     * Gets the column of this region.
     * @return The region column.
     */
    public int getColumn() {
        return column;
    }

    /**
     * Sets the name of this region.
     * @param name The name (e.g. X1Y2).
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the name of this region.
     * @return The name (e.g. X1Y2).
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the upper left tile of this region.
     * @param upperLeft The tile, or null if missing.
     */
    public void setUpperLeft(Tile upperLeft) {
        this.upperLeft = upperLeft;
    }

    /**
     * Gets the upper left tile of this region.
     * @return The tile, or null if missing.
     */
    public Tile getUpperLeft() {
        return upperLeft;
    }

    /**
     * Sets the lower right tile of this region.
     * @param lowerRight The tile, or null if missing.
     */
    public void setLowerRight(Tile lowerRight) {
        this.lowerRight = lowerRight;
    }

    /**
     * Gets the lower right tile of this region.
     * @return The tile, or null if missing.
     */
    public Tile getLowerRight() {
        return lowerRight;
    }

    /**
     * Sets the SLR that holds this region's centre.
     * @param slr The SLR.
     */
    public void setSLR(SLR slr) {
        this.slr = slr;
    }

    /**
     * Gets the SLR that holds this region's centre.
     * @return The SLR, or null if not linked.
     */
    public SLR getSLR() {
        return slr;
    }

    /**
     * Gets the tile midway between the corners of this region.
     * @return The tile, or null if a corner is missing.
     */
    public Tile getApproximateCenter() {
        // If either corner is missing, this returns null rather than an estimate.
        if (upperLeft == null || lowerRight == null) return null;
        // Integer division rounds down: rows 10 and 25 give row 17, and columns 3 and 8 give
        // column 5. The tile comes from the upper-left tile's device, so both corners must be on
        // that device.
        return upperLeft.getDevice().getTile((upperLeft.getRow() + lowerRight.getRow()) / 2,
                (upperLeft.getColumn() + lowerRight.getColumn()) / 2);
    }

    @Override
    public String toString() {
        // Returns null if no name was set.
        return name;
    }
}
