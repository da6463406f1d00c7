/*
 * Sums several fixed-centre, fixed-width Gaussian peaks whose centres all move by one shared
 * shift, so the fitter can correct a common misalignment while fitting each peak's height. The
 * parameter slice is the shift followed by one amplitude per peak, in list order. value() writes
 * the amplitudes back into the peak objects, which the caller may also hold, and initialization
 * and validation reuse each peak's initialA and height limits.
 */
package com.jalradex.optimization.models;

import java.util.ArrayList;
import java.util.List;

public class SharedOffsetMultiGaussianModel extends OptimizationProblemModel {

    /**
     * The list is a copy, but the peak objects inside it are shared with the caller.
     */
    protected ArrayList<GaussianModel.FixedMeanAndSigmaGaussianModel> mPeaks;

    public double mOffset = 0;
    private final double mInitialValue;
    public double mMin = Double.NEGATIVE_INFINITY;
    public double mMax = Double.POSITIVE_INFINITY;

    public SharedOffsetMultiGaussianModel(List<GaussianModel.FixedMeanAndSigmaGaussianModel> peaks, double initialValue, Double min, Double max) {
        mPeaks = new ArrayList<>(peaks);
        mOffset = initialValue;
        mInitialValue = initialValue;
        if (min != null) mMin = min;
        if (max != null) mMax = max;
    }

    public SharedOffsetMultiGaussianModel(List<GaussianModel.FixedMeanAndSigmaGaussianModel> peaks, double initialValue) {
        this(peaks, initialValue, null, null);
    }

    @Override
    public int numParams() {
        // For example, three peaks use four parameters.
        return 1 + mPeaks.size();
    }

    @Override
    public double value(double x, double[] params, int paramsoffset) {
        double retval = 0;

        mOffset = params[paramsoffset];

        for (int i = 0; i < mPeaks.size(); ++i) {
            GaussianModel.FixedMeanAndSigmaGaussianModel peak = mPeaks.get(i);

            peak.mAmplitude = params[paramsoffset + 1 + i];

            double norm = peak.mAmplitude;
            // Each peak is centred at its own mean plus the shift; for example, mean 6400 with
            // shift 10 peaks at x = 6410.
            double diff = x - (mOffset + peak.mMean);
            double sigma = peak.mSigma;
            double i2s2 = 1f / (2 * sigma * sigma);

            retval += GaussianModel.evaluGaussian(diff, norm, i2s2);
        }

        return retval;
    }

    @Override
    public void gradient(double x, double[] params, int paramsoffset, double[] value) {
        double xOffset = params[paramsoffset];
        // Reset to 0 because the shift derivative is accumulated with += over all peaks.
        value[paramsoffset] = 0;

        for (int i = 0; i < mPeaks.size(); ++i) {
            GaussianModel.FixedMeanAndSigmaGaussianModel peak = mPeaks.get(i);
            double norm = params[paramsoffset + 1 + i];
            double diff = x - (xOffset + peak.mMean);
            double sigma = peak.mSigma;
            double i2s2 = 1f / (2 * sigma * sigma);
            double n = GaussianModel.evaluGaussian(diff, 1, i2s2);
            // Partial derivative with respect to the shift, a·n·diff/σ², the same as with respect
            // to a peak's mean, since both move the centre.
            double m = norm * n * 2 * i2s2 * diff;
            value[paramsoffset + 1 + i] = n;
            value[paramsoffset] += m;
        }
    }

    @Override
    public void initializeParams(double[] params, int paramoffset) {
        // Starts the shift from the constructor value, not from mOffset, which tracks the last
        // evaluation.
        params[paramoffset] = mInitialValue;
        for (int i = 0; i < mPeaks.size(); ++i) {
            GaussianModel.FixedMeanAndSigmaGaussianModel peak = mPeaks.get(i);
            peak.initializeParams(params, paramoffset + 1 + i);
        }
    }

    @Override
    public void validateParams(double[] params, int paramoffset) {
        double value = params[paramoffset];
        // The upper bound is applied first, so when min exceeds max the result equals min.
        value = Math.min(value, mMax);
        value = Math.max(value, mMin);
        params[paramoffset] = value;

        for (int i = 0; i < mPeaks.size(); ++i) {
            GaussianModel.FixedMeanAndSigmaGaussianModel peak = mPeaks.get(i);
            peak.validateParams(params, paramoffset + 1 + i);
        }
    }
}
