package com.jalradex.common.algorithms;

import com.jalradex.SavitzkyGolayFilter;
import com.jalradex.SplineInterpolator;

import org.apache.commons.math3.analysis.UnivariateFunction;

//Reuses its buffers across calls to avoid allocating filtered points each time
public class SavitzkyGolayFunction
{

    private final transient SplineInterpolator mSpline = new SplineInterpolator();
    private transient double[] mInputBuffer;

    /**
     * Every call refills the same spline and returns it, so a function returned earlier changes on
     * the next call.
     */
    public UnivariateFunction createFunction(UnivariateFunction f, double min, double max, double sampleRate, SavitzkyGolayFilter filter)
    {
        //Calc numpoints needed.
        int numSamples = (int)Math.ceil((max-min)*sampleRate);

        //Create buffers
        ensureBufferCapacity(numSamples);


        //sample the function into the input buffer
        sample(f, min, sampleRate, mInputBuffer, 0, numSamples);

        //apply filter
        filter.filterPad(mInputBuffer, 0, mSpline.y, 0 , numSamples);


        //Fill spline x values
        for(int i = 0; i < numSamples; i++)
        {
            // These x values must match those used in sample() so that each filtered y sits at its
            // own x.
            double x = min + i*(1.0/sampleRate);
            mSpline.x[i] = x;
        }
        //Calc spline function.
        mSpline.spline(numSamples);
        return mSpline;
    }

    private void ensureBufferCapacity(int numSamples)
    {
        // Buffers only grow, so they may be longer than numSamples; numSamples bounds all use.
        if(mInputBuffer == null || mInputBuffer.length < numSamples)
        {
            mInputBuffer = new double[numSamples];
        }

        mSpline.ensureSize(numSamples);
    }

    private static void sample(UnivariateFunction ivf, double min, double sampleRate, double[] buff, int offset, int size)
    {
        for(int i = 0; i < size; i++)
        {
            double x = min + i*(1.0/sampleRate);
            buff[i+offset] = ivf.value(x);
        }
    }


}
