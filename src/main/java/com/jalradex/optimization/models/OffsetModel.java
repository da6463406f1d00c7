/*
 * Constant term whose single parameter is the returned value, with derivative 1. The fit starts
 * from initialValue rather than the offset field, which only mirrors the last value() call.
 * validateParams() clamps the parameter into [min, max].
 */
package com.jalradex.optimization.models;

public class OffsetModel extends OptimizationProblemModel {

    public double offset;
    public double initialValue;
    /**
     * Infinite defaults leave the parameter unclamped.
     */
    public double min = Double.NEGATIVE_INFINITY;
    public double max = Double.POSITIVE_INFINITY;

    @Override
    public int numParams() {
        return 1;
    }

    @Override
    public double value(double x, double[] params, int paramoffset) {
        offset = params[paramoffset];
        return offset;
    }

    @Override
    public void gradient(double x, double[] params, int paramsoffset, double[] value) {
        value[paramsoffset] = 1.0;
    }

    @Override
    public void initializeParams(double[] params, int paramoffset) {
        params[paramoffset] = initialValue;
    }

    @Override
    public void validateParams(double[] params, int paramoffset) {
        double value = params[paramoffset];
        // The lower bound is applied first, so when min exceeds max the result equals max.
        value = Math.max(value, min);
        value = Math.min(value, max);
        params[paramoffset] = value;
    }

}
