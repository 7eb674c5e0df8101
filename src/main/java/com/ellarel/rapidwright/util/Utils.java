package com.ellarel.rapidwright.util;

import com.ellarel.rapidwright.device.SiteTypeEnum;

/**
 * Small helpers about site types.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Tells whether a site type is a slice.
     * @param s The site type
     * @return True for SLICEL and SLICEM
     */
    public static boolean isSLICE(SiteTypeEnum s) {
        // Every other type, and null, gives false.
        return s == SiteTypeEnum.SLICEL || s == SiteTypeEnum.SLICEM;
    }
}
