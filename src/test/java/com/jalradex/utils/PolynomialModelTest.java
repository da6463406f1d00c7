package com.jalradex.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalradex.EmpiricalModelFunction;
import com.jalradex.PolynomialEmpiricalModelFunction;

import org.junit.jupiter.api.Test;

class PolynomialModelTest {

    @Test
    void degreeOneCurveFitsAStraightLine() {
        PBEmpiricalCurveCreator creator = PBEmpiricalCurveCreator.buildPolynomialCreator(1, false, 0.1);
        // The start values {1, 1, 0} lose their trailing zero: two coefficients for a line.
        assertEquals(2, creator.mModelFunction.getNumCoefficients());

        EmpiricalModelFunction curve = creator.createCurve(new double[]{1, 2, 3, 4}, new double[]{3, 5, 7, 9});
        assertArrayEquals(new double[]{1, 2}, curve.getCoefficients(), 1e-6);
        assertEquals(1.0, creator.getRSquared(), 1e-12);
        // The uncertainty is the slope times the ir uncertainty.
        assertEquals(0.2, curve.getUncertainty(2.0, 0.1), 1e-6);
    }

    @Test
    void forcedThroughZeroCurveKeepsNoConstant() {
        PBEmpiricalCurveCreator creator = PBEmpiricalCurveCreator.buildPolynomialCreator(2, true, 0.1);
        EmpiricalModelFunction curve = creator.createCurve(new double[]{1, 2, 3}, new double[]{4, 10, 18});
        // y = 3x + x^2 with c0 held at 0.
        assertArrayEquals(new double[]{0, 3, 1}, curve.getCoefficients(), 1e-6);
        // The stored coefficients evaluate the same in the plain polynomial the analysis builds.
        assertEquals(curve.value(5), new PolynomialEmpiricalModelFunction(curve.getCoefficients()).value(5), 1e-9);
    }
}
