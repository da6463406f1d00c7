/*
 * Plain holder linking a calibration model, an element, a curve, its index and a region, with a
 * marker for the numerator or denominator side.
 */
package com.jalradex.uimodel;

import com.jalradex.AtomicElement;
import com.jalradex.ngdata.model.ICalibrationModel;

public class RegionDetailObj {
    /**
     * These two constants are the values of mNumDen that mark the numerator or denominator side.
     */
    public static final String NUMERATOR = "num";
    public static final String DENOMINATOR = "den";

    public ICalibrationModel mModel;
    public AtomicElement mElement;
    public Object mIRCurve;
    public int mCurveIndex;
    public String mNumDen;
    public Object mRegion;



    /**
     * In the argument order, region comes before numDen, unlike the order of the fields.
     */
    public RegionDetailObj(ICalibrationModel model, AtomicElement element, Object irCurve, int curveIndex, Object region, String numDen)  {
        mModel = model;
        mElement = element;
        mIRCurve = irCurve;
        mCurveIndex = curveIndex;
        mRegion = region;
        mNumDen = numDen;
    }
}
