package com.ellarel.rapidwright.design;

/**
 * The state of a site PIP in a site instance; its ordinal is written to XDEF.
 */
public enum SitePIPStatus {
    /** Not used. */
    OFF,
    /** Used. */
    ON
}
