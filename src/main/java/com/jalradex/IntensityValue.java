/*
 * Abstract strategy that measures a line's intensity in a spectrum, given wavelength and region
 * width, configured from a string map.
 */
package com.jalradex;

import java.util.Map;

public abstract class IntensityValue {
    public abstract double getIntensityOfLine(Spectrum spectrum, double wavelength, double regionwidth);
    public abstract void configure(Map<String, String> resultsSetup);
    @Override
    public abstract int hashCode();
    @Override
    public abstract boolean equals(Object obj);
}
