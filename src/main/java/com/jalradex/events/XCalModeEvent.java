/*
 * Event pairing a mode code, XCAL_SETFACTOR_MODE (0) or XCAL_INVERSE_MATRIX_MODE (1), with a mode
 * configuration name; the constructor always overwrites the default mode.
 */
package com.jalradex.events;

public class XCalModeEvent {
    public static final int XCAL_SETFACTOR_MODE       = 0;
    public static final int XCAL_INVERSE_MATRIX_MODE  = 1;

    public int    mXCalMode     = XCAL_SETFACTOR_MODE;
    public String mModeConfig;


    public XCalModeEvent(int mode, String modeConfig) {
        mXCalMode = mode;
        mModeConfig = modeConfig;
    }
}
