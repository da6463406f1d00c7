/*
 * Declares a controller that replaces its test info fields and saves an analysis result, with a
 * flag marking calibration shots.
 */
package com.jalradex.interfaces;

import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.model.ITestInfoField;

import java.util.Vector;

public interface TestInfoControllerInterface extends BaseControllerInterface
{
    void updateTestInfoFields(Vector<ITestInfoField> fields);

    void saveResult(AnalysisResult result, boolean isCalShot);
}
