package com.jalradex;

/**
 * A constant region: the value is always 1 with no uncertainty. Used as the denominator of
 * intensity ratios that are plain intensities.
 */
public class OneRegionCalc implements RegionCalc {

	@Override
	public void calc(PixelSpectrum spectrum, Result result) {
		result.value = 1;
		result.stdUncertanty = 0;
	}

	@Override
	public int hashCode() {
		// Every instance computes the same thing, so all are equal.
		return OneRegionCalc.class.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == this.getClass();
	}

	@Override
	public String toString() {
		return "One";
	}
}
