/*
 * Passes an analysis result to the CalDetailsControllerInterface given at construction and returns
 * the calibration details it produces. The class holds that controller for its lifetime and adds
 * no logic of its own.
 */
package com.jalradex.utils;

import com.jalradex.interfaces.CalDetailsControllerInterface;
import com.jalradex.ngdata.model.IAnalysisResult;
import com.jalradex.uimodel.CalibrationDetail;

import java.util.List;

public class CalDetailsProvider {
    
    private final CalDetailsControllerInterface mController;
    
    public CalDetailsProvider(CalDetailsControllerInterface controller) {
        mController = controller;
    }
    
    public List<CalibrationDetail> getCalibrationDetails(IAnalysisResult result) {
        return mController.getCalibrationDetails(result);
    }
}
