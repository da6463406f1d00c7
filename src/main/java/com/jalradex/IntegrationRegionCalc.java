/*
 * Integrates a spectrum's intensity over [mMin, mMax] with the trapezoid rule at a fixed sample
 * rate, optionally after Savitzky-Golay smoothing. When a filter is set, doFilter samples a window
 * wider than the region, filters it into the spline's y values, sets evenly spaced x knots and
 * fits the spline, which then stands in for the intensity function. For XRF spectra calc also
 * derives a one-sigma counting uncertainty. mBuffer and mSpline are reused across calls, so
 * concurrent calc calls on one instance would share them.
 */
package com.jalradex;

import com.google.common.base.Preconditions;

import org.apache.commons.math3.analysis.UnivariateFunction;

public class IntegrationRegionCalc implements RegionCalc {
    /**
     * Extra sample steps added on each side of the sampled window, beyond the half-width margin.
     */
    private static final int EXTRA_SAMPLES = 14;
    public final double mMin;
    public final double mMax;
    public final double mWidth;
    public final double mSampleRate;
    private final SavitzkyGolayFilter mFilter;
    private final SplineInterpolator mSpline = new SplineInterpolator();
    private double[] mBuffer;

    public IntegrationRegionCalc(double min, double max, double sampleRate, SavitzkyGolayFilter filter) {
        Preconditions.checkArgument( min < max );
        mMin = min;
        mMax = max;
        mWidth = mMax-mMin;
        mSampleRate = sampleRate;
        mFilter = filter;
    }

    @Override
    public void calc(PixelSpectrum spectrum, Result result) {
        UnivariateFunction ivf = spectrum.getIntensityFunction();
        if(mFilter != null) {
            doFilter(ivf);
            ivf = mSpline;
        }

        // Number of trapezoids: for a width of 0.5 and a rate of 100 this gives ceil(50) = 50.
        int n = (int)Math.ceil(mWidth * mSampleRate);
        result.value = TrapezoideIntegrator.integrate(ivf, mMin, mMax, n);

        if(spectrum instanceof XRFPixelSpectrum) {
            XRFPixelSpectrum xrfspectrum = (XRFPixelSpectrum)spectrum;
            // The bin width is read from the first two spline knots of the XRF spectrum.
            double binWidth = xrfspectrum.mSpline.x[1] - xrfspectrum.mSpline.x[0]; //TODO: make more accomedating if bins are not equal
            if(mFilter != null) {
                // With a filter the width is scaled by 2/sqrt(window); a window of 9 gives a
                // factor of 2/3.
                binWidth *= (1.0/Math.sqrt(mFilter.getWindowSize()));
                binWidth *= 2;
            }

            // abs keeps the square root real when the integral comes out negative; the live time
            // divides the counts.
            result.stdUncertanty = Math.sqrt( Math.abs(result.value * binWidth) / xrfspectrum.mLiveTime);
        }
    }

    private void doFilter(UnivariateFunction ivf) {

        // Example: region 1.0–2.0 at rate 100 gives min = 1.0 - 0.5 - 0.14 = 0.36 and max = 2.64,
        // so numSamples = floor(228), or 227 if rounding lands just below.
        double min = mMin - (mWidth/2) - (EXTRA_SAMPLES * (1/mSampleRate));
        double max = mMax + (mWidth/2) + (EXTRA_SAMPLES * (1/mSampleRate));
        int numSamples = (int)Math.floor((max - min) * mSampleRate);
        ensureBufferCapacity(numSamples);

        sample(ivf, min, mSampleRate, mBuffer, 0, numSamples);
        // mBuffer may be longer than numSamples; only the first numSamples values are filtered.
        mFilter.filter(mBuffer, 0, mSpline.y, 0, numSamples);

        for (int i = 0; i < numSamples; i++) {
            // Uses the same formula as sample, so each knot x lines up with the value filtered
            // from that sample.
            double x = min + i * (1/mSampleRate);
            mSpline.x[i] = x;
        }

        mSpline.spline(numSamples);

    }

    /**
     * The buffer only ever grows and is never shrunk, so later calls with smaller windows reuse
     * it.
     */
    private void ensureBufferCapacity(int numSamples) {
        if(mBuffer == null || mBuffer.length < numSamples) {
            mBuffer = new double[numSamples];
        }
        mSpline.ensureSize(numSamples);
    }

    private static void sample(UnivariateFunction ivf, double min, double sampleRate, double[] buff, int offset, int size) {
        for (int i = 0; i < size; i++) {
            double x = min + i * (1/sampleRate);
            buff[i+offset] = ivf.value(x);
        }
    }

    @Override
    public int hashCode() {
        // XORs the same fields that equals compares, which keeps hashCode consistent with equals.
        int retval = Double.hashCode(mMin) ^ Double.hashCode(mMax) ^ Double.hashCode(mSampleRate);
        if(mFilter != null) {
            retval ^= mFilter.hashCode();
        }
        return retval;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires an exact class match, so a subclass instance is never equal to this class.
        if(obj != null && obj.getClass() == getClass()) {
            IntegrationRegionCalc other = (IntegrationRegionCalc)obj;
            boolean retval = mMin == other.mMin && mMax == other.mMax && mSampleRate == other.mSampleRate;
            if(retval) {
                retval = mFilter != null ? mFilter.equals(other.mFilter) : other.mFilter == null;
            }

            return retval;
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format("%g-%g", mMin, mMax);
    }
}
