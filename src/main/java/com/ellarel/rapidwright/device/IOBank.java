package com.ellarel.rapidwright.device;

import java.util.ArrayList;
import java.util.List;

/**
 * An I/O bank of a package and its pins.
 */
public class IOBank {

    private String name;
    private String type;
    /**
     * The index stays 0 until setIndex is called.
     */
    private int index;
    /**
     * Pins and names keep insertion order. Duplicates are not rejected.
     */
    private final List<PackagePin> pins = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    /**
     * Sets the name of this bank.
     * @param name The bank name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the type of this bank.
     * @param type The bank type.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Sets the index of this bank.
     * @param index The index.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Adds a pin to this bank.
     * @param pin The package pin.
     */
    public void addPin(PackagePin pin) {
        pins.add(pin);
    }

    /**
     * Adds a further name of this bank.
     * @param name The name.
     */
    public void addName(String name) {
        names.add(name);
    }

    @Override
    public String toString() {
        // This returns null until setName is called.
        return name;
    }
}
