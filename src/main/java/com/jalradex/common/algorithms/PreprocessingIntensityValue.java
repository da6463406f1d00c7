/*
 * Abstract base for intensity values that carry a sample rate and an optional Savitzky-Golay
 * filter. configure reads both from a string map. Equality and hashing depend only on the sample
 * rate and the filter.
 */
package com.jalradex.common.algorithms;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalradex.IntensityValue;
import com.jalradex.SavitzkyGolayFilter;

import java.util.Map;

public abstract class PreprocessingIntensityValue extends IntensityValue
{
    public static final String KEY_SAMPLERATE = "sampleRate";
    public static final String KEY_SGOLAYEASY = "sgolay_easy";

    protected double mSampleRate = 0.1;
    protected SavitzkyGolayFilter mFilter;
    protected transient SavitzkyGolayFunction mSGolayFunction = new SavitzkyGolayFunction();

    @Override
    public void configure(Map<String, String> params)
    {
        String valueStr;
        if ((valueStr = params.get(KEY_SAMPLERATE)) != null)
        {
            mSampleRate = Double.parseDouble(valueStr);
        }

        // The sample rate is read first, so the filter step uses the new rate: sampleRate 0.5
        // gives a step of 2.0. Without that key it uses the current value, 0.1 by default, giving
        // 10.0.
        if((valueStr = params.get(KEY_SGOLAYEASY)) != null)
        {
            Gson gson = new GsonBuilder().create();
            // The JSON must hold at least three integers, passed in order to createFilter.
            int[] sgolayParams = gson.fromJson(valueStr, int[].class);
            mFilter = SavitzkyGolayFilter.createFilter(sgolayParams[0], sgolayParams[1], sgolayParams[2], 1.0/mSampleRate);
        }

    }

    public double getSampleRate()
    {
        return mSampleRate;
    }

    public SavitzkyGolayFilter getFilter()
    {
        return mFilter;
    }

    @Override
    public int hashCode()
    {
        // The rate's bit pattern is truncated to its low 32 bits, then XORed with the filter's
        // hash when a filter exists.
        int retval = (int) Double.doubleToLongBits(mSampleRate);
        if(mFilter != null)
        {
            retval ^= mFilter.hashCode();
        }
        return retval;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean retval = false;
        if(obj != null && obj instanceof PreprocessingIntensityValue)
        {
            PreprocessingIntensityValue other = (PreprocessingIntensityValue)obj;
            retval = mSampleRate == other.mSampleRate;
            
            if(retval)
            {
                // Two values without filters are equal when their rates match.
                retval = mFilter != null ? mFilter.equals(other.mFilter) : other.mFilter == null;
            }
        }
        return retval;
    }


}
