/*
 * Checks that the bundled XRF line table holds, for each element from Z 11 to 92, the line that
 * raw-rate regions are built on. It then builds copper's raw-rate region from that table.
 */
package com.jalradex.serialize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.XRFLine;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.utils.LinesUtils;
import com.jalradex.utils.RegionUtil;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class XRFLineCSVReaderTest {

    @Test
    void shippedLinesHoldTheLinesTheRawRateCurvesUse() {
        XRFLine[] lines = LinesUtils.getXRFLines();
        // RegionUtil takes the Ka2 line below Z=61 and the Lb1 line from there on.
        for (int z = 11; z <= 92; z++) {
            final int atomicNumber = z;
            String lineType = z < 61 ? "Ka2" : "Lb1";
            assertTrue(Arrays.stream(lines).anyMatch(l -> l.element.atomicNumber == atomicNumber && l.lineType.equals(lineType)), z + " " + lineType);
        }

        EmpiricalCurve copper = new EmpiricalCurve();
        copper.setAtomicElement(29);
        // Copper's Z of 29 is below 61, so its numerator region comes from its Ka2 line.
        RegionUtil.setRawRateWithNoNormalization(copper, lines);
        EmpiricalCurveRegion region = copper.getNumerator().iterator().next();
        assertEquals("Cu(Ka2) 8.028", region.getName());
        // The region's lower edge is 250 below the line's 8027.83, which the region name shows
        // divided by 1000 as 8.028.
        assertEquals(8027.83 - 250, region.getRange().getMinimum(), 1e-6);
    }
}
