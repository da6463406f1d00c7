/*
 * Computes a line through the origin, slope·x, with a single slope parameter whose partial
 * derivative is x. value() keeps the last slope in the field, and initializeParams() starts the
 * fit from it (0 by default).
 */
package com.jalradex.optimization.models;

public class LinearThroughZeroModel extends OptimizationProblemModel {
    public double slope = 0;

    public LinearThroughZeroModel() {

    }

    @Override
    public int numParams() {
        return 1;
    }

    @Override
    public double value(double x, double[] params, int paramoffset) {
        slope = params[paramoffset];
        return slope * x;
    }

    @Override
    public void gradient(double x, double[] params, int paramsoffset, double[] value) {
        value[paramsoffset] = x;
    }

    @Override
    public void initializeParams(double[] params, int paramoffset) {
        params[paramoffset] = slope;
    }
}
