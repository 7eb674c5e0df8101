package com.ellarel.rapidwright.device;

import java.util.HashMap;
import java.util.Map;

/**
 * A type of tile: its wires, the site types it holds and which wires reach their site pins.
 */
public class TileType {

    private final TileTypeEnum type;
    private final int wireInfoIndex;
    private final String[] wireNames;
    private final Map<String, Integer> wireIndices = new HashMap<>();
    private final SiteType[] siteTypes;
    /** Per wire index: (site index << 16) | pin index of the site pin on that wire. */
    private final Map<Integer, Integer> sitePinsByWire = new HashMap<>();

    TileType(TileTypeEnum type, int wireInfoIndex, String[] wireNames, SiteType[] siteTypes, int[][] sitePinWires) {
        this.type = type;
        this.wireInfoIndex = wireInfoIndex;
        this.wireNames = wireNames;
        this.siteTypes = siteTypes;
        // If a wire name repeats, the later index wins.
        for (int w = 0; w < wireNames.length; w++) {
            wireIndices.put(wireNames[w], w);
        }
        // sitePinWires[s][p] is the wire of pin p on site s; a negative value means no wire. If
        // two pins share a wire, the later one wins. Site and pin indices must each fit in 16
        // bits.
        for (int s = 0; s < sitePinWires.length; s++) {
            for (int p = 0; p < sitePinWires[s].length; p++) {
                if (sitePinWires[s][p] >= 0) {
                    sitePinsByWire.put(sitePinWires[s][p], (s << 16) | p);
                }
            }
        }
    }

    /**
     * Gets the enum of this tile type.
     * @return The tile type enum.
     */
    public TileTypeEnum getTileTypeEnum() {
        return type;
    }

    /**
     * Gets the site types of the sites in a tile of this type, in site index order.
     * @return The site types (empty when the tile has no sites).
     */
    public SiteType[] getSiteTypes() {
        return siteTypes;
    }

    int getWireInfoIndex() {
        return wireInfoIndex;
    }

    Integer getWireIndex(String wireName) {
        return wireIndices.get(wireName);
    }

    Integer getSitePinCode(int wire) {
        return sitePinsByWire.get(wire);
    }

    /**
     * Gets the number of wires of this tile type.
     * @return The wire count.
     */
    public int getWireCount() {
        // Also the exclusive upper bound for wire indices.
        return wireNames.length;
    }

    /**
     * Gets the name of a wire of this tile type.
     * @param w The wire index.
     * @return The wire name.
     */
    public String getWireName(int w) {
        // No bounds check here; Tile.getWireName checks before calling.
        return wireNames[w];
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
