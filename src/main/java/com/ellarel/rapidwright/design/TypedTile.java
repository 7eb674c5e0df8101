package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.Tile;

import java.util.Objects;

/**
 * A tile with a type index; a map key, equal on both fields.
 */
public class TypedTile {

    private final Tile tile;
    private final int typeIndex;

    /**
     * Creates the key.
     * @param tile The tile
     * @param typeIndex The type index
     */
    public TypedTile(Tile tile, int typeIndex) {
        this.tile = tile;
        this.typeIndex = typeIndex;
    }

    /** Gets the tile. */
    public Tile a() {
        return tile;
    }

    /** Gets the type index. */
    public int a_3() {
        return typeIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TypedTile)) {
            return false;
        }
        TypedTile other = (TypedTile) o;
        // The int is compared first because it is cheaper. Objects.equals allows a null tile, and
        // a null tile equals only another null tile.
        return typeIndex == other.typeIndex && Objects.equals(tile, other.tile);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal keys land together in the
        // design's tile-element map.
        return Objects.hash(tile, typeIndex);
    }
}
