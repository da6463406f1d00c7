package com.jalradex.common;

/**
 * Various parameters which drive the calcuations software.
 * 
 */

public class AnalyzeParams {

    /**
     * Public mutable defaults; each instance can be tuned independently by callers.
     */
    public int mSearchRange = 12;
    public int mUpperWLSearchRange = 25;
    public int mPeakFoundPercentage = 35;
    public int mLgPeakFoundPercentage = 50;
        
}
