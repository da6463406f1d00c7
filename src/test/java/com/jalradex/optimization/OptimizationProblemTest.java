/*
 * Checks the line fit of XCalSetFactorUtil.getSlope on exact data and on a single point. It also
 * checks the fixed-mean Gaussian fit in OptimizationSpectraHelper against a synthetic iron peak on
 * a sloped background.
 */
package com.jalradex.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalradex.common.SlopeOffsetObj;
import com.jalradex.common.XYPoint;
import com.jalradex.optimization.models.GaussianModel;
import com.jalradex.optimization.models.LinearModel;
import com.jalradex.utils.XCalSetFactorUtil;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class OptimizationProblemTest {

    @Test
    void xcalSlopeFitsALineInOneStep() {
        SlopeOffsetObj fit = XCalSetFactorUtil.getSlope(Arrays.asList(
                new XYPoint(null, 1, 2.5), new XYPoint(null, 2, 4.5), new XYPoint(null, 3, 6.5)), new LinearModel());
        assertEquals(2.0, fit.slope, 1e-9);
        assertEquals(0.5, fit.offset, 1e-9);
    }

    @Test
    void tooFewPointsKeepTheDefaultSlope() {
        // One point fixes no line, and the default slope 1 with offset 0 must come back.
        SlopeOffsetObj fit = XCalSetFactorUtil.getSlope(Collections.singletonList(new XYPoint(null, 1, 3)), new LinearModel());
        assertEquals(1.0, fit.slope);
        assertEquals(0.0, fit.offset);
    }

    @Test
    void ironPeakFitFindsAmplitudeAndWidth() {
        int n = 200;
        double[] energy = new double[n];
        double[] counts = new double[n];
        for (int i = 0; i < n; i++) {
            // 200 energies run from 5900 to 6895 in steps of 5, which puts the peak at 6400 on
            // index 100.
            energy[i] = 5900 + 5 * i;
            double d = energy[i] - 6400;
            // The counts are a Gaussian of amplitude 8000 and sigma 70 on a background of 40 +
            // 0.002·E, and the fit must recover the amplitude and sigma despite that background.
            counts[i] = 8000 * Math.exp(-d * d / (2 * 70 * 70)) + 40 + 0.002 * energy[i];
        }
        GaussianModel.FixedMeanGaussianModel peak = OptimizationSpectraHelper.gaussianFeKa316SteelPeakAnalysis(energy, counts);
        assertEquals(8000, peak.mAmplitude, 1e-3);
        assertEquals(70, peak.mSigma, 1e-6);
    }
}
