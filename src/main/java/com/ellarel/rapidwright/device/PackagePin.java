package com.ellarel.rapidwright.device;

/**
 * A pin of a package.
 */
public class PackagePin {

    private final String name;
    private final Site site;
    private final BEL bel;
    private final String locName;
    private String function;
    private String signal;
    private int index;
    /**
     * The bank and minimum track stay -1 until they are set. The index stays 0, so an unset index
     * cannot be told apart from index 0.
     */
    private int bank = -1;
    private int minTrack = -1;

    /**
     * The constructor is package-private; pins are made through Package.addPin, which also puts
     * them in the package's map.
     */
    PackagePin(String name, Site site, BEL bel, String locName) {
        this.name = name;
        this.site = site;
        this.bel = bel;
        this.locName = locName;
    }

    /**
     * Gets the site of this pin.
     * @return The site, or null if it has none.
     */
    public Site getSite() {
        return site;
    }

    /**
     * Sets the function of this pin.
     * @param function The function.
     */
    public void setFunction(String function) {
        this.function = function;
    }

    /**
     * Sets the signal of this pin.
     * @param signal The signal.
     */
    public void setSignal(String signal) {
        this.signal = signal;
    }

    /**
     * Sets the index of this pin.
     * @param index The index.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Sets the bank of this pin.
     * @param bank The bank number.
     */
    public void setBank(int bank) {
        this.bank = bank;
    }

    /**
     * Sets the minimum trace delay track of this pin.
     * @param minTrack The value.
     */
    public void setMinTrack(int minTrack) {
        this.minTrack = minTrack;
    }

    @Override
    public String toString() {
        return name;
    }
}
