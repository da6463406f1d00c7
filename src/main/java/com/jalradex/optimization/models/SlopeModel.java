/*
 * Computes the proportional term slope·x with one parameter whose derivative is x. value() keeps
 * the last slope in the field, and initializeParams() seeds the fit from it, initially 0.
 */
package com.jalradex.optimization.models;

public class SlopeModel extends OptimizationProblemModel {
    public double slope = 0;

    public SlopeModel() {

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
