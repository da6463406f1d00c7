/*
 * This is the return type of the dpp/spectrum endpoint; mMCAData stays null unless filled, and the
 * other numbers default to 0.
 */
package com.jalradex.http.xrf;

public class XRFSpectrumResponse {
    public int status;
    public double[] mMCAData = null;
    public float mLiveTime;
    public float mRealTime;
    public float mLiveTimeMultiplier;
    public long mFastPeaks;
    public long mOutputEvents;
    public double mEnergyCalOffset;
    public double mEnergyCalSlope;
}
