/*
 * Holds one point of a calibration curve: its intensity and concentration values, whether it is
 * enabled, and the standard or acquisition it came from.
 */
package com.jalradex.common;

import com.jalradex.ngdata.model.IStandard;

public class CurveIRPoint {
	public static final int POINT_TYPE_STANDARD = 0;
	public static final int POINT_TYPE_ACQUISITION = 1;

	public IStandard mStandard;
	public int mAcquisitionID;
	public boolean mEnabled;
	public double mIRValue;
	public double mConcentrationValue;
	/**
	 * One of POINT_TYPE_STANDARD or POINT_TYPE_ACQUISITION.
	 */
	public int mPointType;

	public CurveIRPoint(IStandard standard, int acquisitionID, boolean enabled, double irValue, double concentrationValue, int pointType) {
		super();
		mStandard= standard;
		mAcquisitionID= acquisitionID;
		mEnabled= enabled;
		mIRValue= irValue;
		mConcentrationValue= concentrationValue;
		mPointType = pointType;
	}
}
