package com.jalradex.xrfnative.fastfp;

import com.jalradex.xrfnative.SystemUtil;
import com.jalradex.xrfnative.XRFFunk;

public class FPRateAlgorithm {

    /**
     * Read and written only by native code. 0 means no native object is attached.
     */
    private long mPtr = 0;

    static {
        // Runs once at class initialisation, so the library is loaded before any native method is
        // called.
        SystemUtil.loadNativeLibrary(XRFFunk.PB_TYPE);
    }

    public FPRateAlgorithm() {

    }

    /**
     * Must be called explicitly; no finalizer here frees the native side.
     */
    public void release() {
        native_finalize();
    }

    private native void native_finalize();

    /**
     *
     * @param configFilePath Path to xml config file for the fprateplus algorithm.
     * @return 0 if successful otherwise int representing error
     */
    public native int loadFromConfigFile(String configFilePath);

    /**
     *
     * @param calibrationFilePath Path to own calibration file
     * @return 0 if successful otherwise int representing error
     */
    public native int loadCalibrationFile(String calibrationFilePath);

    /**
     *
     * @param calibrationFilePath Path to write out own calibration file
     * @return 0 if successful otherwise error code
     */
    public native int writeCalibrationFile(String calibrationFilePath);

    /**
     *
     * @param lineSetIndex index for the line set to config
     * @param lines array of XRFLine
     */
    public native void configLines(int lineSetIndex, XRFLine[] lines);

    // Set the rates to measurements. rates and uncertainties array's must be the same length
    public native void setRates(int rateIndex, float totalRate,
                                float[] rates, float[] uncertainties, boolean normalize);

    // process the rates for the specified line set
    public native void process(int lineSetIndex);

    //get the chemical result after processing
    public native FPChemResult getChemResult();
}
