package com.ellarel.rapidwright.device;

/**
 * Per tile type: where each wire stands in the routing graph ({@link TileGraph}).
 */
public class WireInfo {

    private final int[] connectionIndices;
    private final int[] childIndices;

    /**
     * The arrays are indexed by wire index in the tile type and are not copied.
     */
    WireInfo(int[] connectionIndices, int[] childIndices) {
        this.connectionIndices = connectionIndices;
        this.childIndices = childIndices;
    }

    /**
     * Gets the node entry of a wire in the tile graph.
     * @param wire The wire index.
     * @return The entry index (above 0), or 0 or less when the wire's node is not common to
     * all tiles of this type.
     */
    public int getConnectionIndex(int wire) {
        // Entry 0 of the tile graph is unused, so 0 or less means there is no shared node entry.
        return connectionIndices[wire];
    }

    /**
     * Gets the position of a wire within its node's entry.
     * @param wire The wire index.
     * @return The position in {@link TileGraph#getWiresFrom(int)}.
     */
    public int getChildIndex(int wire) {
        // Meaningful only when the connection index is above 0.
        return childIndices[wire];
    }
}
