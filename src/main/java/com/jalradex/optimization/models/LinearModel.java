/*
 * Computes the straight line offset + slope·x, with parameter order offset, slope. value() stores
 * the parameters it receives into the public fields, and initializeParams() writes those fields
 * back. Construction values therefore seed a fit, and later calls reflect the last evaluation.
 */
package com.jalradex.optimization.models;

public class LinearModel extends OptimizationProblemModel {
    public double slope = 0;
    public double offset = 0;

    public LinearModel() {

    }

    public LinearModel(double offset) {
        this.offset = offset;
    }

    @Override
    public int numParams() {
        return 2;
    }

    @Override
    public double value(double x, double[] params, int paramoffset) {
        offset = params[paramoffset];
        slope = params[paramoffset+1];
        return slope * x + offset;
    }

    @Override
    public void gradient(double x, double[] params, int paramsoffset, double[] value) {
        value[paramsoffset] = 1.0;
        // The partial derivatives are 1 for the offset and x for the slope.
        value[paramsoffset + 1] = x;
    }

    @Override
    public void initializeParams(double[] params, int paramoffset) {
        params[paramoffset] = offset;
        params[paramoffset+1] = slope;
    }
}
