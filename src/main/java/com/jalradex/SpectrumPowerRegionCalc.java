package com.jalradex;

/**
 * The total count rate: the sum of the spectrum's values over all its points. XRF spectra hold
 * count rates per bin, and get the counting uncertainty from their live time; other spectra get
 * 0.
 */
public class SpectrumPowerRegionCalc implements RegionCalc {

	@Override
	public void calc(PixelSpectrum spectrum, Result result) {
		final double[] y = spectrum.getYValues();
		final int size = spectrum.size();
		double total = 0;
		for (int i = 0; i < size; i++) {
			total += y[i];
		}
		result.value = total;

		if (spectrum instanceof XRFPixelSpectrum) {
			XRFPixelSpectrum xrfspectrum = (XRFPixelSpectrum) spectrum;
			result.stdUncertanty = Math.sqrt(Math.abs(total) / xrfspectrum.mLiveTime);
		} else {
			result.stdUncertanty = 0;
		}
	}

	@Override
	public int hashCode() {
		// Every instance computes the same thing, so all are equal.
		return SpectrumPowerRegionCalc.class.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == this.getClass();
	}

	@Override
	public String toString() {
		return "Total Count Rate";
	}
}
