/*
 * Fits an EmpiricalModelFunction to (x, y) points with the Apache Commons Math Levenberg–Marquardt
 * CurveFitter. The fit starts from the function's current coefficients and writes the fitted ones
 * back into the same function object. Each fit also records R² and a valid x range: the span of
 * the inputs, plus zero when the fit is forced through zero, widened on each side by mRangeFactor
 * times its width. Callers must set mModelFunction and mForceThoughZero before createCurve; the
 * static factories build log or polynomial functions with starting coefficients.
 */
package com.jalradex.utils;

import com.jalradex.EmpiricalModelFunction;
import com.jalradex.LogEmpiricalForceThroughZeroModelFunction;
import com.jalradex.LogEmpiricalModelFunction;
import com.jalradex.PolynomialEmpericalForceThroughZeroModelFunction;
import com.jalradex.PolynomialEmpiricalModelFunction;

import java.util.Arrays;

import org.apache.commons.lang.math.DoubleRange;
import org.apache.commons.math3.analysis.ParametricUnivariateFunction;
import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.fitting.CurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.optim.nonlinear.vector.jacobian.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmpiricalCurveCreator {
	static Logger logger=LoggerFactory.getLogger(EmpiricalCurveCreator.class);
	public final IRValueEval.IntensityValueLoader mIntensityValueLoader;
	/**
	 * Share of the x span added to each end of mIrRange; 0.1 turns a span of 2..4 into 1.8..4.2.
	 */
	public double mRangeFactor=0.1;
	public int mDegree;
	public boolean mForceThoughZero;
	public EmpiricalModelFunction mModelFunction;	
	/**
	 * Result of the last createCurve; stays 0.0 until a fit succeeds.
	 */
	protected transient double mR2;

	/**
	 * Null until createCurve completes.
	 */
	protected transient DoubleRange mIrRange;

	public static final int COLUMN_MEANIR=0;
	public static final int COLUMN_CONCENTRATION=1;
	public static final int COLUMN_STDDIV=2;
	public static final int COLUMN_STDERR=3;

	protected EmpiricalCurveCreator(
			IRValueEval.IntensityValueLoader intensityValueLoader) {
		super();
		mIntensityValueLoader = intensityValueLoader;
	}

	public double getRSquared()
	{
		return mR2;
	}

	public EmpiricalModelFunction createCurve(double[] weights, double[] x, double[] y)
	{
		// The weights array is not length-checked; a shorter one throws
		// ArrayIndexOutOfBoundsException in the loop below.
		if(x.length != y.length )
			throw new IllegalArgumentException("x and y arrays must have equal length");

		int numPoints = x.length;
		// Forcing through zero counts the origin as one extra point for the minimum check, though
		// no (0, 0) observation is added to the fitter.
		if(mForceThoughZero)
			numPoints += 1;
		
		if(numPoints < mModelFunction.getNumCoefficients())
		{
			throw new IllegalArgumentException(String.format("Need at least %d points for model function. Current: %d", mModelFunction.getNumCoefficients(), numPoints));
		}

		final CurveFitter<ParametricUnivariateFunction> fitter = new CurveFitter<ParametricUnivariateFunction>(new LevenbergMarquardtOptimizer());

		for(int i=0; i< x.length; i++)
			fitter.addObservedPoint(weights[i], x[i], y[i]);  
		// The function's current coefficients are the initial guess, so repeated calls start from
		// the previous fit.
		double[] coeff = fitter.fit(mModelFunction , mModelFunction.getCoefficients());
		mModelFunction.setCoefficients(coeff);
		mR2 = computeRSquared(mModelFunction, fitter);
		SummaryStatistics irRange = new SummaryStatistics();
		for(int i=0; i< x.length; i++)
		{
			double ir = x[i];
			irRange.addValue(ir);
		}
		if(mForceThoughZero)
			irRange.addValue(0);
		
		// One point without forced zero gives an unbounded range. Example: forced zero with x =
		// {3} gives min 0 and max 3, extra 0.3, so the range is [-0.3, 3.3].
		if(x.length <= 1 && !mForceThoughZero)
			mIrRange = new DoubleRange(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
		else
		{
			double range = irRange.getMax() - irRange.getMin();
			double extraRange = mRangeFactor * range;
			mIrRange = new DoubleRange(irRange.getMin() - extraRange, irRange.getMax() + extraRange);
		}
		return mModelFunction;
	}
    public EmpiricalModelFunction createCurve(double[] x, double[] y)
    {
        double[] weights = new double[x.length];
        Arrays.fill(weights, 1.0);
        return createCurve(weights, x, y);
    }


	public DoubleRange getIRRange()
	{
		return mIrRange;
	}

	/**
	 * The forced-zero log function starts with two coefficients {-1, 0}; the free one starts with
	 * three {-1, 0, 1}.
	 */
	public static EmpiricalModelFunction createLogModelFunction(boolean forceZero)
	{
		EmpiricalModelFunction retval = null;

		if(forceZero)
			retval = new LogEmpiricalForceThroughZeroModelFunction(new double[]{ -1.0, 0.0});
		else
			retval = new LogEmpiricalModelFunction(new double[]{ -1.0, 0.0, 1.0});

		return retval;
	}
	
	/**
	 * The free polynomial gets degree + 2 coefficients. The loop stops before the last index, so
	 * every entry but the last is 1.0 and the last stays 0 from array initialisation; degree 2
	 * gives {1, 1, 1, 0}.
	 */
	public static EmpiricalModelFunction createPolynomialModelFunction(int degree, boolean forceZero)
	{
		EmpiricalModelFunction retval = null;

		
		if(forceZero)
		{
			retval = new PolynomialEmpericalForceThroughZeroModelFunction(degree + 1);
		}
		else
		{
			int newDeg = degree + 2;
			double[] coefficient = new double[newDeg];
			for(int i=0; i<newDeg-1; i++)
			{
				if(i != newDeg-1)
					coefficient[i] = 1.0;
				else 
					coefficient[i] = 0;
			}
			retval = new PolynomialEmpiricalModelFunction(coefficient);
		}

		return retval;
	}
	

	// coefficient of determination (R^2)
	public static double computeRSquared(UnivariateFunction f, CurveFitter<?> fitter)
	{
		SummaryStatistics residuals = new SummaryStatistics();
		SummaryStatistics total = new SummaryStatistics();
		for(WeightedObservedPoint point : fitter.getObservations())
		{
			double predicted = f.value(point.getX());
			residuals.addValue(point.getY() - predicted);
			total.addValue(point.getY());
		}
		double ss_r = residuals.getSumsq();

		double y_bar = total.getMean();
		residuals.clear();
		for(WeightedObservedPoint point : fitter.getObservations())
		{
			residuals.addValue(point.getY() - y_bar);
		}
		double ss_tot = residuals.getSumsq();
		// When all y values are equal, the result is 1 regardless of the fit, which avoids
		// dividing by zero.
		if(ss_tot == 0)
		{
			//this means all of the points are the same
			return 1d; 
		}
		return 1d - (ss_r / ss_tot);
	}
}
