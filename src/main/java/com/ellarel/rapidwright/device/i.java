package com.ellarel.rapidwright.device;

/**
 * The view of a tile type that the XDEF writer's tile-type wire dictionary reads.
 */
public interface i {
    /** @return The tile type enum. */
    TileTypeEnum a();

    /** @return The number of wires of the tile type. */
    int a_6();

    /**
     * @param w The wire index.
     * @return The name of that wire.
     */
    String a(int w);
}
