package com.jalradex.http.xrf;

import com.jalradex.http.InstrumentInfo;

/**
 * Plain data holder filled from the analyzer's JSON. energyCalibrationNeededCode keeps -100 when
 * the analyzer does not send it, which the status bar reads as "not used".
 */
public class XRFInstrumentInfo extends InstrumentInfo {

    public int energyCalibrationNeededCode = -100;
    public int tubeType;
}
