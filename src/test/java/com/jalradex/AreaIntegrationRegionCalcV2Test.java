/*
 * Tests region calculations over a straight-line spectrum that is rebuilt before each test. The
 * cases cover integration V2 with and without an SG filter, a simple intensity region that runs
 * past the data, and an SG-filtered intensity region.
 */
package com.jalradex;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalradex.ngdata.EmpiricalCurveRegion.EmpiricalCurveRegionClass;

import java.util.stream.IntStream;

import org.apache.commons.lang3.Range;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AreaIntegrationRegionCalcV2Test {

    private final PixelSpectrum line = new PixelSpectrum();

    @BeforeEach
    void setUp() {
        // 20 samples y = i + 1 at x = 100 + 0.5 i, the last at 109.5
        line.setData(IntStream.rangeClosed(1, 20).asDoubleStream().toArray(), 0, 20, i -> 100 + 0.5 * i);
    }

    @Test
    void curveScreenFilterKeepsTheSumOfALine() {
        // SG {3,2,0} keeps a line, so the filtered region sums as the raw one
        RegionCalc.Result raw = new RegionCalc.Result(), sg = new RegionCalc.Result();
        // The two calls differ only in the filter argument, null here and {3,2,0} below, so any
        // difference in the sums comes from the filter alone.
        RegionCalcUtils.from(EmpiricalCurveRegionClass.INTEGRATION_REGION_V2, 0, Range.between(102.3, 104.8), 0.2, 1, null, false).calc(line, raw);
        RegionCalcUtils.from(EmpiricalCurveRegionClass.INTEGRATION_REGION_V2, 0, Range.between(102.3, 104.8), 0.2, 1, new int[] {3, 2, 0}, false).calc(line, sg);
        // The tolerance of 1e-9 allows only rounding differences between the two sums.
        assertEquals(raw.value, sg.value, 1e-9);
    }

    @Test
    void regionEndingPastTheLastSampleStillGivesAValue() {
        // The range ends at 110.2, past the last sample at 109.5. The test asks only that no
        // exception is thrown, not for a particular value.
        RegionCalc calc = RegionCalcUtils.from(EmpiricalCurveRegionClass.SIMPLE_INTENSITY_VALUE_V2, 0, Range.between(102.3, 110.2), 0.2, 1, null, true);
        assertDoesNotThrow(() -> calc.calc(line, new RegionCalc.Result()));
    }

    @Test
    void sgolayIntensityIntegratesTheFilteredSpectrum() {
        // SG {5,2,1} turns the line y = 2x - 199 into its slope 2, which integrates to 4 over 102..104
        RegionCalc.Result sg = new RegionCalc.Result();
        // With i = 2(x - 100), the sample y = i + 1 becomes 2x - 199. A slope of 2 over a range 2
        // units wide gives 4.
        RegionCalcUtils.from(EmpiricalCurveRegionClass.SGOLAY_INTENSITY, 0, Range.between(102.0, 104.0), 2, 1, new int[] {5, 2, 1}, false).calc(line, sg);
        assertEquals(4, sg.value, 1e-9);
    }
}
