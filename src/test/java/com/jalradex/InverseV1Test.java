/*
 * Checks that InverseV1 separates the region readings of overlapping pure spectra, and that its
 * Builder refuses an element registered twice.
 */
package com.jalradex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class InverseV1Test {

    /**
     * Puts the rates in as y values at x values 0 and 1, giving each spectrum two channels.
     */
    private static PixelSpectrum spectrum(double... rates) {
        PixelSpectrum s = new PixelSpectrum();
        s.setData(rates, 0, new double[] {0, 1}, 0, rates.length);
        return s;
    }

    @Test
    void overlapOfOneElementInTheOthersRegionIsTakenOut() {
        // region k reads the rate of channel k
        RegionCalc feRegion = (s, r) -> r.value = s.getYValues()[0];
        RegionCalc cuRegion = (s, r) -> r.value = s.getYValues()[1];
        InverseV1 im = new InverseV1.Builder()
                .addPureSpectra(AtomicElement.getElementBySymbol("Cu"), cuRegion, spectrum(0, 50))
                .addPureSpectra(AtomicElement.getElementBySymbol("Fe"), feRegion, spectrum(100, 20))
                .build();
        // 3 parts of pure Fe and 2 of pure Cu (rates scaled to each pure's own region)
        double[][] out = im.deconvolve(new double[][] {{3, 0.1}, {3 * 0.2 + 2, 0.1}});
        int fe = im.getElementIndex(AtomicElement.getElementBySymbol("Fe"));
        int cu = im.getElementIndex(AtomicElement.getElementBySymbol("Cu"));
        assertEquals(3.0, out[fe][0], 1e-9);
        assertEquals(2.0, out[cu][0], 1e-9);
    }

    @Test
    void builderRefusesAnElementTwice() {
        InverseV1.Builder builder = new InverseV1.Builder();
        // The second Iron entry throws even though its region calc and spectrum are new objects,
        // so the duplicate is detected by element.
        builder.addPureSpectra(AtomicElement.Iron, new OneRegionCalc(), new PixelSpectrum());
        assertThrows(RuntimeException.class, () -> builder.addPureSpectra(AtomicElement.Iron, new OneRegionCalc(), new PixelSpectrum()));
    }
}
