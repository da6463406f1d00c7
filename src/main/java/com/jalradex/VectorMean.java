package com.jalradex;

import java.util.Arrays;

public class VectorMean {
	
	private final double mVector[];
	private int mN;
	
	/**
	 * Construct a VectorMean object.
	 * 
	 * @param vectorSize the length of vectors to be added.
	 */
	public VectorMean(int vectorSize)
	{
		mVector = new double[vectorSize];
		mN = 0;
	}

	/** 
	 * Get the length of vectors (number of elements in 1 vector).
	 * @return the vector length
	 */
	public int getVectorSize()
	{
		return mVector.length;
	}
	
	/**
	 * Add a value to the running mean. 
	 */
	public void addValue(double[] vector, int offset)
	{
		// Reads getVectorSize() elements starting at offset, and the caller must make sure they
		// exist.
		mN += 1;
		int size = mVector.length;
		for( int i = 0; i < size; i++ )
		{
			// Incremental mean: adding 2 then 4 gives 2, then (1·2 + 4)/2 = 3.
			mVector[i] = ((mN - 1)*mVector[i] + vector[offset + i])/mN;
		}
	
	}

	/**
	 * Add a value to the running mean. 
	 */
	public void addValue(double[] vector)
	{
		if( vector.length != mVector.length )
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
		// Returns the internal array, which later adds and clear() change in place.
		return mVector;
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
		Arrays.fill(mVector, 0.0);
		mN = 0;
	}
}
