/*
 * Event pairing an analysis result with an integer status code; both are final private fields
 * exposed only through the two getters.
 */
package com.jalradex.events;

import com.jalradex.ngdata.AnalysisResult;

public class CalibrationCompleteEvent {
    private final AnalysisResult mResult;
    private final int            mStatusCode;

    public CalibrationCompleteEvent(AnalysisResult result, int statusCode) {
        mResult      = result;
        mStatusCode  = statusCode;
    }

    public AnalysisResult getResult() {
        return mResult;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
