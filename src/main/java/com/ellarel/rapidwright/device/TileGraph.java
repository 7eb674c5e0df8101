package com.ellarel.rapidwright.device;

/**
 * The routing graph: each entry is one node template, the list of its wires. Each wire is packed
 * as (row offset << 24) | ((column offset & 0xFF) << 16) | wire index, the offsets signed bytes
 * relative to the node's base tile; the first wire is the base wire itself (offset 0, 0).
 * Entry 0 is unused.
 */
public class TileGraph {

    private final int[][] connections;

    TileGraph(int[][] connections) {
        this.connections = connections;
    }

    /**
     * Gets all node entries.
     * @return The entries, entry 0 unused.
     */
    public int[][] getAllConnections() {
        return connections;
    }

    /**
     * Gets the wires of one node entry.
     * @param index The entry index.
     * @return The packed wires of that node.
     */
    public int[] getWiresFrom(int index) {
        return connections[index];
    }

    /**
     * Gets the base wire of the node that a wire belongs to.
     * @param tile The tile of the wire.
     * @param conn The node's entry.
     * @param childIdx The wire's position in the entry.
     * @return The node's base wire.
     */
    public Wire getParentWire(Tile tile, int[] conn, int childIdx) {
        int packed = conn[childIdx];
        // Undoes the child's offsets to find the base tile. The arithmetic >> keeps the row
        // offset's sign, and the byte cast makes the column offset signed. Example: 0xFF020005
        // gives row -1, column 2, wire 5.
        Tile base = tile.getDevice().getTile(tile.getRow() - (packed >> 24),
                tile.getColumn() - (byte) (packed >> 16));
        // The base wire is always entry position 0; the low 16 bits hold its wire index.
        return new Wire(base, conn[0] & 0xFFFF);
    }

    /**
     * Gets one wire of a node.
     * @param base The node's base tile.
     * @param conn The node's entry.
     * @param j The wire's position in the entry.
     * @return The wire, its tile null when it lies off the grid.
     */
    public Wire getChildWire(Tile base, int[] conn, int j) {
        int packed = conn[j];
        // Adds the offsets to the base tile; the resulting tile may be off the grid.
        Tile tile = base.getDevice().getTile(base.getRow() + (packed >> 24),
                base.getColumn() + (byte) (packed >> 16));
        // Bits 16 to 23 hold the column offset, so only the low 16 bits form the wire index.
        return new Wire(tile, packed & 0xFFFF);
    }
}
