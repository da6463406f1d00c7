/*
 * Exposes a spectrum as arrays of raw x and y values.
 */
package com.jalradex.ngdata.model;

public interface ISpectrum {
    double[] getRawXValues();
    double[] getRawYValues();
}
