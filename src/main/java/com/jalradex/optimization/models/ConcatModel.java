/*
 * Combines several models into one by summing their outputs and laying their parameters end to end
 * in one shared array. Each method walks the children in list order and advances the offset by the
 * child's numParams(), so each child reads and writes only its own slice. For example, a
 * two-parameter LinearModel followed by a one-parameter Gaussian uses indices 0–1 and 2.
 */
package com.jalradex.optimization.models;

import java.util.ArrayList;
import java.util.List;

public class ConcatModel extends OptimizationProblemModel {

    ArrayList<OptimizationProblemModel> mModels;

    final int mNumParams;

    public ConcatModel(List<OptimizationProblemModel> models) {
        // Copies the list, so later changes to the caller's list do not alter this model.
        mModels = new ArrayList<>(models);
        int numParams = 0;
        for (OptimizationProblemModel m : mModels) {
            numParams += m.numParams();
        }
        // The total is computed once, so children must not change their parameter count
        // afterwards.
        mNumParams = numParams;
    }

    @Override
    public int numParams() {
        return mNumParams;
    }

    @Override
    public double value(double x, double[] params, int paramoffset) {
        double retval = 0;
        for (int i = 0; i < mModels.size(); ++i) {
            OptimizationProblemModel model = mModels.get(i);
            double value = model.value(x, params, paramoffset);
            retval += value;

            paramoffset += model.numParams();
        }

        return retval;
    }

    @Override
    public void gradient(double x, double[] params, int paramsoffset, double[] value) {
        for (int i = 0; i < mModels.size(); ++i) {
            OptimizationProblemModel model = mModels.get(i);
            model.gradient(x, params, paramsoffset, value);
            paramsoffset += model.numParams();
        }
    }

    @Override
    public void validateParams(double[] params, int paramoffset) {
        for (int i = 0; i < mModels.size(); ++i) {
            OptimizationProblemModel model = mModels.get(i);
            model.validateParams(params, paramoffset);
            paramoffset += model.numParams();
        }
    }

    @Override
    public void initializeParams(double[] params, int paramoffset) {
        for (int i = 0; i < mModels.size(); ++i) {
            OptimizationProblemModel model = mModels.get(i);
            model.initializeParams(params, paramoffset);
            paramoffset += model.numParams();
        }
    }

    @Override
    public int hashCode() {
        // The hash follows the child list, which combines each child's own hashCode.
        return mModels.hashCode();
    }
}
