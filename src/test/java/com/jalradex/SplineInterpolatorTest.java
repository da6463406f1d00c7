package com.jalradex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.junit.jupiter.api.Test;

class SplineInterpolatorTest {

    @Test
    void spectrumIntensityPassesThroughItsPointsAndInterpolatesSmoothly() {
        // Points of y = x^3 given out of order; setData sorts them by x.
        double[] x = {2, 0, 3, 1, 4};
        double[] y = {8, 0, 27, 1, 64};
        PixelSpectrum spectrum = new PixelSpectrum();
        spectrum.setData(y, 0, x, 0, x.length);

        UnivariateFunction intensity = spectrum.getIntensityFunction();
        assertEquals(5, spectrum.size());
        assertEquals(27, intensity.value(3), 1e-12);
        // Between knots: the natural spline (zero curvature at both ends) gives 15.3304 where
        // x^3 is 15.625.
        assertEquals(15.330357142857142, intensity.value(2.5), 1e-9);
    }

    @Test
    void totalCountRateSumsAllChannels() {
        XRFPixelSpectrum spectrum = new XRFPixelSpectrum();
        spectrum.setData(new double[]{1, 2, 3}, 0, 3, i -> i);
        spectrum.mLiveTime = 2;
        RegionCalc.Result result = new RegionCalc.Result();
        new SpectrumPowerRegionCalc().calc(spectrum, result);
        assertEquals(6, result.value);
        assertEquals(Math.sqrt(3), result.stdUncertanty, 1e-12);
    }
}
