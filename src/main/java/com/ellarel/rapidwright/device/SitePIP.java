package com.ellarel.rapidwright.device;

/**
 * A programmable connection inside a site, from an input pin to the output pin of a BEL.
 */
public class SitePIP {

    private final String belName;
    private final String inputPinName;
    private final String outputPinName;

    /**
     * Package-private, so only this package makes site PIPs. All three names are final and cannot
     * change afterwards.
     */
    SitePIP(String belName, String inputPinName, String outputPinName) {
        this.belName = belName;
        this.inputPinName = inputPinName;
        this.outputPinName = outputPinName;
    }

    /**
     * Gets the name of the BEL this site PIP belongs to.
     * @return The BEL name.
     */
    public String getBELName() {
        return belName;
    }

    /**
     * Gets the name of the input pin.
     * @return The input pin name.
     */
    public String getInputPinName() {
        return inputPinName;
    }

    /**
     * Gets the name of the output pin.
     * @return The output pin name.
     */
    public String getOutputPinName() {
        return outputPinName;
    }
}
