package com.ellarel.rapidwright.device;

/**
 * A wire of a tile, named by the tile and the wire index.
 */
public class Wire {

    private final Tile tile;
    private final int wire;

    /**
     * Creates a wire.
     * @param tile The tile, or null when the wire lies off the grid.
     * @param wire The wire index in that tile.
     */
    public Wire(Tile tile, int wire) {
        // A null tile is allowed; getWireName then returns null.
        this.tile = tile;
        this.wire = wire;
    }

    /**
     * Gets the tile of this wire.
     * @return The tile or null.
     */
    public Tile getTile() {
        return tile;
    }

    /**
     * Gets the index of this wire in its tile.
     * @return The wire index.
     */
    public int getWireIndex() {
        return wire;
    }

    /**
     * Gets the name of this wire.
     * @return The wire name, or null if there is no tile or the tile has no such wire.
     */
    public String getWireName() {
        return tile == null ? null : tile.getWireName(wire);
    }

    @Override
    public String toString() {
        // With no tile this prints null/null. Example: INT_L_X1Y1/LOGIC_OUTS0.
        return tile + "/" + getWireName();
    }
}
