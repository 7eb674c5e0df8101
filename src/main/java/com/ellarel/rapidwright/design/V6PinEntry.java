package com.ellarel.rapidwright.design;

/**
 * A version 6 pin entry: a pin of a cell.
 */
public class V6PinEntry {

    private final String cellName;
    private final String cellType;
    private final String pin;

    /**
     * Creates the entry.
     * @param cellName The cell name
     * @param cellType The cell type
     * @param pin The pin name
     */
    public V6PinEntry(String cellName, String cellType, String pin) {
        // Unlike InstTerm, this has no fixed flag, and it takes the cell name first and the pin
        // last.
        this.cellName = cellName;
        this.cellType = cellType;
        this.pin = pin;
    }

    /** Gets the cell name. */
    public String a() {
        return cellName;
    }

    /** Gets the cell type. */
    public String b() {
        return cellType;
    }

    /** Gets the pin name. */
    public String c() {
        return pin;
    }
}
