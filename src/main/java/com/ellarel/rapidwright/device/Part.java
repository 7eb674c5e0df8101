package com.ellarel.rapidwright.device;

/**
 * A parsed part name: device, package and speed grade. Made by
 * {@link PartNameTools#getPart(String)}; immutable.
 */
public final class Part {

    private final String name;
    private final String device;
    private final String pkg;
    private final String speedGrade;
    private final FamilyType family;

    /**
     * Nothing is checked here. The family must be non-null, since getArchitecture and isVersal
     * call methods on it.
     */
    Part(String name, String device, String pkg, String speedGrade, FamilyType family) {
        this.name = name;
        this.device = device;
        this.pkg = pkg;
        this.speedGrade = speedGrade;
        this.family = family;
    }

    /**
     * Gets the name as it was given, in lower case (e.g. xc7z020clg400-1).
     * @return The part name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the device name (e.g. xc7z020).
     * @return The device name
     */
    public String getDevice() {
        return device;
    }

    /**
     * Gets the package name (e.g. clg400).
     * @return The package name, or null if the name has none
     */
    public String getPkg() {
        return pkg;
    }

    /**
     * Gets the speed grade with its leading dash (e.g. -1 or -2-e).
     * @return The speed grade, or null if the name has none
     */
    public String getSpeedGrade() {
        return speedGrade;
    }

    /**
     * Gets the family of this part.
     * @return The family
     */
    public FamilyType getFamily() {
        return family;
    }

    /**
     * Gets the architecture of this part: the first family of its series.
     * @return The architecture family
     */
    public FamilyType getArchitecture() {
        Series series = family.getSeries();
        // values() returns constants in declaration order, so ZYNQ maps to ARTIX7 and VIRTEXUPLUS
        // maps to KINTEXUPLUS.
        for (FamilyType f : FamilyType.values()) {
            if (f.getSeries() == series) {
                return f;
            }
        }
        return family;
    }

    /**
     * Tells whether this part is a Versal device.
     * @return True if the part's series is Versal
     */
    public boolean isVersal() {
        return family.getSeries() == Series.Versal;
    }

    @Override
    public String toString() {
        return name;
    }
}
