package com.ellarel.rapidwright.device;

/**
 * A pin of a BEL.
 */
public class BELPin {

    private final String name;

    /**
     * Package-private, so only the device package makes pins.
     */
    BELPin(String name) {
        this.name = name;
    }

    /**
     * Gets the name of this pin.
     * @return The pin name.
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
