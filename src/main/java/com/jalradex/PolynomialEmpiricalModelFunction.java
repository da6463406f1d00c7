package com.jalradex;

import org.apache.commons.math3.analysis.differentiation.DerivativeStructure;
import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.exception.DimensionMismatchException;

/**
 * Polynomial model: y = c0 + c1 x + c2 x^2 + ..., coefficient i for power i. As with
 * {@link PolynomialFunction}, trailing zero coefficients are dropped, so {1, 1, 0} is the
 * straight line y = 1 + x with two coefficients.
 */
public class PolynomialEmpiricalModelFunction implements EmpiricalModelFunction {

	double[] mCoefficients;

	public PolynomialEmpiricalModelFunction(double[] coefficients) {
		mCoefficients = new PolynomialFunction(coefficients).getCoefficients();
	}

	@Override
	public double value(double x, double... parameters) {
		// Horner's scheme, highest power first.
		double retval = 0;
		for (int i = parameters.length - 1; i >= 0; i--) {
			retval = retval * x + parameters[i];
		}
		return retval;
	}

	@Override
	public double[] gradient(double x, double... parameters) {
		// The partial derivative for coefficient i is x^i.
		double[] retval = new double[parameters.length];
		double power = 1;
		for (int i = 0; i < parameters.length; i++) {
			retval[i] = power;
			power *= x;
		}
		return retval;
	}

	@Override
	public void setCoefficients(double[] coefficients) {
		mCoefficients = coefficients;
	}

	@Override
	public DerivativeStructure value(DerivativeStructure t) throws DimensionMismatchException {
		DerivativeStructure retval = t.multiply(0);
		for (int i = mCoefficients.length - 1; i >= 0; i--) {
			retval = retval.multiply(t).add(mCoefficients[i]);
		}
		return retval;
	}

	@Override
	public double value(double x) {
		return value(x, mCoefficients);
	}

	@Override
	public double[] getCoefficients() {
		return mCoefficients;
	}

	@Override
	public int getNumCoefficients() {
		return mCoefficients.length;
	}

	@Override
	public double getUncertainty(double ir, double irStdUncertanty) {
		// The curve's slope at ir scales the ir uncertainty.
		DerivativeStructure x = new DerivativeStructure(1, 1, 0, ir);
		DerivativeStructure y = this.value(x);
		double jacobian = Math.abs(y.getPartialDerivative(1));
		return jacobian * irStdUncertanty;
	}

	@Override
	public String getFormula() {
		return PolynomialFunctionUtils.getPolynomialFormula(mCoefficients);
	}
}
