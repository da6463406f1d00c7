/*
 * Computes per-shot intensity ratios over empirical curve regions and keeps the mean and standard
 * deviation of the ratios and the means of the two sums. calculate passes summing functions to
 * mIrAnalysis to add all numerator regions into one per-shot array and all denominator regions
 * into another. It then divides the arrays shot by shot and, when performOutlierRejection is set,
 * recomputes every statistic without outliers. numShots, numerators, denominators, mIrAnalysis and
 * mLoader must be set before calculate runs.
 */
package com.jalradex.utils;

import com.jalradex.DoubleArrayAllocator;
import com.jalradex.IRAnalysis;
import com.jalradex.IntensityValue;
import com.jalradex.common.Global;
import com.jalradex.ngdata.EmpiricalCurveRegion;

import java.util.Arrays;

import org.apache.commons.lang3.Range;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.util.MathArrays;

/**
 * Simple evaluator for intensity ratio expressions
 * 
 * 
 */
public class IRValueEval
{
	public interface IntensityValueLoader
	{
		IntensityValue getIntensityValue(EmpiricalCurveRegion region);
	}

	public boolean performOutlierRejection = true;

	public int numShots;
	public Iterable<EmpiricalCurveRegion> numerators;
	public Iterable<EmpiricalCurveRegion> denominators;

	public int numOutliers;
	public final Mean mean = new Mean();
	public final StandardDeviation stdDiv = new StandardDeviation();
	public final Mean numMean = new Mean();
	public final Mean denoMean = new Mean();

	private final EbESum mSummer = new EbESum();
	private final EbESumNoNegitive mDenomSum = new EbESumNoNegitive();

	public IRAnalysis mIrAnalysis;
	public IntensityValueLoader mLoader;

	/**
	 * Synchronized because the statistics and the two summing functions are fields that every call
	 * reuses.
	 */
	public synchronized void calculate()
	{
		this.numOutliers = 0;
		this.mean.clear();
		this.stdDiv.clear();
		this.numMean.clear();
		this.denoMean.clear();

		final DoubleArrayAllocator arrayAllocator = Global.ALLOCATOR;
		// Only the first numShots entries are zeroed and used.
		double[] numSum = arrayAllocator.alloc(numShots);
		double[] denSum = arrayAllocator.alloc(numShots);
		Arrays.fill(numSum, 0, numShots, 0.0);
		Arrays.fill(denSum, 0, numShots, 0.0);

		Range<Double> range;

		try
		{
			mSummer.mValues = numSum;
			for (EmpiricalCurveRegion r : numerators)
			{
				range = r.getRange();
				// A region without a range passes 0 and 0 as its limits.
				mIrAnalysis.calculate(numShots, range != null ? range.getMinimum() : 0, range != null ? range.getMaximum() : 0, mLoader.getIntensityValue(r), mSummer);
			}

			mDenomSum.mValues = denSum;
			for (EmpiricalCurveRegion r : denominators)
			{
				range = r.getRange();
				mIrAnalysis.calculate(numShots, range != null ? range.getMinimum() : 0, range != null ? range.getMaximum() : 0, mLoader.getIntensityValue(r), mDenomSum);
			}

			for (int i = 0; i < numShots; i++)
			{
				// A zero denominator gives an infinite ratio, or NaN when the numerator is zero
				// too; such shots are left out of every statistic.
				final double ir = numSum[i] / denSum[i];
				if (!Double.isNaN(ir) && !Double.isInfinite(ir))
				{
					mean.increment(ir);
					stdDiv.increment(ir);
					numMean.increment(numSum[i]);
					denoMean.increment(denSum[i]);
				}
			}

			if (performOutlierRejection)
				doOutlierRejection(numSum, denSum);
		}
		finally
		{
			// The arrays go back to the allocator even when a calculation throws.
			arrayAllocator.free(numSum);
			arrayAllocator.free(denSum);
		}
	}

	/**
	 * Keeps shots whose ratio lies within three standard deviations of the first-pass mean: with
	 * mean 1.0 and sigma 0.1, ratios outside 0.7 to 1.3 count as outliers. The negated test also
	 * counts every shot when sigma is NaN, which Commons Math's standard deviation returns when it
	 * has no values.
	 */
	private void doOutlierRejection(double[] numSum, double[] denSum)
	{
		this.numOutliers = 0;
		double mean = this.mean.getResult();
		double sigma = this.stdDiv.getResult();
		this.mean.clear();
		this.stdDiv.clear();
		this.numMean.clear();
		this.denoMean.clear();
		for (int i = 0; i < numShots; i++)
		{
			final double ir = numSum[i] / denSum[i];
			if (Double.isNaN(ir) || Double.isInfinite(ir) || !(Math.abs(ir - mean) <= 3 * sigma))
			{
				this.numOutliers++;
			}
			else
			{
				this.mean.increment(ir);
				this.stdDiv.increment(ir);
				this.numMean.increment(numSum[i]);
				this.denoMean.increment(denSum[i]);
			}
		}

	}

	/**
	 * Adds each value of the slice into mValues at its offset from startIdx, so values[startIdx]
	 * lands in mValues[0]; the return value is always 0.
	 */
	private static class EbESum implements MathArrays.Function
	{
		public double[] mValues;

		@Override
		public double evaluate(double[] values)
		{
			return evaluate(values, 0, values.length);
		}

		@Override
		public double evaluate(double[] values, int startIdx, int length)
		{
			for (int i = 0; i < length; i++)
			{
				mValues[i] += values[startIdx + i];
			}
			return 0;
		}
	};

	/**
	 * Works like EbESum but skips zero and negative values; calculate uses it for the denominator
	 * sums.
	 */
	private static class EbESumNoNegitive implements MathArrays.Function
	{
		public double[] mValues;

		@Override
		public double evaluate(double[] values)
		{
			return evaluate(values, 0, values.length);
		}

		@Override
		public double evaluate(double[] values, int startIdx, int length)
		{
			for (int i = 0; i < length; i++)
			{
				if (values[startIdx + i] > 0)
					mValues[i] += values[startIdx + i];
			}
			return 0;
		}
	};
}
