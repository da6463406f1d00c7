package com.jalradex;

import com.devsmart.ubjson.UBObject;

/**
 * Pixel spectrum with a live-time field, and a divide that scales every spline y value by one
 * divisor, then rebuilds the spline so interpolation reflects the new values.
 */
public class XRFPixelSpectrum extends PixelSpectrum {

    public float mLiveTime;

    public XRFPixelSpectrum() {

    }

    public XRFPixelSpectrum(UBObject metadata) {
        super(metadata);
    }

    public void divide(float divisor) {
        int size = mSpline.size();
        for(int i=0; i<size; i++) {
            mSpline.y[i] = mSpline.y[i] / divisor;
        }
        mSpline.spline(size);
    }
}
