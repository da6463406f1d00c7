/*
 * Holds one acquired spectrum: MCA bin data with live and real times, event counts, energy-scale
 * offset and slope, and acquisition settings such as voltage, current and filter position. It is
 * passed to the native setCalSpectrum, deconvolveIMD, JalraDexEnergyCalibration and calcRawRate
 * calls. Most fields are public with accessors; mVoltage, mCurrent, mConditionCode and mBeamName
 * have no accessors, and mSessionId and mIsFinal are private.
 */
package com.jalradex.xrfnative;

public class XRFSpectrum {

	public double[] mMCAData;
	public float 	mLiveTime;
	public float 	mRealTime;
	public float 	mLiveTimeMultiplier;
	public int		mFastPeaks;
	public int		mOutputEvents;
	/**
	 * Stored on its own and not derived from mMCAData.length; setMCAData leaves it unchanged, so
	 * replacing the data does not update it.
	 */
	public int 		mNumBins;
	/**
	 * The offset and slope hold the energy scale, which JalraDexEnergyCalibration stores into the
	 * spectrum.
	 */
	public double 	mEnergyCalOffset;
	public double 	mEnergyCalSlope;
	public double 	mVoltage;
	public double 	mCurrent;
	public int 		mConditionCode;
	public int 		mFilterPosition;
	public String	mBeamName;
	private String	mSessionId;
	private boolean mIsFinal;

	public double[] getMCAData() {
		return mMCAData;
	}

	/**
	 * Stores the caller's array itself, so later edits to that array show up in this spectrum.
	 */
	public void setMCAData(double[] data) {
		this.mMCAData = data;
	}

	public float getLiveTime() {
		return mLiveTime;
	}

	public void setLiveTime(float liveTime) {
		this.mLiveTime = liveTime;
	}

	public float getRealTime() {
		return mRealTime;
	}

	public void setRealTime(float realTime) {
		this.mRealTime = realTime;
	}

	public float getLiveTimeMultiplier() {
		return mLiveTimeMultiplier;
	}

	public void setLiveTimeMultiplier(float liveTimeMultiplier) {
		this.mLiveTimeMultiplier = liveTimeMultiplier;
	}

	public int getFastPeaks() {
		return mFastPeaks;
	}

	public void setFastPeaks(int fastPeaks) {
		this.mFastPeaks = fastPeaks;
	}

	public int getOutputEvents() {
		return mOutputEvents;
	}

	public void setOutputEvents(int outputEvents) {
		this.mOutputEvents = outputEvents;
	}

	public int getNumBins() {
		return mNumBins;
	}

	public void setNumBins(int numBins) {
		this.mNumBins = numBins;
	}

	public double getEnergyCalOffset() {
		return mEnergyCalOffset;
	}

	public void setEnergyCalOffset(double energyCalOffset) {
		this.mEnergyCalOffset = energyCalOffset;
	}

	public double getEnergyCalSlope() {
		return mEnergyCalSlope;
	}

	public void setEnergyCalSlope(double energyCalSlope) {
		this.mEnergyCalSlope = energyCalSlope;
	}

	public void setFilterPosition(int position) {
		this.mFilterPosition = position;
	}

	public int getFilterPosition() {
		return this.mFilterPosition;
	}

	public void setSessionId(String sessionId) {
		this.mSessionId = sessionId;
	}

	public String getSessionId() {
		return this.mSessionId;
	}

	public void setIsFinal(boolean isFinal) {
		this.mIsFinal = isFinal;
	}

	public boolean isFinal() {
		return mIsFinal;
	}
}
