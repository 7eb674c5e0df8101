package com.ellarel.rapidwright.device;

/**
 * The tile types named by the device data and the code.
 */
public enum TileTypeEnum {
    /**
     * NULL is a constant name, not Java null.
     */
    NULL,
    INT_L,
    INT_R,
    CLBLL_L,
    CLBLM_R,
    LIOB33,
    URAM_URAM_FT,
    URAM_URAM_DELAY_FT
}
