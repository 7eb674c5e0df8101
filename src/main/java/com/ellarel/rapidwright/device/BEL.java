package com.ellarel.rapidwright.device;

/**
 * A basic element of logic inside a site, with its pins.
 */
public class BEL {

    private final String name;
    private final BELPin[] pins;

    /**
     * Package-private, so BELs are built only inside the device package.
     */
    BEL(String name, BELPin[] pins) {
        this.name = name;
        this.pins = pins;
    }

    /**
     * Gets the name of this BEL (e.g. A6LUT).
     * @return The BEL name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the pins of this BEL.
     * @return The BEL pins.
     */
    public BELPin[] getPins() {
        return pins;
    }

    /**
     * Gets a pin of this BEL by index.
     * @param index The pin index.
     * @return The BEL pin.
     */
    public BELPin getPin(int index) {
        // Indexes the array that getPins returns; an index outside its length throws
        // ArrayIndexOutOfBoundsException.
        return pins[index];
    }

    @Override
    public String toString() {
        return name;
    }
}
