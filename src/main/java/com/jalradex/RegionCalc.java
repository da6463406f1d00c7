/*
 * Computes a value and its standard uncertainty from a spectrum into a reusable Result.
 */
package com.jalradex;

public interface RegionCalc {

	public static class Result {
		public double value = 0;
		public double stdUncertanty = -1;

		public void clear() {
			value = 0;
			stdUncertanty = 0;
		}
	}

	public void calc(PixelSpectrum spectrum, Result result);
}
