/*
 * Defines the contract every model term follows. A term owns numParams() consecutive entries of a
 * shared parameter array starting at the given offset, computes its value at x from them, and
 * writes its partial derivatives into the same indices of a gradient array. The initialization and
 * validation hooks do nothing unless overridden.
 */
package com.jalradex.optimization.models;

public abstract class OptimizationProblemModel {

    abstract public int numParams();
    abstract public double value(double x, double[] params, int paramoffset);
    abstract public void gradient(double x, double[] params, int paramsoffset, double[] value);

    public void initializeParams(double[] params, int paramoffset) {
        //default to no-op
    }

    public void validateParams(double[] params, int paramoffset) {
        //default to no-op
    }
}
