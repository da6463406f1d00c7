package com.jalradex.optimization;

import com.jalradex.optimization.models.OptimizationProblemModel;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularMatrixException;

/**
 * Least-squares fit of a model's parameters to (x, y) points by Gauss-Newton steps. The model
 * gives the starting parameters (initializeParams), its value and gradient, and may clamp the
 * parameters after every step (validateParams). For a model linear in its parameters one full
 * step reaches the least-squares solution.
 */
public class OptimizationProblem {

    private OptimizationProblemModel mModel;
    private int mNumPoints;
    private double[] mParams;
    private double[][] mJacobian;
    private double[] mResiduals;

    public void init(OptimizationProblemModel model, int numPoints) {
        mModel = model;
        mNumPoints = numPoints;
        mParams = new double[model.numParams()];
        mJacobian = new double[numPoints][model.numParams()];
        mResiduals = new double[numPoints];
    }

    /**
     * @param maxIterations the most Gauss-Newton steps to take; fewer are taken once a step no
     *                      longer changes the parameters
     * @param stepSize      the fraction of each Gauss-Newton step applied, 1.0 for the full step
     * @param x             the first numPoints entries are used
     * @param y             the first numPoints entries are used
     * @return the fitted parameters in the model's layout, or null when there are fewer points
     *         than parameters or the points do not determine the parameters
     */
    public double[] solve(int maxIterations, double stepSize, double[] x, double[] y) {
        final int numParams = mParams.length;
        if (mNumPoints < numParams) {
            return null;
        }

        mModel.initializeParams(mParams, 0);
        for (int iteration = 0; iteration < maxIterations; iteration++) {
            for (int i = 0; i < mNumPoints; i++) {
                mResiduals[i] = y[i] - mModel.value(x[i], mParams, 0);
                mModel.gradient(x[i], mParams, 0, mJacobian[i]);
            }

            final RealVector step;
            try {
                step = new QRDecomposition(new Array2DRowRealMatrix(mJacobian, false))
                        .getSolver()
                        .solve(new ArrayRealVector(mResiduals, false));
            } catch (SingularMatrixException e) {
                return null;
            }

            boolean changed = false;
            for (int j = 0; j < numParams; j++) {
                final double newValue = mParams[j] + stepSize * step.getEntry(j);
                changed |= newValue != mParams[j];
                mParams[j] = newValue;
            }
            mModel.validateParams(mParams, 0);
            if (!changed) {
                break;
            }
        }

        // Models copy the parameters into their fields when evaluated; this leaves them holding
        // the fitted values.
        for (int i = 0; i < mNumPoints; i++) {
            mModel.value(x[i], mParams, 0);
        }

        return mParams.clone();
    }
}
