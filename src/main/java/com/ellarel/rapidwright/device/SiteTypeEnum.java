package com.ellarel.rapidwright.device;

/**
 * The site types named by the device data and the code.
 */
public enum SiteTypeEnum {
    /**
     * Site.compatibleSiteTypes lets SLICEL also be placed on SLICEM.
     */
    SLICEL,
    SLICEM,
    IOB33,
    BUFGCTRL
}
