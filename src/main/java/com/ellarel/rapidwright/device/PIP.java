package com.ellarel.rapidwright.device;

/**
 * A programmable interconnect point: a switch in a tile from a start wire to an end wire.
 */
public class PIP {

    private final Tile tile;
    private final int startWire;
    /**
     * An end wire of -1 means there is none, and isEndWireNull tests for exactly -1.
     */
    private final int endWire;
    private boolean fixed;
    private boolean bidirectional;
    private boolean reversed;
    private boolean marker;
    private boolean markerValue;
    private boolean startBranchEnd;
    private boolean endBranchStart;
    private boolean delay;
    private int delayIndex;
    private boolean placeholder;
    private boolean flagOnStart;

    /**
     * Creates a PIP.
     * @param tile The tile.
     * @param startWire The start wire index.
     * @param endWire The end wire index, or -1 for none.
     */
    public PIP(Tile tile, int startWire, int endWire) {
        this.tile = tile;
        this.startWire = startWire;
        this.endWire = endWire;
    }

    /**
     * Creates a PIP from its name.
     * @param name The name, {@code TILE/WIRE0.WIRE1}.
     * @param device The device.
     */
    public PIP(String name, Device device) {
        int slash = name.indexOf('/');
        // The dot is searched for from the slash onward, so dots in the tile name are skipped. A
        // name with no slash or no dot makes substring throw.
        int dot = name.indexOf('.', slash);
        tile = device.getTile(name.substring(0, slash));
        // If getWireIndex returns null for the start wire, unboxing throws NullPointerException.
        // The end wire becomes -1 instead.
        startWire = tile.getWireIndex(name.substring(slash + 1, dot));
        Integer end = tile.getWireIndex(name.substring(dot + 1));
        endWire = end == null ? -1 : end;
    }

    /** @return The tile of this PIP. */
    public Tile getTile() {
        return tile;
    }

    /** @return The start wire index. */
    public int getStartWireIndex() {
        return startWire;
    }

    /** @return The end wire index, -1 for none. */
    public int getEndWireIndex() {
        return endWire;
    }

    /** @return True if this PIP has no end wire. */
    public boolean isEndWireNull() {
        return endWire == -1;
    }

    /** @return The node of the start wire. */
    public Node getStartNode() {
        // Each call builds a new Node, so compare results with equals, not ==.
        return Node.getNode(tile, startWire);
    }

    /** @return The node of the end wire, or null if there is none. */
    public Node getEndNode() {
        return isEndWireNull() ? null : Node.getNode(tile, endWire);
    }

    /** @return True if this PIP conducts both ways. */
    public boolean isBidirectional() {
        return bidirectional;
    }

    /** @param bidirectional True if this PIP conducts both ways. */
    public void setBidirectional(boolean bidirectional) {
        this.bidirectional = bidirectional;
    }

    /** @return True if a bidirectional PIP is used from its end wire to its start wire. */
    public boolean isReversed() {
        return reversed;
    }

    /** @param reversed True if a bidirectional PIP is used from its end wire to its start wire. */
    public void setIsReversed(boolean reversed) {
        this.reversed = reversed;
    }

    /** @return True if this PIP is fixed. */
    public boolean isPIPFixed() {
        return fixed;
    }

    /** @param fixed True if this PIP is fixed. */
    public void setIsPIPFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /** @return True if a marker goes with this PIP in a gap-routed chain. */
    public boolean hasMarker() {
        return marker;
    }

    /** @return The value of the marker. */
    public boolean getMarkerValue() {
        return markerValue;
    }

    /**
     * Sets the marker that goes with this PIP in a gap-routed chain.
     * @param value The marker's value.
     */
    public void setMarker(boolean value) {
        // There is no way to clear the marker once it is set; later calls only change its value.
        marker = true;
        markerValue = value;
    }

    /** @return True if the start node ends a branch. */
    public boolean isStartBranchEnd() {
        return startBranchEnd;
    }

    /** @param value True if the start node ends a branch. */
    public void setStartBranchEnd(boolean value) {
        startBranchEnd = value;
    }

    /** @return True if the end node starts a branch. */
    public boolean isEndBranchStart() {
        return endBranchStart;
    }

    /** @param value True if the end node starts a branch. */
    public void setEndBranchStart(boolean value) {
        endBranchStart = value;
    }

    /** @return True if a DELAY node goes between this PIP's nodes. */
    public boolean hasDelay() {
        return delay;
    }

    /** @return The delay index of that DELAY node. */
    public int getDelayIndex() {
        return delayIndex;
    }

    /** @param delayIndex The delay index of a DELAY node to put between this PIP's nodes. */
    public void setDelay(int delayIndex) {
        // Once a delay is set it cannot be cleared; later calls only replace the index.
        delay = true;
        this.delayIndex = delayIndex;
    }

    /** @return True if a placeholder goes before one of this PIP's nodes. */
    public boolean hasPlaceholder() {
        return placeholder;
    }

    /**
     * @return True if the writer's flag for this PIP goes on the start node: the placeholder goes
     * before the start node instead of the end node, and a logical driver's start node is a head.
     */
    public boolean isFlagOnStart() {
        return flagOnStart;
    }

    /** @param onStart True to put a placeholder before the start node, false for the end node. */
    public void setPlaceholder(boolean onStart) {
        // This always sets the placeholder. The same flag also decides whether a logical driver's
        // start node becomes the head.
        placeholder = true;
        flagOnStart = onStart;
    }

    /** @return True if the start wire is a site pin's wire: the net's logical driver. */
    public boolean isLogicalDriver() {
        return tile.getSitePinFromWire(startWire) != null;
    }

    @Override
    public String toString() {
        return tile.getName() + "/" + tile.getWireName(startWire) + "." + tile.getWireName(endWire);
    }
}
