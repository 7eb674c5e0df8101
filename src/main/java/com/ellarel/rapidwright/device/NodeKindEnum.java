package com.ellarel.rapidwright.device;

/**
 * The kinds of a node's 16-bit kind index. Indices below 65531 name the wire on the other side
 * of a PIP; the rest are the constants below.
 */
public enum NodeKindEnum {
    /** Any index below 65531: the wire on the other side of a PIP. */
    PIP_WIRE(0),
    /** The placeholder the XDEF writer puts before a marker. */
    PLACEHOLDER(65531),
    /** The node that the net's logical driver drives. */
    LOGICAL_DRIVER(65532),
    /** The placeholder that leads a merged chain. */
    MERGED_CHAIN(65533),
    /** A delay between two nodes. */
    DELAY(65534),
    /** No kind; index -1 reads back as this. */
    NULL(65535);

    /**
     * PIP_WIRE's index 0 is only one of the indices below 65531. The other constants are exact
     * 16-bit values.
     */
    private final int index;

    NodeKindEnum(int index) {
        this.index = index;
    }

    /**
     * Gets the kind index of this kind.
     * @return The 16-bit index.
     */
    public int getIndex() {
        return index;
    }
}
