package com.ellarel.rapidwright.device;

/**
 * The device series; each {@link FamilyType} belongs to one.
 */
public enum Series {
    /** 7 Series devices (e.g. Artix-7, Zynq-7000). */
    Series7,
    /** UltraScale devices. */
    UltraScale,
    /** UltraScale+ devices. */
    UltraScalePlus,
    /** Versal devices. */
    Versal
}
