package com.jalradex;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * Calculates the area of the spectrum from min to max, with an optional baseline correction.
 * 
 * The baseline correction works by calculating the area of the trapezoid from the line between the end points.
 */
public class AreaIntegrationRegionCalc implements RegionCalc, PreprocessRegionCalc
{
    private final double mMin;
    private final double mMax;
    private final double mSampleRate;
    private final SavitzkyGolayFilter mFilter;
    private final boolean mSubtractBaseline;
    private final double mFactor;

    /**
     * With a filter this is a scratch buffer. Without one it is replaced by a reference to the
     * spectrum's y array. mFilter is final, so an instance always takes the same branch.
     */
    private transient double[] mOutputBuffer;

    /**
     * Creates a new area integration region.
     *
     * @param min
     *            the minimum x range
     * @param max
     *            the maximum x range
     * @param sampleRate
     *            the sample rate
     * @param filter
     *            the filter to apply the spectrum
     * 
     * @param subtractBaseline
     *            whether or not to subtract out the baseline from the filtered spectrum
     */
    public AreaIntegrationRegionCalc(double min, double max, double sampleRate, SavitzkyGolayFilter filter, boolean subtractBaseline)
    {
        Preconditions.checkArgument(min < max);
        mMin = min;
        mMax = max;
        mSampleRate = sampleRate;
        mFilter = filter;
        mSubtractBaseline = subtractBaseline;
        // A factor of 1 leaves the value and uncertainty unscaled.
        mFactor = 1.0d;
    }

    /**
     * Creates a new area integration region.
     *
     * @param min
     *            the minimum x range
     * @param max
     *            the maximum x range
     * @param sampleRate
     *            the sample rate
     * @param filter
     *            the filter to apply the spectrum
     * 
     * @param subtractBaseline
     *            whether or not to subtract out the baseline from the filtered spectrum
     * @param factor
     *            a scaling factor to apply to this region
     */
    public AreaIntegrationRegionCalc(double min, double max, double sampleRate, SavitzkyGolayFilter filter, boolean subtractBaseline, double factor)
    {
        Preconditions.checkArgument(min < max);
        mMin = min;
        mMax = max;
        mSampleRate = sampleRate;
        mFilter = filter;
        mSubtractBaseline = subtractBaseline;
        mFactor = factor;
    }

    @Override
    public void calc(PixelSpectrum spectrum, Result result)
    {
        int minxIndex, maxxIndex, numBins;

        // The bin width comes from the first two x values. This needs at least two points, and the
        // index math below assumes evenly spaced x.
        final double slope = spectrum.mSpline.x[1] - spectrum.mSpline.x[0];

        if (mFilter == null && mSubtractBaseline == false) {            
            // We need to do the middle bins plus the partial intensity contributions on the left and right.
            minxIndex = (int) ((mMin - spectrum.mSpline.x[0]) / slope) + 1;
            maxxIndex = (int) ((mMax - spectrum.mSpline.x[0]) / slope) - 1;
            numBins = maxxIndex - minxIndex + 1;
        } else {
            // use the spline spectrum (either filtered or background subtracted) and perform rectangular area integration
            minxIndex = Arrays.binarySearch(spectrum.mSpline.x, mMin);
            if (minxIndex < 0) {
                // not found; decode to the index just before the insertion point
                minxIndex = -minxIndex - 2;
            }
            minxIndex++;
            maxxIndex = Arrays.binarySearch(spectrum.mSpline.x, mMax);
            if (maxxIndex < 0) {
                // not found; decode the insertion point
                maxxIndex = -maxxIndex - 1;
            }
            numBins = maxxIndex - minxIndex;
        }

        double totalRegion = 0.0;
        double totalError = 0.0;

        // If there is a filter, we fill the filtered spectrum into the output buffer.
        int offset;
        if (mFilter != null) {
            ensureBufferCapacity(numBins);
            // Filters numBins points of y starting at minxIndex into the buffer from index 0,
            // hence offset 0 below.
            mFilter.filter(spectrum.mSpline.y, minxIndex, mOutputBuffer, 0, numBins);
            offset = 0;
        } else {
            // No copy is made; the loops below only read the array.
            mOutputBuffer = spectrum.mSpline.y;
            offset = minxIndex;
        }

        for (int i = 0; i < numBins; i++) {
            totalRegion += mOutputBuffer[offset + i];

            // Error uses the raw y, not the filtered output. For y >= 0 this adds y itself; a
            // negative y makes the total NaN.
            double stdErr = Math.sqrt(spectrum.mSpline.y[minxIndex + i]);
            totalError += (stdErr * stdErr);
        }

        if (mFilter == null && mSubtractBaseline == false) {
            // add in the left and right contributions
            double leftPartial = 0.0;
            if (minxIndex > 0) {
                leftPartial = mOutputBuffer[minxIndex - 1] * (spectrum.mSpline.x[minxIndex] - mMin) / slope;
            }

            double rightPartial = 0.0;
            // The bounds guards drop a partial bin that would fall outside the array.
            if (maxxIndex < mOutputBuffer.length - 1) {
                rightPartial = mOutputBuffer[maxxIndex + 1] * (mMax - spectrum.mSpline.x[maxxIndex + 1]) / slope;
            }

            totalRegion += leftPartial + rightPartial;
            totalError += leftPartial + rightPartial;//(error added in background subtracted case below)
        }

        // This 1.0 reaches the uncertainty only when mSubtractBaseline is true, and by then it has
        // been overwritten.
        double baseline = 1.0;
        if (mSubtractBaseline) {
            // Trapezoid under the straight line between the end bins. Example: 4 bins with ends 10
            // and 20 give 0.5 * 4 * 30 = 60.
            baseline = 0.5 * numBins * (mOutputBuffer[offset] + mOutputBuffer[offset + numBins - 1]);
            result.value = totalRegion - baseline;

        } else {
            result.value = totalRegion;
        }

        if (spectrum instanceof XRFPixelSpectrum) {
            XRFPixelSpectrum xrfspectrum = (XRFPixelSpectrum) spectrum;
            if (mSubtractBaseline){
                // The subtracted baseline's own variance is added to the total error.
                result.stdUncertanty = Math.sqrt((totalError + baseline) / xrfspectrum.mLiveTime);
            } else {
                result.stdUncertanty = Math.sqrt((totalError) / xrfspectrum.mLiveTime);
            }
        } else {
            // non-XRF spectra have no live time, so no uncertainty
            result.stdUncertanty = 0.0;
        }

        // scale the results by the given factor
        result.value = result.value * mFactor;
        // The factor scales the value and uncertainty alike, so their ratio is unchanged.
        result.stdUncertanty = result.stdUncertanty * mFactor;
    }

    private void ensureBufferCapacity(int numSamples)
    {
        if (mOutputBuffer == null || mOutputBuffer.length < numSamples) {
            mOutputBuffer = new double[numSamples];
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
        // mSubtractBaseline and mFactor take part in neither hashCode nor equals. Regions
        // differing only in those compare equal.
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
            AreaIntegrationRegionCalc other = (AreaIntegrationRegionCalc) obj;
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
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("range", String.format("%g - %g", mMin, mMax))
            .add("sampleRate", mSampleRate)
            .add("subtractBaseline", mSubtractBaseline)
            .add("factor", mFactor)
            .toString();
    }

    double getMin() {
        return mMin;
    }

    double getMax() {
        return mMax;
    }

    double getSampleRate() {
        return mSampleRate;
    }
}
