package com.ellarel.rapidwright.device;

/**
 * A tile of the device grid, named {@code <nameRoot>_X<x>Y<y>}.
 */
public class Tile {

    private Device device;
    private TileType tileType;
    private String name;
    private String nameRoot;
    private int tileX;
    private int tileY;
    private int row;
    private int column;
    private int wireOffset;
    private Site[] sites;

    /**
     * Sets the device of this tile.
     * @param device The device.
     */
    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * Gets the device of this tile.
     * @return The device.
     */
    public Device getDevice() {
        return device;
    }

    /**
     * Sets the type of this tile.
     * @param tileType The tile type.
     */
    public void setTileType(TileType tileType) {
        this.tileType = tileType;
    }

    /**
     * Gets the type of this tile.
     * @return The tile type.
     */
    public TileType getTileType() {
        return tileType;
    }

    /**
     * The name and its parts are set together so they stay consistent. Example: ("INT_L", 1, 3)
     * gives INT_L_X1Y3. The name coordinates are separate from the grid row and column.
     */
    void setName(String nameRoot, int tileX, int tileY) {
        this.nameRoot = nameRoot;
        this.tileX = tileX;
        this.tileY = tileY;
        this.name = nameRoot + "_X" + tileX + "Y" + tileY;
    }

    /**
     * Gets the name of this tile (e.g. INT_L_X1Y3).
     * @return The tile name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the name of this tile without its coordinates (e.g. INT_L).
     * @return The name root.
     */
    public String getNameRoot() {
        return nameRoot;
    }

    /**
     * Gets the X coordinate in the tile's name.
     * @return The X coordinate.
     */
    public int getTileXCoordinate() {
        return tileX;
    }

    /**
     * Gets the Y coordinate in the tile's name.
     * @return The Y coordinate.
     */
    public int getTileYCoordinate() {
        return tileY;
    }

    /**
     * Sets the grid row of this tile.
     * @param row The row.
     */
    public void setRow(int row) {
        this.row = row;
    }

    /**
     * Gets the grid row of this tile.
     * @return The row.
     */
    public int getRow() {
        return row;
    }

    /**
     * Sets the grid column of this tile.
     * @param column The column.
     */
    public void setColumn(int column) {
        this.column = column;
    }

    /**
     * Gets the grid column of this tile.
     * @return The column.
     */
    public int getColumn() {
        return column;
    }

    /**
     * Sets the offset of this tile's first wire among all wires of the device.
     * @param wireOffset The offset.
     */
    public void setWireOffset(int wireOffset) {
        this.wireOffset = wireOffset;
    }

    /**
     * Gets the number of wires in this tile.
     * @return The wire count.
     */
    public int getWireCount() {
        // A tile with no type counts as having zero wires.
        return tileType == null ? 0 : tileType.getWireCount();
    }

    /**
     * Gets the index of a wire of this tile by name.
     * @param wireName The wire name.
     * @return The wire index or null if the tile has no such wire.
     */
    public Integer getWireIndex(String wireName) {
        // Returns null, not -1, when the name is unknown or the tile has no type.
        return tileType == null ? null : tileType.getWireIndex(wireName);
    }

    /**
     * Gets the name of a wire of this tile.
     * @param wire The wire index.
     * @return The wire name or null if the index is not a wire of this tile.
     */
    public String getWireName(int wire) {
        // The bounds are checked here because TileType.getWireName does not check them.
        if (tileType == null || wire < 0 || wire >= tileType.getWireCount()) return null;
        return tileType.getWireName(wire);
    }

    /**
     * Gets the unique address of this tile, row * columns + column.
     * @return The address, which {@link Device#getTile(int)} turns back into this tile.
     */
    public int getUniqueAddress() {
        // Needs the device set. Example: row 2 and column 5 on a 100-column grid give 205. The
        // address is unique only while column is less than the column count.
        return row * device.getColumns() + column;
    }

    /**
     * Sets the sites of this tile.
     * @param sites The sites, or null when the tile has none.
     */
    public void setSites(Site[] sites) {
        this.sites = sites;
    }

    /**
     * Gets the sites of this tile.
     * @return The sites, or null when the tile has none.
     */
    public Site[] getSites() {
        return sites;
    }

    /**
     * Gets the WireInfo of this tile's type.
     * @return The WireInfo or null if the tile type has none.
     */
    public WireInfo getWireInfo() {
        // A negative WireInfo index means the type has none.
        if (tileType == null || tileType.getWireInfoIndex() < 0) return null;
        return device.getWireInfos()[tileType.getWireInfoIndex()];
    }

    /**
     * Gets the site pin that a wire of this tile reaches.
     * @param wire The wire index.
     * @return The site pin or null if the wire reaches none.
     */
    public SitePin getSitePinFromWire(int wire) {
        // Null when the tile has no type, has no sites, or the wire reaches no pin.
        Integer code = tileType == null || sites == null ? null : tileType.getSitePinCode(wire);
        if (code == null) return null;
        // The site index is in the high 16 bits and the pin index in the low 16. Example: 0x10003
        // gives site 1, pin 3.
        Site site = sites[code >>> 16];
        return new SitePin(site, site.getSiteType().getPinNames()[code & 0xFFFF]);
    }

    @Override
    public String toString() {
        return name;
    }
}
