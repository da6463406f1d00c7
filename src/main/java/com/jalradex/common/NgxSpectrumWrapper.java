/*
 * Groups an acquisition, a shot number, a spectrum and a display name in public mutable fields;
 * the only constructor sets all four, so the -2 initializer is always replaced.
 */
package com.jalradex.common;

import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.Spectrum;

public class NgxSpectrumWrapper {

    public NGXAcquisition mTest;
    public int mShotNum = -2;
    public Spectrum mSpectrum;
    public String mName;


    public NgxSpectrumWrapper(NGXAcquisition test,
            int shotNum,
            Spectrum spectrum,
            String name) {
        super();
        this.mTest = test;
        this.mShotNum = shotNum;
        this.mSpectrum = spectrum;
        this.mName = name;
    }

}
