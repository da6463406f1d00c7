/*
 * Maps one analysis result to the list of CalibrationDetail entries derived from it.
 */
package com.jalradex.interfaces;

import com.jalradex.ngdata.model.IAnalysisResult;
import com.jalradex.uimodel.CalibrationDetail;

import java.util.List;

public interface CalDetailsControllerInterface {
    List<CalibrationDetail> getCalibrationDetails(IAnalysisResult lastResult);
}
