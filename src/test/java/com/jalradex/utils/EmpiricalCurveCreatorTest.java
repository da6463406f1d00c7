/*
 * Fits polynomial curves with PBEmpiricalCurveCreator and checks the coefficients, the fit
 * quality, the widened ir range and the uncertainty. The cases are a plain line, a quadratic
 * forced through the origin, and a degree too high for the number of points.
 */
package com.jalradex.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalradex.EmpiricalModelFunction;
import com.jalradex.PolynomialEmpiricalModelFunction;

import org.junit.jupiter.api.Test;

class EmpiricalCurveCreatorTest {

    @Test
    void linearFitFollowsThePointsAndWidensTheRangeByTheFactor() {
        // Used here as degree 1, not forced through zero, range factor 0.1.
        PBEmpiricalCurveCreator creator = PBEmpiricalCurveCreator.buildPolynomialCreator(1, false, 0.1);
        EmpiricalModelFunction f = creator.createCurve(new double[] {1, 2, 3, 4}, new double[] {3, 5, 7, 9});
        // The start values {1, 1, 0} lose their trailing zero: two coefficients for a line.
        assertArrayEquals(new double[] {1, 2}, f.getCoefficients(), 1e-6);
        // Worked value: 1 + 2 × 5 = 11.
        assertEquals(11.0, f.value(5.0), 1e-6);
        assertEquals(1.0, creator.getRSquared(), 1e-9);
        // The points span 1 to 4, a width of 3; widening each end by 0.1 × 3 = 0.3 gives 0.7 and
        // 4.3.
        assertEquals(0.7, creator.getIRRange().getMinimumDouble(), 1e-9);
        assertEquals(4.3, creator.getIRRange().getMaximumDouble(), 1e-9);
        // The uncertainty is the slope times the ir uncertainty.
        assertEquals(0.2, f.getUncertainty(2.0, 0.1), 1e-6);
    }

    @Test
    void forcedThroughZeroKeepsNoConstantAndCountsTheOriginInTheRange() {
        PBEmpiricalCurveCreator creator = PBEmpiricalCurveCreator.buildPolynomialCreator(2, true, 0.1);
        // The points lie exactly on the curve: 3 + 1 = 4, 6 + 4 = 10, 9 + 9 = 18.
        EmpiricalModelFunction f = creator.createCurve(new double[] {1, 2, 3}, new double[] {4, 10, 18});
        // y = 3x + x^2 with c0 held at 0.
        assertArrayEquals(new double[] {0, 3, 1}, f.getCoefficients(), 1e-6);
        assertEquals(0.0, f.value(0.0), 1e-9);
        // With the origin counted the span is 0 to 3, so the minimum is 0 − 0.1 × 3 = −0.3.
        assertEquals(-0.3, creator.getIRRange().getMinimumDouble(), 1e-9);
        // The stored coefficients evaluate the same in the plain polynomial the analysis builds.
        assertEquals(f.value(5), new PolynomialEmpiricalModelFunction(f.getCoefficients()).value(5), 1e-9);
    }

    @Test
    void tooFewPointsForTheDegreeAreRefused() {
        PBEmpiricalCurveCreator creator = PBEmpiricalCurveCreator.buildPolynomialCreator(2, false, 0.1);
        // Two points against the three coefficients of a degree 2 fit.
        assertThrows(IllegalArgumentException.class, () -> creator.createCurve(new double[] {1, 2}, new double[] {1, 2}));
    }
}
