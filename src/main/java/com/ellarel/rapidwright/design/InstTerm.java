package com.ellarel.rapidwright.design;

/**
 * An instance-terminal record: a pin of a cell.
 */
public class InstTerm {

    private final String pin;
    private final String cellName;
    private final String cellType;
    private final boolean fixed;

    /**
     * Creates the record.
     * @param pin The pin name
     * @param cellName The cell name
     * @param cellType The cell type
     * @param fixed Whether the pin is fixed
     */
    public InstTerm(String pin, String cellName, String cellType, boolean fixed) {
        // The fields are final and set once. V5PinEntry inherits them and their accessors
        // unchanged, so any change to this record changes that entry too.
        this.pin = pin;
        this.cellName = cellName;
        this.cellType = cellType;
        this.fixed = fixed;
    }

    /** Gets the pin name. */
    public String a() {
        return pin;
    }

    /** Gets the cell name. */
    public String b() {
        return cellName;
    }

    /** Gets the cell type. */
    public String c() {
        return cellType;
    }

    /** Tells whether the pin is fixed. */
    public boolean a_3() {
        return fixed;
    }
}
