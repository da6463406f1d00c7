/*
 * Describes a polynomial or logarithmic model that commons-math can fit by parameters and
 * differentiate. It adds settable coefficients, an uncertainty for an input value and its
 * uncertainty, and a formula string.
 */
package com.jalradex;

import org.apache.commons.math3.analysis.ParametricUnivariateFunction;
import org.apache.commons.math3.analysis.differentiation.UnivariateDifferentiableFunction;

public interface EmpiricalModelFunction extends ParametricUnivariateFunction, UnivariateDifferentiableFunction {
    enum FunctionType {
        POLYNOMIAL, LOGARITHM;
    }
	
	double[] getCoefficients();
	void setCoefficients(double[] parameter);
	int getNumCoefficients();
	
	double getUncertainty(double ir, double irStdUncertanty);
    String getFormula();
}
