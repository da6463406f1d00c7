/*
 * Integrates a spectrum's samples between mMin and mMax and writes the area, optionally minus a
 * straight-line baseline, and a counting uncertainty into a Result. calc maps the range to sample
 * indices from the spacing of the first two x values. It optionally smooths the samples into a
 * reused buffer, sums the whole bins and adds fractional edge bins, then scales everything by
 * mFactor.
 */
package com.jalradex;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

public class AreaIntegrationRegionCalcV2 implements RegionCalc,
        PreprocessRegionCalc {

    private final double mMin;
    private final double mMax;
    private final double mSampleRate;
    private final SavitzkyGolayFilter mFilter;
    private final boolean mSubtractBaseline;
    private final double mFactor;

    /**
     * Kept between calc calls and reallocated only when too small; with no filter it points at the
     * spectrum's own y array instead. transient keeps it out of serialized form.
     */
    private transient double[] mOutputBuffer;

    public AreaIntegrationRegionCalcV2(double min, double max,
            double sampleRate, SavitzkyGolayFilter filter,
            boolean subtractBaseline) {
        // Throws IllegalArgumentException unless min is strictly below max, which also rejects
        // NaN.
        Preconditions.checkArgument(min < max);
        mMin = min;
        mMax = max;
        mSampleRate = sampleRate;
        mFilter = filter;
        mSubtractBaseline = subtractBaseline;
        mFactor = 1;
    }

    public AreaIntegrationRegionCalcV2(double min, double max,
            double sampleRate, SavitzkyGolayFilter filter,
            boolean subtractBaseline, double factor) {
        Preconditions.checkArgument(min < max);
        mMin = min;
        mMax = max;
        mSampleRate = sampleRate;
        mFilter = filter;
        mSubtractBaseline = subtractBaseline;
        mFactor = factor;
    }

    @Override
    public void calc(PixelSpectrum spectrum, Result result) {

        // Assumes evenly spaced x values. Example: x[0] = 0, spacing 10 and range 25 to 75 give
        // minxIndex 3 and maxxIndex 6, so bins 3 to 6 are summed whole and bins 2 and 7 supply the
        // partial edges.
        double slope = spectrum.mSpline.x[1] - spectrum.mSpline.x[0];
        int minxIndex = (int) ((mMin - spectrum.mSpline.x[0]) / slope) + 1;
        int maxxIndex = (int) ((mMax - spectrum.mSpline.x[0]) / slope) - 1;

        int i;
        double region = 0.0;
        double stdErr = 0.0;
        double error = 0.0;

        int numBins = maxxIndex - minxIndex + 1;
        int offset;

        // The filter is asked for numBins + 3 samples starting one bin before minxIndex, so offset
        // 1 lines buffer index 1 up with minxIndex and leaves neighbours on each side for the edge
        // and baseline terms.
        if (mFilter != null) {
            ensureBufferCapacity(numBins + 3);
            offset = 1;
            mFilter.filter(spectrum.mSpline.y, minxIndex - 1, mOutputBuffer, 0,
                    numBins + 3);
        } else {
            // Without a filter the raw samples are read in place, indexed directly from minxIndex.
            mOutputBuffer = spectrum.mSpline.y;
            offset = minxIndex;
        }

        for (i = 0; i < numBins; ++i) {
            region += mOutputBuffer[offset + i];
            // Squaring the square root gives back the raw sample, so error sums unfiltered values
            // even when region sums filtered ones.
            stdErr = Math.sqrt(spectrum.mSpline.y[minxIndex + i]);
            error += stdErr * stdErr;
        }

        // partial bins at the edges of the range
        double leftLeftovers = 0.0;
        double sampleCorrLeft = 1;
        if (offset > 0) {
            // In the example (30 - 25) / 10 = 0.5, so half of the bin before minxIndex is added.
            sampleCorrLeft = (spectrum.mSpline.x[minxIndex] - mMin) / slope;
            leftLeftovers = mOutputBuffer[offset - 1] * sampleCorrLeft;
        }

        double rightLeftovers = 0.0;
        double sampleCorrRight = 1;
        // Skipped when the buffer holds no sample after the last whole bin; the correction then
        // stays 1.
        if (offset + numBins < mOutputBuffer.length) {
            sampleCorrRight = (mMax - spectrum.mSpline.x[maxxIndex + 1])
                    / slope;
            rightLeftovers = mOutputBuffer[offset + numBins] * sampleCorrRight;
        }

        region += leftLeftovers + rightLeftovers;
        error += leftLeftovers + rightLeftovers;

        double baseline = 1.0;
        if (mSubtractBaseline) {
            // The baseline is a trapezoid under the line joining the interpolated edge values.
            // Example: 4 bins with both corrections 0.5 give normFactor 5, and edge values 2 and 4
            // give 0.5 * 5 * 6 = 15.
            double normFactor = numBins + sampleCorrLeft + sampleCorrRight;
            double corrLeftFirstValue = mOutputBuffer[offset]
                    - (mOutputBuffer[offset] - mOutputBuffer[offset - 1])
                    * sampleCorrLeft;

            // Past the end of the array the last sample stands in for the right neighbours.
            int last = mOutputBuffer.length - 1;
            double rightValue = mOutputBuffer[Math.min(offset + numBins, last)];
            double corrRightLastValue = rightValue
                    - (rightValue - mOutputBuffer[Math.min(offset + numBins + 1, last)]) * sampleCorrRight;

            baseline = 0.5 * normFactor
                    * (corrLeftFirstValue + corrRightLastValue);

            result.value = region - baseline;
        } else {
            result.value = region;
        }

        // Only XRF spectra get a nonzero uncertainty: the square root of error, plus the baseline
        // when it was subtracted, divided by live time.
        if (spectrum instanceof XRFPixelSpectrum) {
            XRFPixelSpectrum xrfspectrum = (XRFPixelSpectrum) spectrum;
            if (mSubtractBaseline) {
                result.stdUncertanty = Math.sqrt((error + baseline)
                        / xrfspectrum.mLiveTime);
            } else {
                result.stdUncertanty = Math.sqrt((error)
                        / xrfspectrum.mLiveTime);
            }
        } else {
            result.stdUncertanty = 0;
        }

        // Scaling comes last so value and uncertainty both carry the factor.
        result.value *= mFactor;
        result.stdUncertanty *= mFactor;

    }

    private void ensureBufferCapacity(int numSamples) {
        if (mOutputBuffer == null || mOutputBuffer.length < numSamples) {
            mOutputBuffer = new double[numSamples];
        }
    }

    @Override
    public SavitzkyGolayFilter getFilter() {
        return mFilter;
    }

    @Override
    public int hashCode() {
        // Uses the fields equals compares: min, max, sample rate and the filter when present.
        int retval = Double.hashCode(mMin) ^ Double.hashCode(mMax)
                ^ Double.hashCode(mSampleRate);
        if (mFilter != null) {
            retval = retval ^ mFilter.hashCode();
        }

        return retval;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires an exact class match, so a subclass instance never equals this one.
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }

        AreaIntegrationRegionCalcV2 other = (AreaIntegrationRegionCalcV2) obj;

        boolean retval = mMin == other.mMin;
        retval &= mMax == other.mMax;
        retval &= mSampleRate == other.mSampleRate;

        if (retval) {
            if (mFilter != null) {
                retval = mFilter.equals(other.mFilter);
            } else {
                retval = other.mFilter == null;
            }
        }

        return retval;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("range", String.format("%g - %g", mMin, mMax))
                .add("sampleRate", mSampleRate)
                .add("subtractBaseline", mSubtractBaseline)
                .add("factor", mFactor).toString();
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
