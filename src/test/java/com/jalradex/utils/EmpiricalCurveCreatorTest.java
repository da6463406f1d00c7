package com.jalradex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalradex.EmpiricalModelFunction;

import org.junit.jupiter.api.Test;

class EmpiricalCurveCreatorTest {

    @Test
    void linearFitFollowsThePointsAndWidensTheRangeByTheFactor() {
        PBEmpiricalCurveCreator creator = PBEmpiricalCurveCreator.buildPolynomialCreator(1, false, 0.1);
        EmpiricalModelFunction f = creator.createCurve(new double[] {1, 2, 3, 4}, new double[] {3, 5, 7, 9});
        assertEquals(11.0, f.value(5.0), 1e-6);
        assertEquals(1.0, creator.getRSquared(), 1e-9);
        assertEquals(0.7, creator.getIRRange().getMinimumDouble(), 1e-9);
        assertEquals(4.3, creator.getIRRange().getMaximumDouble(), 1e-9);
    }

    @Test
    void forcedThroughZeroPassesTheOriginAndCountsItInTheRange() {
        PBEmpiricalCurveCreator creator = PBEmpiricalCurveCreator.buildPolynomialCreator(1, true, 0.1);
        EmpiricalModelFunction f = creator.createCurve(new double[] {2, 4}, new double[] {5, 9});
        assertEquals(0.0, f.value(0.0), 1e-9);
        assertEquals(-0.4, creator.getIRRange().getMinimumDouble(), 1e-9);
    }

    @Test
    void tooFewPointsForTheDegreeAreRefused() {
        PBEmpiricalCurveCreator creator = PBEmpiricalCurveCreator.buildPolynomialCreator(2, false, 0.1);
        assertThrows(IllegalArgumentException.class, () -> creator.createCurve(new double[] {1, 2}, new double[] {1, 2}));
    }
}
