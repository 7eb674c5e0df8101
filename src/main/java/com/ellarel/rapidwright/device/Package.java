package com.ellarel.rapidwright.device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A package of a device: its pins and I/O banks.
 */
public class Package {

    private final Device device;
    private final String name;
    private int index;
    /**
     * The array is kept as passed, so later changes made by the caller show up here.
     */
    private String[] pinNames;
    /**
     * Pins are keyed by name, so adding a pin with an existing name replaces the earlier one.
     */
    private final Map<String, PackagePin> pins = new HashMap<>();
    private final List<String> names = new ArrayList<>();
    private final List<IOBank> banks = new ArrayList<>();

    /**
     * Creates a package.
     * @param device The device.
     * @param name The package name (e.g. clg400).
     */
    public Package(Device device, String name) {
        this.device = device;
        this.name = name;
    }

    /**
     * Sets the index of this package.
     * @param index The index.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Gets the name of this package.
     * @return The package name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the names of this package's pins.
     * @param pinNames The pin names.
     */
    public void setPinNames(String[] pinNames) {
        this.pinNames = pinNames;
    }

    /**
     * Adds a pin.
     * @param pinName The pin name.
     * @param site The site of the pin, or null.
     * @param bel The BEL of the pin, or null.
     * @param locName The location name.
     * @return The new pin.
     */
    public PackagePin addPin(String pinName, Site site, BEL bel, String locName) {
        PackagePin pin = new PackagePin(pinName, site, bel, locName);
        pins.put(pinName, pin);
        return pin;
    }

    /**
     * Gets a pin by name.
     * @param pinName The pin name.
     * @return The pin or null.
     */
    public PackagePin getPackagePin(String pinName) {
        return pins.get(pinName);
    }

    /**
     * Adds a further name of this package.
     * @param name The name.
     */
    public void addName(String name) {
        names.add(name);
    }

    /**
     * Adds an I/O bank.
     * @param bank The bank.
     */
    public void addBank(IOBank bank) {
        banks.add(bank);
    }

    /**
     * Gets the site of a package pin.
     * @param pinName The pin name.
     * @return The site, or null if the pin has none or does not exist.
     */
    public Site getSiteFromPackagePin(String pinName) {
        // Null is returned both for an unknown pin name and for a pin without a site. Callers
        // cannot tell which case they have.
        PackagePin pin = pins.get(pinName);
        return pin == null ? null : pin.getSite();
    }

    @Override
    public String toString() {
        return name;
    }
}
