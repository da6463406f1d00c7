/*
 * Evaluates Gaussian peaks a·exp(-(x-mean)²/(2σ²)) and their partial derivatives for the fitter,
 * in three variants that differ in which parameters are free: all three, amplitude and sigma, or
 * amplitude only. Each variant's value() copies its slice of the parameter array into its public
 * fields before evaluating, so afterwards the fields hold the last evaluated parameters.
 * initializeParams() copies the fields (or initialA) back as the starting point, and all variants
 * share the base value() and evaluGaussian() helpers.
 */
package com.jalradex.optimization.models;

import com.jalradex.optimization.OptimizationSpectraHelper;

import org.apache.commons.math3.util.FastMath;

public abstract class GaussianModel extends OptimizationProblemModel {



    /**
     * Parameter order is amplitude, mean, sigma.
     */
    public static class FreeGaussianModel extends GaussianModel {
        public double mAmplitude;
        public double mMean;
        public double mSigma;

        public FreeGaussianModel() {
        }

        @Override
        public int numParams() {
            return 3;
        }

        public double getFWHM() {
            // The constant 2.355 approximates 2·sqrt(2·ln 2).
            return mSigma * 2.355;
        }

        @Override
        public double value(double x, double[] params, int paramsoffset) {
            mAmplitude = params[paramsoffset];
            mMean = params[paramsoffset + 1];
            mSigma = params[paramsoffset + 2];
            return value(x, mAmplitude, mMean, mSigma);
        }

        public void gradient(double x, double[] params, int paramsoffset, double[] value) {
            double norm = params[paramsoffset];
            double diff = x - params[paramsoffset + 1];
            double sigma = params[paramsoffset + 2];
            // i2s2 is 1/(2σ²); the float literal 1f is widened, so the arithmetic is done in
            // double. Sigma must be nonzero.
            double i2s2 = 1f / (2 * sigma * sigma);
            // n is the unit-height Gaussian, which is also the derivative with respect to
            // amplitude.
            double n = evaluGaussian(diff, 1, i2s2);
            // Derivative with respect to the mean: a·n·(x-mean)/σ².
            double m = norm * n * 2 * i2s2 * diff;
            // Derivative with respect to sigma, a·n·(x-mean)²/σ³, obtained from m by one more
            // factor of diff/σ.
            double s = m * diff / sigma;
            value[paramsoffset] = n;
            value[paramsoffset + 1] = m;
            value[paramsoffset + 2] = s;
        }

        public void initializeParams(double[] params, int paramoffset) {
            params[paramoffset] = mAmplitude;
            params[paramoffset + 1] = mMean;
            params[paramoffset + 2] = mSigma;
        }
    }

    /**
     * The mean is fixed at construction, and the parameter order is amplitude, sigma.
     */
    public static class FixedMeanGaussianModel extends GaussianModel {
        public double mAmplitude;
        public final double mMean;
        public double mSigma;

        /**
         * Leaves amplitude and sigma at 0, so mSigma or setFWHM must supply a nonzero sigma before
         * initializeParams seeds the fit.
         */
        public FixedMeanGaussianModel(double mean) {
            mMean = mean;
        }

        public FixedMeanGaussianModel(double amplitude, double mean, double sigma) {
            mAmplitude = amplitude;
            mMean = mean;
            mSigma = sigma;
        }

        @Override
        public int numParams() {
            return 2;
        }

        public double getFWHM() {
            return OptimizationSpectraHelper.getFWHM(mSigma);
        }

        public void setFWHM(double val) {
            mSigma = OptimizationSpectraHelper.getSigma(val);

        }

        @Override
        public double value(double x, double[] params, int paramsoffset) {
            mAmplitude = params[paramsoffset];
            mSigma = params[paramsoffset + 1];
            return value(x, mAmplitude, mMean, mSigma);
        }

        public void gradient(double x, double[] params, int paramsoffset, double[] value) {
            double norm = params[paramsoffset];
            double diff = x - mMean;
            double sigma = params[paramsoffset + 1];
            double i2s2 = 1f / (2 * sigma * sigma);
            double n = evaluGaussian(diff, 1, i2s2);
            double m = norm * n * 2 * i2s2 * diff;
            double s = m * diff / sigma;
            value[paramsoffset] = n;
            // Only the sigma derivative is stored; the mean derivative m is computed only to build
            // it.
            value[paramsoffset + 1] = s;
        }

        public void initializeParams(double[] params, int paramoffset) {
            params[paramoffset] = mAmplitude;
            params[paramoffset + 1] = mSigma;

        }
    }


    /**
     * Only the amplitude is fitted; it starts from initialA and may be clamped by optional height
     * limits.
     */
    public static class FixedMeanAndSigmaGaussianModel extends GaussianModel {
        public double mAmplitude;
        public final double mMean;
        public final double mSigma;
        private Double mMinHeight;
        private Double mMaxHeight;
        public double initialA;

        public FixedMeanAndSigmaGaussianModel(double mean, double sigma) {
            mMean = mean;
            mSigma = sigma;
        }



        @Override
        public int numParams() {
            return 1;
        }

        public double getFWHM() {
            return mSigma * 2.355;
        }



        @Override
        public double value(double x, double[] params, int paramsoffset) {
            mAmplitude = params[paramsoffset];
            return value(x, mAmplitude, mMean, mSigma);
        }

        public void gradient(double x, double[] params, int paramsoffset, double[] value) {
            double diff = x - mMean;
            double sigma = mSigma;
            double i2s2 = 1f / (2 * sigma * sigma);
            double n = evaluGaussian(diff, 1, i2s2);
            // The value is linear in amplitude, so its derivative is the unit Gaussian and does
            // not depend on params.
            value[paramsoffset] = n;
        }

        public void initializeParams(double[] params, int paramoffset) {
            params[paramoffset] = initialA;
        }

        @Override
        public void validateParams(double[] params, int paramoffset) {
            // The minimum is applied first, so if both limits are set and the minimum exceeds the
            // maximum, the result is the maximum.
            if (mMinHeight != null) {
                params[paramoffset] = Math.max(mMinHeight, params[paramoffset]);
            }
            if (mMaxHeight != null) {
                params[paramoffset] = Math.min(mMaxHeight, params[paramoffset]);
            }
        }

        public void setMinHeight(Double min) {
            this.mMinHeight = min;
        }

        public void setMaxHeight(Double max) {
            this.mMaxHeight = max;
        }

    }

    /**
     * Example: x 6463, mean 6400 and sigma 63 give diff 63 and exponent -0.5, so the value is ≈
     * 0.6065 times the amplitude, about 5489 for an amplitude of 9050.
     */
    double value(double x, double amplitude, double mean, double sigma) {
        double diff = x - mean;
        double i2s2 = 1f / (2 * sigma * sigma);
        return evaluGaussian(diff, amplitude, i2s2);
    }


    /**
     * Takes the precomputed 1/(2σ²) so that callers can reuse it for the derivatives.
     */
    public static double
    evaluGaussian(double xMinusMean, double norm, double i2s2) {
        return norm * FastMath.exp(-(xMinusMean * xMinusMean) * i2s2);
    }

}
