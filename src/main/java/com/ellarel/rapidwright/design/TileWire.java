package com.ellarel.rapidwright.design;

import com.ellarel.rapidwright.device.Tile;

/**
 * A tile-wire record: a wire of a tile tied to a terminal or to a cell pin.
 */
public class TileWire {

    /**
     * All fields are final. Tile and wire name may be null, and nothing here ties the terminal
     * flag to null cell name and cell type; callers pass them as the parameter docs describe.
     */
    private final Tile tile;
    private final String wireName;
    private final boolean primary;
    private final boolean secondary;
    private final boolean terminal;
    private final String cellName;
    private final String pinName;
    private final String cellType;

    /**
     * Creates a tile-wire record.
     * @param tile The tile, or null
     * @param wireName The wire name, or null
     * @param primary The primary flag
     * @param secondary The secondary flag
     * @param terminal True for a terminal, false for a cell pin
     * @param cellName The cell name (null for a terminal)
     * @param pinName The terminal or pin name
     * @param cellType The cell type (null for a terminal)
     */
    public TileWire(Tile tile, String wireName, boolean primary, boolean secondary, boolean terminal,
            String cellName, String pinName, String cellType) {
        this.tile = tile;
        this.wireName = wireName;
        this.primary = primary;
        this.secondary = secondary;
        this.terminal = terminal;
        this.cellName = cellName;
        this.pinName = pinName;
        this.cellType = cellType;
    }

    /** Gets the tile, or null. */
    public Tile a() {
        return tile;
    }

    /** Gets the tile's name, or null when there is no tile. */
    public String a_3() {
        return tile == null ? null : tile.getName();
    }

    /** Gets the wire name, or null. */
    public String b() {
        return wireName;
    }

    /** Gets the primary flag. */
    public boolean a_6() {
        return primary;
    }

    /** Gets the secondary flag. */
    public boolean b_2() {
        return secondary;
    }

    /** Tells whether the record is a terminal rather than a cell pin. */
    public boolean c_3() {
        return terminal;
    }

    /** Gets the cell name, or null. */
    public String c() {
        return cellName;
    }

    /** Gets the terminal or pin name. */
    public String d() {
        return pinName;
    }

    /** Gets the cell type, or null. */
    public String e() {
        return cellType;
    }
}
