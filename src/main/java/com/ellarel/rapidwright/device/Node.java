package com.ellarel.rapidwright.device;

import java.util.Objects;

import unnamed.NodeKind;

/**
 * A routing node, named by the tile and index of its base wire. Nodes are equal when their tile
 * and wire are; the XDEF flags and kind index they carry do not count.
 */
public class Node {

    /**
     * The flags sit in bits 25 to 29, above the 25 address bits and the 16 kind bits, so word 1
     * can OR them together without overlap.
     */
    private static final int FLAG_BRANCH = 1 << 29;
    private static final int FLAG_FIXED = 1 << 28;
    private static final int FLAG_BRANCH_START = 1 << 27;
    private static final int FLAG_BRANCH_END = 1 << 26;
    private static final int FLAG_CHAIN_BOUNDARY = 1 << 25;

    private final Tile tile;
    private final int wire;
    private int flags;
    /**
     * A new node starts with kind index 65535, which means no kind.
     */
    private int kindIndex = NodeKindEnum.NULL.getIndex();
    private int delayIndex;
    private boolean marker;
    private boolean repeatedStart;
    private boolean head;
    private boolean placeholderBefore;

    /**
     * Creates a node.
     * @param tile The tile of the base wire, or null for the writer's marker and delay nodes.
     * @param wire The index of the base wire in that tile.
     */
    public Node(Tile tile, int wire) {
        this.tile = tile;
        this.wire = wire;
    }

    /**
     * Gets the node that a wire belongs to: through the wire's tile type when the node is common
     * to all tiles of that type, else through the device's wire-to-node cache, else the wire
     * itself.
     * @param tile The tile of the wire.
     * @param wire The wire index.
     * @return The node, named by its base wire.
     */
    public static Node getNode(Tile tile, int wire) {
        // The tile must be non-null here, so marker and delay nodes cannot be looked up.
        Device device = tile.getDevice();
        WireInfo info = tile.getWireInfo();
        // When there is no wire info, the connection index 0 sends the lookup to the per-tile
        // cache.
        int connIdx = info == null ? 0 : info.getConnectionIndex(wire);
        int childIdx = connIdx > 0 ? info.getChildIndex(wire) : 0;
        // A connection index of 0 or below means the node is not common to the tile type.
        if (connIdx <= 0) {
            int[] uncommon = device.getWireToNodeCache().get(tile);
            // A cache entry of 0, or no cache array for the tile, means the wire is its own node.
            int entry = uncommon == null ? 0 : uncommon[wire];
            if (entry == 0) return new Node(tile, wire);
            // The entry packs the connection index above bit 11 and the child index in the low 11
            // bits. For example, 0x1805 gives connection index 3 and child index 5.
            connIdx = entry >>> 11;
            childIdx = entry & 0x7FF;
        }
        TileGraph graph = device.getTileGraph();
        Wire base = graph.getParentWire(tile, graph.getWiresFrom(connIdx), childIdx);
        return new Node(base.getTile(), base.getWireIndex());
    }

    /**
     * Creates a marker node: kind 65531, with {@link #isBranch()} set to the given value.
     * @param value The marker's value.
     * @return The marker node.
     */
    public static Node createMarker(boolean value) {
        // Every node with a null tile and wire 0 is equal to every other such node, so markers
        // collide as map keys.
        Node n = new Node(null, 0);
        n.marker = true;
        n.setKind(NodeKindEnum.PLACEHOLDER);
        n.setBranch(value);
        return n;
    }

    /**
     * Gets the tile of the base wire.
     * @return The tile, or null for a marker or delay node.
     */
    public Tile getTile() {
        return tile;
    }

    /**
     * Gets the index of the base wire.
     * @return The wire index.
     */
    public int getWire() {
        return wire;
    }

    /**
     * Gets the name of the base wire.
     * @return The wire name, or null without a tile.
     */
    public String getWireName() {
        return tile == null ? null : tile.getWireName(wire);
    }

    private void setFlag(int flag, boolean value) {
        flags = value ? flags | flag : flags & ~flag;
    }

    /** @param value The '!' flag, bit 29 of word 1. */
    public void setBranch(boolean value) {
        setFlag(FLAG_BRANCH, value);
    }

    /** @return The '!' flag, bit 29 of word 1. */
    public boolean isBranch() {
        return (flags & FLAG_BRANCH) != 0;
    }

    /** @param value The fixed ('*') flag, bit 28 of word 1. */
    public void setFixed(boolean value) {
        setFlag(FLAG_FIXED, value);
    }

    /** @return The fixed ('*') flag, bit 28 of word 1. */
    public boolean isFixed() {
        return (flags & FLAG_FIXED) != 0;
    }

    /** Sets the '{' flag, bit 27 of word 1. */
    public void setBranchStart() {
        setFlag(FLAG_BRANCH_START, true);
    }

    /** @return The '{' flag, bit 27 of word 1. */
    public boolean isBranchStart() {
        return (flags & FLAG_BRANCH_START) != 0;
    }

