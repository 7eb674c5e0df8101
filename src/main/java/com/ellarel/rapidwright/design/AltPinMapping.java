package com.ellarel.rapidwright.design;

/**
 * An alternative logical mapping of a physical pin: a pin of another cell.
 */
public class AltPinMapping {

    /**
     * All three fields are final and set only here; nulls are stored as given, since nothing in
     * this class checks them.
     */
    private final String logicalName;
    private final String altCellName;
    private final String altCellType;

    /**
     * Creates an alternative mapping.
     * @param logicalName Logical pin name on the other cell
     * @param altCellName Name of the other cell
     * @param altCellType Library type of the other cell
     */
    public AltPinMapping(String logicalName, String altCellName, String altCellType) {
        this.logicalName = logicalName;
        this.altCellName = altCellName;
        this.altCellType = altCellType;
    }

    /** Gets the name of the other cell. */
    public String getAltCellName() {
        return altCellName;
    }

    /** Gets the library type of the other cell. */
    public String getAltCellType() {
        return altCellType;
    }

    /** Gets the logical pin name. */
    public String getLogicalName() {
        return logicalName;
    }
}
