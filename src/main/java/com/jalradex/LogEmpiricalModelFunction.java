/*
 * Models y = a·ln(1 + b·x) + c, a three-parameter empirical calibration with an offset. The
 * parametric value and gradient serve a curve fitter. The single-argument and DerivativeStructure
 * forms evaluate with the stored coefficients, and getUncertainty scales an input's standard
 * uncertainty by the absolute slope at that input.
 */
package com.jalradex;

import org.apache.commons.math3.analysis.ParametricUnivariateFunction;
import org.apache.commons.math3.analysis.differentiation.DerivativeStructure;
import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.util.FastMath;

public class LogEmpiricalModelFunction implements EmpiricalModelFunction {

	double[] mCoefficients;
	/**
	 * Shared instance with default coefficients, used only through its parameter-taking methods.
	 */
	public static final ParametricUnivariateFunction PARAMETRIC = new LogEmpiricalModelFunction(
			null);

	public LogEmpiricalModelFunction(double[] coefficients) {
		if (coefficients == null) {
			mCoefficients = new double[] { 1, 1, 1 };
		} else if (coefficients.length == 2) {
			// A two-coefficient array gets an offset c of 1 appended.
			mCoefficients = new double[] { coefficients[0], coefficients[1], 1 };
		} else {
			mCoefficients = coefficients;
		}
	}

	@Override
	public double value(double x, double... parameters) {
		double a = parameters[0];
		double b = parameters[1];
		double c = parameters[2];
		// For b·x below -1 the log argument is negative and FastMath.log returns NaN.
		return a * FastMath.log(1 + b * x) + c;
	}

	@Override
	public double[] gradient(double x, double... parameters) {
		double[] retval = new double[3];
		double a = parameters[0];
		double b = parameters[1];
		retval[0] = FastMath.log((b * x) + 1);
		retval[1] = (a * x) / ((b * x) + 1);
		// The offset's partial derivative is always 1; the other two match the forced-through-zero
		// model.
		retval[2] = 1;
		return retval;
	}

	@Override
	public void setCoefficients(double[] coefficients) {
		mCoefficients = coefficients;
	}

	@Override
	public DerivativeStructure value(DerivativeStructure t) throws DimensionMismatchException {
		double a = getCoefficients()[0];
		double b = getCoefficients()[1];
		double c = getCoefficients()[2];
		return t.multiply(b).add(1).log().multiply(a).add(c);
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
		return 3;
	}

	@Override
	public double getUncertainty(double ir, double irStdUncertanty) {
		int order = 3; // could consider passing in reference as a param
		// The offset c drops out of the first derivative, so the uncertainty equals that of the
		// zero-forced model with the same a and b. For example, a = 1, b = 1, ir = 1 gives a slope
		// of 0.5.
		DerivativeStructure x = new DerivativeStructure(1, order, 0, ir);
		DerivativeStructure y = this.value(x);
		double jacobian = Math.abs(y.getPartialDerivative(1));
		return jacobian * irStdUncertanty;
	}

	@Override
	public String getFormula() {
		double a = mCoefficients[0];
		double b = mCoefficients[1];
		double c = mCoefficients[2];

		String bSign = "+";
		String cSign = "+";
		if (b < 0) {
			bSign = "-";
		}
		if (c < 0) {
			cSign = "-";
		}
		// Signs are split out for readability. For example, a = b = c = 1 formats as "y = 1.0000
		// log(1 + 1.0000 x) + 1.0000".
		return String.format("y = %.4f log(1 %s %.4f x) %s %.4f", a, bSign,
				Math.abs(b), cSign, Math.abs(c));
	}
}
