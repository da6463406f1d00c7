/*
 * Keeps a running sum of squares and a count; removing a value subtracts its square, so removals
 * must match earlier additions.
 */
package com.jalradex.math;

//class for calculating sum sqr on the fly
public class StorelessSumSqr implements StorelessStat
{
    private double mSumSqr;
    private int mN;

    @Override public void addValue( double x )
    {
        // Example: adding 3 then 4 gives 9+16 = 25.
        mSumSqr += x * x;
        mN++;
    }

    @Override public void removeValue( double x )
    {
        mSumSqr -= x * x;
        mN--;
    }

    @Override public double getValue()
    {
        return mSumSqr;
    }

    @Override public int getN()
    {
        return mN;
    }
}
