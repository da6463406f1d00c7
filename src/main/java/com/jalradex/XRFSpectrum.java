package com.jalradex;

import com.devsmart.ubjson.UBObject;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Doubles;
import com.jalradex.ngdata.model.ISpectrum;

import java.util.Arrays;

import org.apache.commons.lang.math.DoubleRange;
import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;

/**
 * Spectrum backed by the parent's spline, adding a valid x range, cached pixel locations and raw
 * x/y accessors. The nested XRFSpectrumAvg samples each added spectrum's intensity function at
 * 4096 x values and keeps a running mean per point. getAvg returns a new XRFSpectrum built from
 * those means.
 */
public class XRFSpectrum extends PixelSpectrum implements Spectrum, ISpectrum {

	private static final int NUM_PIXELS = 4096;
	private DoubleRange mValidRange;
	private int mNumPixels;
	private double[] mPixelLocations;

	public static class XRFSpectrumAvg {
		private VectorMean mVectorMean = new VectorMean(NUM_PIXELS);
		private double[] mSamples = new double[NUM_PIXELS];

		public synchronized void add(Spectrum spectrum) {
			Preconditions.checkArgument(spectrum instanceof XRFSpectrum);
			XRFSpectrum xrfSpectrum = (XRFSpectrum)spectrum;

			UnivariateFunction ivf = xrfSpectrum.getIntensityFunction();
			Arrays.fill(mSamples, 0.0);

			for(int i=0; i<mSamples.length; i++) {
				// x advances in steps of 10, so the samples cover 0 to 40950. Non-finite values
				// become 0 so that one bad point cannot poison the mean.
				double x = i*10.0;
				mSamples[i] = ivf.value(x);
				if(Double.isNaN(mSamples[i]) || !Doubles.isFinite(mSamples[i])) {
					mSamples[i] = 0.0;
				}
			}
			mVectorMean.addValue(mSamples);
		}

		public Spectrum getAvg() {
			XRFSpectrum retval = new XRFSpectrum();
			double[] avgValues = mVectorMean.getMean();
			// The coefficients {0, 10} map pixel i to x = 10·i, matching the sampling grid used in
			// add.
			PolynomialFunction xmapping = new PolynomialFunction(new double[]{0.0, 10.0});
			retval.setData(avgValues, 0, mSamples.length, xmapping, null);
			return retval;
		}
	}

	@Override
	public void setData(double[] pixels, int offset, int length, UnivariateFunction xmapping) {
		setData(pixels, offset, length, xmapping, null);
	}

	public void setData(double[] pixels, int offset, int length, UnivariateFunction xmapping, UBObject metadata) {
		super.setData(pixels, offset, length, xmapping);
		// The range spans the first to the last spline x value. For the averaged spectrum the range
		// is 0 to 40950.
		mValidRange = new DoubleRange(mSpline.x[0], mSpline.x[length - 1]);
		mNumPixels = length;
		mMetadata = metadata;
	}

	@Override
	public UnivariateFunction getIntensity(double min, double max) {
		// The bounds are ignored and the whole spline is returned.
		return mSpline;
	}

	@Override
	public DoubleRange getValidRange() {
		return mValidRange;
	}

	@Override
	public double[] getPixelLocations() {
		// Copies the first mNumPixels spline x values on the first call and returns the cached
		// array after that.
		if(mPixelLocations == null) {
			mPixelLocations = new double[mNumPixels];
			System.arraycopy(mSpline.x, 0, mPixelLocations, 0, mNumPixels);
		}
		return mPixelLocations;
	}

	@Override
	public double[] getRawXValues() {
		return getPixelLocations();
	}

	@Override
	public double[] getRawYValues() {
		return getYValues();
	}
}
