/*
 * Joins several pixel spectra into one intensity function of wavelength: each knot marks where a
 * spectrum's range starts, and value evaluates the spectrum chosen for x.
 */
package com.jalradex;

import java.util.Arrays;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeicewiseSpectrum implements UnivariateFunction {

	private static final Logger logger = LoggerFactory.getLogger(PeicewiseSpectrum.class);

	private double[] mKnots;
	private PixelSpectrum[] mSpectrums;

	public PeicewiseSpectrum(double[] knots, PixelSpectrum[] spectrums) {
		mKnots = knots;
		mSpectrums = spectrums;
	}

	public UnivariateFunction getIntensityFunction() {
		return this;
	}

	@Override
	public double value(double x) {
		int i = getSpectrometorForWavelength(x);
		return mSpectrums[i].getIntensityFunction().value(x);
	}

	/**
	 * binarySearch needs sorted knots. A miss returns -(insertion point)-1, so -i-2 is the last
	 * knot below nm; with knots {200,400}, 300 gives -2 and then 0. Indexes out of range are
	 * clamped and logged.
	 */
	public int getSpectrometorForWavelength(double nm) {
		int i = Arrays.binarySearch(mKnots, nm);
		if (i < 0) {
			i = -i - 2;
		}

		if (i >= mSpectrums.length) {
			i = mSpectrums.length - 1;
			logger.warn("{}nm is outside of spectrometer range.", nm);
		} else if (i < 0) {
			i = 0;
			logger.warn("{}nm is outside of spectrometer range.", nm);
		}

		return i;
	}

}
