package com.jalradex.xrfnative.fastfp;

import com.jalradex.xrfnative.SystemUtil;
import com.jalradex.xrfnative.XRFFunk;

public class FPRateAlgorithmCalibration {

    /**
     * Native handle, 0 until native code sets it.
     */
    private long mPtr = 0;

    static {
        SystemUtil.loadNativeLibrary(XRFFunk.PB_TYPE);
    }

    /**
     * Leaves mPtr at 0. A calibration tied to an algorithm comes from create.
     */
    public FPRateAlgorithmCalibration() {

    }

    public void release() {
        native_finalize();
    }

    private native void native_finalize();

    /**
     * create a calibration for the given algorithm.
     * @param algo algorithm object to use
     * @return a calibration object
     */
    public native static FPRateAlgorithmCalibration create(FPRateAlgorithm algo);

    public native int addStandard(String standardName, int[] atomicNums, float[] professionValues, int[] lineAtomicNums,
                                  XRFLine[] lines, float[] counts, float integrationTime);

    public native int computeFactors(String standardName);
}
