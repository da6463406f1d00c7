/*
 * Adapts a RegionCalc to the IntensityValue interface, delegating equality and hashing to the
 * wrapped calculator.
 */
package com.jalradex.utils;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.jalradex.IntensityValue;
import com.jalradex.RegionCalc;
import com.jalradex.Spectrum;

import java.util.Map;

public class RegionCalcWrapper extends IntensityValue {
    private final RegionCalc mRegionCalc;

    public RegionCalcWrapper(RegionCalc regionCalc) {
        Preconditions.checkArgument(regionCalc != null);
        mRegionCalc = regionCalc;
    }

    /**
     * The wavelength and region width arguments are ignored. The wrapped calculator's own region
     * decides the value, computed on the pixel-spectrum form of the input.
     */
    @Override
    public double getIntensityOfLine(Spectrum spectrum, double wavelength, double regionwidth) {
        RegionCalc.Result result = new RegionCalc.Result();
        mRegionCalc.calc(SpectraUtil.spectrumToPixelSpectrum(spectrum), result);
        return result.value;
    }

    /**
     * No parameters are taken; all configuration lives in the wrapped RegionCalc.
     */
    @Override
    public void configure(Map<String, String> params) {
    }

    @Override
    public int hashCode() {
        return mRegionCalc.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Because classes are compared exactly, a subclass instance never equals a
        // RegionCalcWrapper, even when it wraps an equal RegionCalc.
        if (obj.getClass() != RegionCalcWrapper.class) {
            return false;
        }
        RegionCalcWrapper other = (RegionCalcWrapper) obj;
        return mRegionCalc.equals(other.mRegionCalc);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("region", mRegionCalc)
                .toString();
    }
}
