package com.ellarel.rapidwright.device;

/**
 * Device families, grouped by series. The first family declared for a series
 * is the architecture of every family in that series.
 */
public enum FamilyType {
    /** Artix-7 (architecture of the 7 series). */
    ARTIX7(Series.Series7),
    /** Kintex-7. */
    KINTEX7(Series.Series7),
    /** Virtex-7. */
    VIRTEX7(Series.Series7),
    /** Zynq-7000. */
    ZYNQ(Series.Series7),
    /** Kintex UltraScale (architecture of UltraScale). */
    KINTEXU(Series.UltraScale),
    /** Virtex UltraScale. */
    VIRTEXU(Series.UltraScale),
    /** Kintex UltraScale+ (architecture of UltraScale+). */
    KINTEXUPLUS(Series.UltraScalePlus),
    /** Virtex UltraScale+. */
    VIRTEXUPLUS(Series.UltraScalePlus),
    /** Zynq UltraScale+. */
    ZYNQUPLUS(Series.UltraScalePlus),
    /** Versal. */
    VERSAL(Series.Versal);

    /**
     * Declaration order matters because Part.getArchitecture returns the first constant of a
     * series. Reordering the constants changes which family is the architecture.
     */
    private final Series series;

    FamilyType(Series series) {
        this.series = series;
    }

    /** The series this family belongs to (read through PartNameTools). */
    Series getSeries() {
        return series;
    }
}
