/*
 * Declares what a spectrum exposes: intensity as a function, intensity for an emission line and
 * deltaNm, a valid range, and pixel locations.
 */
package com.jalradex;

import org.apache.commons.lang.math.DoubleRange;
import org.apache.commons.math3.analysis.UnivariateFunction;

public interface Spectrum {
	public UnivariateFunction getIntensityFunction();	
	
	public UnivariateFunction getIntensity(double emissionLine, double deltaNm);		
	
	public DoubleRange getValidRange();
	
	public double[] getPixelLocations();
	
}
