/*
 * Assembles a composite spectrum model from an optional background term and a set of Gaussian
 * peaks with fixed centres and widths, leaving only the heights (and optionally one shared shift)
 * to be fitted. Configuration calls record state in fields, and build() turns that state into a
 * ConcatModel with the background, when present, ahead of the peaks. Peak objects are returned to
 * the caller and also placed in the built model, so initialA and height limits set on them are
 * used by that model's initializeParams and validateParams.
 */
package com.jalradex.optimization;

import com.jalradex.optimization.models.ConcatModel;
import com.jalradex.optimization.models.GaussianModel;
import com.jalradex.optimization.models.LinearModel;
import com.jalradex.optimization.models.OffsetModel;
import com.jalradex.optimization.models.OptimizationProblemModel;
import com.jalradex.optimization.models.SharedOffsetMultiGaussianModel;

import java.util.ArrayList;

public class SpectraModelFunctionBuilder {

    /**
     * Peaks are kept in the order they were added, and that order fixes their parameter indices
     * after build().
     */
    private ArrayList<GaussianModel.FixedMeanAndSigmaGaussianModel> mGaussianModels = new ArrayList<>();
    /**
     * Null means no background term; each background call replaces the previous one.
     */
    private OptimizationProblemModel mBackgroundModel;
    private boolean mUseSpectraOffset = false;
    private double mSpectraOffsetInitial;
    /**
     * A null bound leaves the shared shift unbounded on that side.
     */
    private Double mSpectraOffsetMin;
    private Double mSpectraOffsetMax;


    public SpectraModelFunctionBuilder withSpectraOffset(double initialValue, Double min, Double max) {
        mUseSpectraOffset = true;
        mSpectraOffsetInitial = initialValue;
        mSpectraOffsetMin = min;
        mSpectraOffsetMax = max;
        return this;
    }

    /**
     * Returns the peak so the caller can set initialA and height limits; every later build() uses
     * this same object.
     */
    public GaussianModel.FixedMeanAndSigmaGaussianModel addGaussianFixedSigmaFixedMean(double sigma, double mean) {
        GaussianModel.FixedMeanAndSigmaGaussianModel model = new GaussianModel.FixedMeanAndSigmaGaussianModel(mean, sigma);
        mGaussianModels.add(model);
        return model;
    }

    public SpectraModelFunctionBuilder withLinearBackground() {
        LinearModel backgroundModel = new LinearModel();
        mBackgroundModel = backgroundModel;
        return this;
    }

    public SpectraModelFunctionBuilder withFixedBackground() {
        OffsetModel backgroundModel = new OffsetModel();
        // Keeps the constant background non-negative during validation.
        backgroundModel.min = 0;
        mBackgroundModel = backgroundModel;
        return this;
    }

    public OptimizationProblemModel build() {
        ArrayList<OptimizationProblemModel> models = new ArrayList<>();

        if (mBackgroundModel != null) {
            models.add(mBackgroundModel);
        }

        // With a shared offset, one shift parameter is placed before all peak amplitudes; for
        // example, a linear background with two peaks gives the layout offset, slope, shift, a0,
        // a1. Without it, each peak adds only its own amplitude.
        if (mUseSpectraOffset) {
            models.add(new SharedOffsetMultiGaussianModel(mGaussianModels, mSpectraOffsetInitial, mSpectraOffsetMin, mSpectraOffsetMax));
        }
        else {
            models.addAll(mGaussianModels);
        }

        return new ConcatModel(models);
    }
}
