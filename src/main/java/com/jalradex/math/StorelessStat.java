package com.jalradex.math;

//class for calculating stats on the fly
public interface StorelessStat
{
    /**
     * removeValue undoes an earlier addValue, so a stat can follow changing input.
     */
    public void addValue( double value );
    public void removeValue( double value );
    public double getValue();
    public int getN();
}
