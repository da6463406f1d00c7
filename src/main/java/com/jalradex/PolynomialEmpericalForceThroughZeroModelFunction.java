package com.jalradex;

import org.apache.commons.math3.analysis.differentiation.DerivativeStructure;
import org.apache.commons.math3.exception.DimensionMismatchException;

/**
 * Polynomial model forced through zero: y = c1 x + c2 x^2 + ... Coefficient i still belongs to
 * power i, and c0 stays 0: its gradient is 0, so fitting never moves it from its start value.
 */
public class PolynomialEmpericalForceThroughZeroModelFunction implements EmpiricalModelFunction {

	double[] mCoefficients;

	/**
	 * @param numCoefficients degree + 1; starts at c0 = 0 and every other coefficient 1.
	 */
	public PolynomialEmpericalForceThroughZeroModelFunction(int numCoefficients) {
		mCoefficients = new double[numCoefficients];
		for (int i = 1; i < numCoefficients; i++) {
			mCoefficients[i] = 1;
		}
	}

	@Override
	public double value(double x, double... parameters) {
		double retval = 0;
		for (int i = parameters.length - 1; i >= 1; i--) {
			retval = (retval + parameters[i]) * x;
		}
		return retval;
	}

	@Override
	public double[] gradient(double x, double... parameters) {
		double[] retval = new double[parameters.length];
		double power = x;
		for (int i = 1; i < parameters.length; i++) {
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
		for (int i = mCoefficients.length - 1; i >= 1; i--) {
			retval = retval.add(mCoefficients[i]).multiply(t);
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
