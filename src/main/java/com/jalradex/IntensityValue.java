package com.jalradex;

import java.util.Map;

/**
 * Subclasses must define hashCode and equals, so instances compare by value.
 */
public abstract class IntensityValue {
    public abstract double getIntensityOfLine(Spectrum s, double min, double max);
    public abstract void configure(Map<String, String> resultsSetup);
    @Override
    public abstract int hashCode();
    @Override
    public abstract boolean equals(Object obj);
}
