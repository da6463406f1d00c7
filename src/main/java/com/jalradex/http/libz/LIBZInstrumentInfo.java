/*
 * Extends the common instrument info with LIBZ fields. The non-zero defaults (-100 for
 * mWlCalibrationNeededCode and mArgonPSILevel, -1 for mTriggerLocked) are what a reader sees for
 * any field that was never filled.
 */
package com.jalradex.http.libz;

import com.jalradex.http.InstrumentInfo;

public class LIBZInstrumentInfo extends InstrumentInfo {

    public int mWlCalibrationNeededCode = -100;
    public String mVersion;
    public int mVersionCode;
    public float mLaserTemp;
    public int mTriggerLocked = -1;
    public float mArgonPSILevel = -100;
    public boolean mSupports50HzData = false;
    public boolean mSupports50HzCleaning = false;
    public float mLaserCooldownTime = 0f;
    public boolean mLaserCoolingOn = false;
    public String mSpectrometerType;
}
