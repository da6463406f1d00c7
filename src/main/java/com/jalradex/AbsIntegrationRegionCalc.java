/*
 * Sums the absolute intensity of a spectrum sampled at evenly spaced points over a fixed x range,
 * and writes the sum into the caller's Result; for XRF spectra it also writes an uncertainty. With
 * a filter set, calc first samples a padded range, smooths it and fits the internal spline, then
 * samples that spline instead of the raw function. The buffers and the spline are instance state
 * that each filtered call rewrites.
 */
package com.jalradex;

import com.google.common.base.Preconditions;

import org.apache.commons.math3.analysis.UnivariateFunction;

/**
 * Calculates the region by integrating the absolute value sampled from the {@link UnivariateFunction}
 * 
 * Optionally will use a {@link SavitzkyGolayFilter} to preprocess the spectrum.
 */
public class AbsIntegrationRegionCalc implements RegionCalc, PreprocessRegionCalc
{
    private final double mMin;
    private final double mMax;
    private final double mWidth;
    private final double mSampleRate;
    private final SavitzkyGolayFilter mFilter;
    /**
     * Rebuilt on every filtered calc call and then used as the intensity function, so it only ever
     * holds the data of the last spectrum filtered.
     */
    private final SplineInterpolator mSpline = new SplineInterpolator();

    /**
     * Scratch arrays that only grow; transient so Java serialization leaves them out.
     */
    private transient double[] mInputBuffer;
    private transient double[] mOutputBuffer;

    /**
     * Creates a new absolute area integration region.
     *
     * @param min
     *            the minimum x range
     * @param max
     *            the maximum x range
     * @param sampleRate
     *            the sample rate
     */
    public AbsIntegrationRegionCalc(double min, double max, double sampleRate, SavitzkyGolayFilter filter)
    {
        // A range whose min is not below max throws IllegalArgumentException; the filter may be
        // null to skip smoothing.
        Preconditions.checkArgument(min < max);
        mMin = min;
        mMax = max;
        mWidth = mMax - mMin;
        mSampleRate = sampleRate;
        mFilter = filter;
    }

    @Override
    public void calc(PixelSpectrum spectrum, Result result)
    {
        UnivariateFunction ivf = spectrum.getIntensityFunction();
        if (mFilter != null)
        {
            doFilter(ivf);
            ivf = mSpline;
        }
        // E.g. min 1.0, max 2.0, rate 10 gives n = 10 samples at x = 1.0 to 1.9; mMax itself is
        // not sampled and the sum is not multiplied by the step width.
        int n = (int) Math.ceil(mWidth * mSampleRate);
        double retval = 0;
        final double step = 1.0 / mSampleRate;
        for (int i = 0; i < n; ++i)
        {
            double x = mMin + (i * step);
            retval += Math.abs(ivf.value(x));
        }
        result.value = retval;

        if (spectrum instanceof XRFPixelSpectrum) {
            XRFPixelSpectrum xrfspectrum = (XRFPixelSpectrum) spectrum;
            // Other spectrum types leave stdUncertanty as the Result already held it.
            result.stdUncertanty = Math.sqrt(Math.abs(result.value) / xrfspectrum.mLiveTime);
        }
    }

    private void doFilter(UnivariateFunction ivf)
    {
        // Pads by one filter window of samples on each side so the filter has neighbours at the
        // range edges; e.g. window 5 at rate 10 pads 0.5, turning 1.0..2.0 into 0.5..2.5 and 20
        // samples.
        final double extraPadding = (mFilter.getWindowSize() * (1.0/mSampleRate));
        final double min = mMin - extraPadding;
        final double max = mMax + extraPadding;
        final int numSamples = (int) Math.ceil((max - min) * mSampleRate);
        ensureBufferCapacity(numSamples);
        sample(ivf, min, mSampleRate, mInputBuffer, 0, numSamples);
        mFilter.filter(mInputBuffer, 0, mOutputBuffer, 0, numSamples);

        System.arraycopy(mOutputBuffer, 0, mSpline.y, 0, numSamples);

        for (int i = 0; i < numSamples; i++) {
            double x = min + (i * (1.0/mSampleRate));
            mSpline.x[i] = x;
        }

        // Must follow the y copy and the x fill above, since the spline fits whatever its first
        // numSamples points hold.
        mSpline.spline(numSamples);
    }

    private void ensureBufferCapacity(int numSamples)
    {
        if (mInputBuffer == null || mInputBuffer.length < numSamples) {
            mInputBuffer = new double[numSamples];
        }
        if (mOutputBuffer == null || mOutputBuffer.length < numSamples) {
            mOutputBuffer = new double[numSamples];
        }
        mSpline.ensureSize(numSamples);
    }

    private static void sample(UnivariateFunction ivf, double min, double sampleRate, double[] buff, int offset, int size)
    {
        for (int i = 0; i < size; i++) {
            double x = min + (i * (1.0/sampleRate));
            buff[i+offset] = ivf.value(x);
        }
    }

    @Override
    public SavitzkyGolayFilter getFilter()
    {
        return mFilter;
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so equal instances hash alike; the width is derived from
        // min and max and needs no part.
        int retval = Double.hashCode(mMin) ^ Double.hashCode(mMax) ^ Double.hashCode(mSampleRate);
        if (mFilter != null) {
            retval ^= mFilter.hashCode();
        }
        return retval;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj != null && obj.getClass() == getClass())
        {
            AbsIntegrationRegionCalc other = (AbsIntegrationRegionCalc) obj;
            boolean retval = this.mMin == other.mMin && this.mMax == other.mMax && this.mSampleRate == other.mSampleRate;
            if (retval) {
                retval = mFilter != null ? mFilter.equals(other.mFilter) : other.mFilter == null;
            }
            return retval;
        }
        else
        {
            return false;
        }
    }

    @Override
    public String toString()
    {
        return String.format("%g-%g", mMin, mMax);
    }
}