    /** @param value The branch end ('}') flag, bit 26 of word 1. */
    public void setBranchEnd(boolean value) {
        setFlag(FLAG_BRANCH_END, value);
    }

    /** @return The branch end ('}') flag, bit 26 of word 1. */
    public boolean isBranchEnd() {
        return (flags & FLAG_BRANCH_END) != 0;
    }

    /** @param value The chain boundary flag, bit 25 of word 1. */
    public void setChainBoundary(boolean value) {
        setFlag(FLAG_CHAIN_BOUNDARY, value);
    }

    /** @return The chain boundary flag, bit 25 of word 1. */
    public boolean isChainBoundary() {
        return (flags & FLAG_CHAIN_BOUNDARY) != 0;
    }

    /** Marks this start node as repeated by the next PIP (not written). */
    public void setRepeatedStart() {
        repeatedStart = true;
    }

    /** @return Whether this start node is repeated by the next PIP. */
    public boolean isRepeatedStart() {
        return repeatedStart;
    }

    /** Marks this node as a head: its chain moves to the front (not written). */
    public void setHead() {
        head = true;
    }

    /** @return Whether this node is a head. */
    public boolean isHead() {
        return head;
    }

    /** Marks this node to get a kind 65531 placeholder before it (not written). */
    public void setPlaceholderBefore() {
        placeholderBefore = true;
    }

    /** @return Whether this node gets a placeholder before it. */
    public boolean hasPlaceholderBefore() {
        return placeholderBefore;
    }

    /** @return True for a marker node made by {@link #createMarker(boolean)}. */
    public boolean isMarker() {
        return marker;
    }

    /** @param index The 16-bit kind index; -1 reads back as 65535 (none). */
    public void setKindIndex(int index) {
        // The index is masked to 16 bits, so -1 becomes 65535 and 65536 wraps to 0.
        kindIndex = index & 0xFFFF;
    }

    /** @param kind The kind constant whose index to set. */
    public void setKind(NodeKindEnum kind) {
        setKindIndex(kind.getIndex());
    }

    /** @return The 16-bit kind index, 65535 for none. */
    public int getKindIndex() {
        return kindIndex;
    }

    /** @return The kind constant of the kind index. */
    public NodeKindEnum getKind() {
        return NodeKind.fromIndex(kindIndex);
    }

    /**
     * Gets the index that encodes the other side of a PIP for this node.
     * @param pip The PIP.
     * @return The PIP's other wire index, or -1 if this node is not on the PIP.
     */
    public int getOtherWireIndex(PIP pip) {
        if (tile == null || !tile.equals(pip.getTile())) return -1;
        // The start wire is checked first, so a PIP whose start and end indices are equal returns
        // its end index.
        if (wire == pip.getStartWireIndex()) return pip.isEndWireNull() ? -1 : pip.getEndWireIndex();
        if (!pip.isEndWireNull() && wire == pip.getEndWireIndex()) return pip.getStartWireIndex();
        return -1;
    }

    /** Makes this node a DELAY node. */
    public void makeDelay() {
        setKind(NodeKindEnum.DELAY);
    }

    /** @param delayIndex The delay index of a DELAY node. */
    public void setDelayIndex(int delayIndex) {
        this.delayIndex = delayIndex;
    }

    /** @return The delay index of a DELAY node. */
    public int getDelayIndex() {
        return delayIndex;
    }

    private int address() {
        // A node without a tile gets address 0.
        return tile == null ? 0 : tile.getUniqueAddress();
    }

    /**
     * Gets word 1: the flags in bits 25 to 29 and, on Versal, the kind index in bits 0 to 15,
     * else the tile's unique address in bits 0 to 24.
     * @param versal 1 for Versal, else 0.
     * @return Word 1.
     */
    public int getWord1(int versal) {
        // The address is masked to 25 bits so it cannot reach the flag bits. For example, the
        // branch flag with address 0x12345 gives 0x20012345.
        return flags | (versal != 0 ? kindIndex : address() & 0x1FFFFFF);
    }

    /**
     * Gets word 2: on Versal the tile's unique address, else the wire (a delay node's delay
     * index) in bits 16 to 31 and the kind index in bits 0 to 15.
     * @param versal 1 for Versal, else 0.
     * @return Word 2.
     */
    public int getWord2(int versal) {
        // Only the low 16 bits of the wire survive the shift. For example, wire 7 with kind 65535
        // gives 0x0007FFFF.
        return versal != 0 ? address() : (getWord3() << 16) | kindIndex;
    }

    /** @return Versal's word 3: the wire, or a delay node's delay index. */
    public int getWord3() {
        return tile == null ? delayIndex : wire;
    }

    @Override
    public boolean equals(Object o) {
        // Flags, kind and delay index are left out, so nodes that differ only in these count as
        // the same node in sets and maps.
        return o instanceof Node && wire == ((Node) o).wire && Objects.equals(tile, ((Node) o).tile);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tile, wire);
    }

    @Override
    public String toString() {
        return tile == null ? getKind().name() : tile.getName() + "/" + getWireName();
    }
}
