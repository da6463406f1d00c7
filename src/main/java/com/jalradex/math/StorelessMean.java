/*
 * Keeps a running mean and count without storing the values, updating the mean incrementally on
 * each add or remove.
 */
package com.jalradex.math;

//class for calculating mean on the fly
public class StorelessMean implements StorelessStat
{
    private double mMean;
    private int mN;

    @Override public void addValue( double value )
    {
        if( mN++ == 0 )
            mMean = value;
        else
            mMean += ( value - mMean ) / mN;
    }

    @Override public void removeValue( double value )
    {
        if( --mN <= 0 )
            mMean = 0.0;
        else
            mMean -= ( value - mMean ) / mN;
    }

    @Override public double getValue()
    {
        return mMean;
    }

    @Override public int getN()
    {
        return mN;
    }
}
