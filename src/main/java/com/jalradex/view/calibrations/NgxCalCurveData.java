/*
 * Calibration curve data that also carries a curve-fit result, stored and returned unchanged by a
 * setter and getter; it is null until set.
 */
package com.jalradex.view.calibrations;

import com.jalradex.common.CalCurveData;
import com.jalradex.utils.EmpiricalCurveUtils;

public final class NgxCalCurveData extends CalCurveData
{
	private EmpiricalCurveUtils.CurveFitResults mCurveFitStatus;

	public void setCurveFitStatus(EmpiricalCurveUtils.CurveFitResults curveFitStatus)
	{
		mCurveFitStatus = curveFitStatus;
	}

	public EmpiricalCurveUtils.CurveFitResults getCurveFitStatus()
	{
		return mCurveFitStatus;
	}
}
