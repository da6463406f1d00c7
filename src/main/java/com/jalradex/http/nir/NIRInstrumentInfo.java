/*
 * Adds a white-reference calibration flag to the common instrument info.
 */
package com.jalradex.http.nir;

import com.jalradex.http.InstrumentInfo;

public class NIRInstrumentInfo extends InstrumentInfo {
    public boolean mIsWhiteRefCalNeeded;
}
