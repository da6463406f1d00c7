/*
 * Models y = a·ln(1 + b·x), which passes through the origin, as a two-parameter empirical
 * calibration. The parametric value and gradient give a curve fitter the function and its partial
 * derivatives for any trial parameters. The single-argument and DerivativeStructure methods use
 * the stored coefficients, and getUncertainty uses the latter to propagate an input's standard
 * uncertainty through the slope.
 */
package com.jalradex;

import org.apache.commons.math3.analysis.ParametricUnivariateFunction;
import org.apache.commons.math3.analysis.differentiation.DerivativeStructure;
import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.util.FastMath;

/**
 * Log model forced through zero: y = a log(1 + b x)
 */
public class LogEmpiricalForceThroughZeroModelFunction implements
		EmpiricalModelFunction {

	double[] mCoefficients;
	/**
	 * Shared instance with default coefficients, used only through its parameter-taking methods.
	 */
	public static final ParametricUnivariateFunction PARAMETRIC = new LogEmpiricalForceThroughZeroModelFunction(
			null);

	public LogEmpiricalForceThroughZeroModelFunction(double[] coefficients) {
		if (coefficients == null) {
			// With a single coefficient, b becomes 0, so ln(1) = 0 and the curve is flat at zero
			// whatever a is.
			mCoefficients = new double[] { 1, 1 };
		} else if (coefficients.length == 1) {
			mCoefficients = new double[] { coefficients[0], 0 };
		} else {
			mCoefficients = coefficients;
		}
	}

	@Override
	public double value(double x, double... parameters) {
		double a = parameters[0];
		double b = parameters[1];
		return a * FastMath.log(1 + b * x);
	}

	@Override
	public double[] gradient(double x, double... parameters) {
		double[] retval = new double[2];
		double a = parameters[0];
		double b = parameters[1];
		// Partial derivatives: ∂y/∂a = ln(1 + bx) and ∂y/∂b = a·x/(1 + bx).
		retval[0] = FastMath.log((b * x) + 1);
		retval[1] = (a * x) / ((b * x) + 1);
		return retval;
	}

	@Override
	public void setCoefficients(double[] coefficients) {
		// Stores the caller's array as is, so later changes to it change this function.
		mCoefficients = coefficients;
	}

	@Override
	public DerivativeStructure value(DerivativeStructure t) throws DimensionMismatchException {
		double[] coefficients = getCoefficients();
		double a = coefficients[0];
		double b = coefficients[1];
		return t.multiply(b).add(1).log().multiply(a);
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
		return 2;
	}

	@Override
	public double getUncertainty(double ir, double irStdUncertanty) {
		int order = 2; // could consider passing in reference as a param
		// One variable seeded at ir. The first partial is dy/dx = a·b/(1 + b·ir). Example: a = 2,
		// b = 0.5, ir = 2 gives 0.5, so σ = 0.1 becomes 0.05.
		DerivativeStructure x = new DerivativeStructure(1, order, 0, ir);
		DerivativeStructure y = this.value(x);
		double jacobian = Math.abs(y.getPartialDerivative(1));
		return jacobian * irStdUncertanty;
	}

	@Override
	public String getFormula() {
		double a = mCoefficients[0];
		double b = mCoefficients[1];
		String bSign = "+";
		if (b < 0) {
			bSign = "-";
		}
		// The sign of b is printed separately so the text reads "log(1 - 0.5000 x)" instead of "+
		// -0.5000".
		return String.format("y = %.4f log(1 %s %.4f x)", a, bSign,
				Math.abs(b));
	}
}
