package com.ellarel.rapidwright.design;

/**
 * A pin entry of the XDEF v5 list; it holds what an inst term ({@link InstTerm}) holds.
 */
public class V5PinEntry extends InstTerm {

    /**
     * @param pin The pin name
     * @param cellName The cell name
     * @param cellType The cell type
     * @param fixed Whether the pin is fixed
     */
    public V5PinEntry(String pin, String cellName, String cellType, boolean fixed) {
        // Adds no fields; the fields and the accessor names all come from InstTerm.
        super(pin, cellName, cellType, fixed);
    }
}
