package com.jalradex;

import java.util.Arrays;

import org.apache.commons.math3.util.FastMath;

/**
 * Compute the running mean and standard deviation,
 * using a vector as the value.
 *
 */
public class VectorStats {
	
	private final double mMean[];
	private final double mM2[];
	private int mN;
	
	/**
	 * Construct a VectorStats object.
	 * 
	 * @param vectorSize the length of vectors to be added.
	 */
	public VectorStats(int vectorSize)
	{
		mMean = new double[vectorSize];
		mM2 = new double[vectorSize];
		mN = 0;
	}

	/** 
	 * Get the length of vectors (number of elements in 1 vector).
	 * @return the vector length
	 */
	public int getVectorSize()
	{
		return mMean.length;
	}
	
	/**
	 * Add a value to the running mean. 
	 */
	public void addValue(double[] vector, int offset)
	{
		
		mN += 1;
		int size = mMean.length;
		for( int i = 0; i < size; i++ )
		{
			double x = vector[offset + i];
			// This is a Welford update: delta uses the old mean and the M2 term uses the new one.
			// Adding 2 then 4 gives mean 3 and M2 = 2, so the sample deviation is √2 ≈ 1.414 and
			// the population deviation is 1.
			double delta = x - mMean[i];
			mMean[i] += delta/mN;
			mM2[i] += delta*(x - mMean[i]);
		}
	}

	/**
	 * Add a value to the running mean. 
	 */
	public void addValue(double[] vector)
	{
		if( vector.length != mMean.length )
		{
			throw new IllegalArgumentException("vector sizes must match");
		}
		addValue(vector, 0);
	}
	
	/**
	 * @return the mean
	 */
	public double[] getMean()
	{
		// Returns the internal array, which later adds and clear() update in place.
		return mMean;
	}

	/**
	 * @return the n
	 */
	public int getN()
	{
		return mN;
	}
	
	public void clear()
	{
		Arrays.fill(mMean, 0.0);
		Arrays.fill(mM2, 0.0);
		mN = 0;
	}
	
	/**
	 * Returns the sample standard deviation.
	 * 
	 * @return the sample standard deviation of the added values,
	 *  {@code Double.NaN} if fewer than two values have been added.
	 */
	public double[] getSampleStdDiv()
	{
		double[] retval = new double[this.mMean.length];
		if( mN < 2 )
		{
			Arrays.fill(retval, Double.NaN);
		}
		else
		{
			for( int i = 0; i < retval.length; i++ )
			{
				retval[i] = FastMath.sqrt(mM2[i]/(mN - 1));
			}
		}
		return retval;
	}
	
	/**
	 * Like the sample version, this returns NaN for fewer than two values. Otherwise it divides M2
	 * by N rather than N - 1.
	 */
	public double[] getPopStdDiv()
	{
		double[] retval = new double[this.mMean.length];
		if( mN < 2 )
		{
			Arrays.fill(retval, Double.NaN);
		}
		else
		{
			for( int i = 0; i < retval.length; i++ )
			{
				retval[i] = FastMath.sqrt(mM2[i]/mN);
			}
		}
		return retval;
	}
}
