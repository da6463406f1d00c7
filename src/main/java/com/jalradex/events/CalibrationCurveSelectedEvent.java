/*
 * Final event class describing a selected calibration curve: the model, its atomic element, a
 * sub-curve order and a beam index, all public final fields assigned once in the constructor.
 */
package com.jalradex.events;

import com.jalradex.AtomicElement;
import com.jalradex.ngdata.model.ICalibrationModel;

public final class CalibrationCurveSelectedEvent {
    public final ICalibrationModel mModel;
    public final AtomicElement     mAtomicElement;
    public final int               mSubCurveOrder;
    public final int               mBeamIndex;

    public CalibrationCurveSelectedEvent(final ICalibrationModel model, AtomicElement ae, int subCurveOrder, int beamIndex) {
        mModel                  = model;
        mAtomicElement          = ae;
        mSubCurveOrder          = subCurveOrder;
        mBeamIndex              = beamIndex;
    }
}
