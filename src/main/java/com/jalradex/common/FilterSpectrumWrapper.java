/*
 * Presents another spectrum with its data smoothed once, at construction, by an optional
 * Savitzky-Golay filter. Coefficients and live time are passed straight through to the wrapped
 * spectrum.
 */
package com.jalradex.common;

import com.jalradex.SavitzkyGolayFilter;
import com.jalradex.ngdata.Spectrum;

/**
 * Wrapper around a spectrum that serves filtered data when a filter is given
 */
public class FilterSpectrumWrapper extends Spectrum
{
    private final Spectrum mSpectrum;

    /**
     * Stays null when no filter is given, and getData then returns the wrapped spectrum's own
     * data.
     */
    private double[] mFilteredData;

    public FilterSpectrumWrapper(Spectrum spectrum, SavitzkyGolayFilter filter)
    {
        mSpectrum = spectrum;

        if(filter != null)
        {
            // The output buffer matches the input length. Because it is filled only here, later
            // changes to the wrapped data do not show up in it.
            mFilteredData = new double[spectrum.getData().length];
            filter.filter(mSpectrum.getData(), mFilteredData);
        }

    }

    @Override
    public double[] getCoefficients()
    {
        return mSpectrum.getCoefficients();
    }

    @Override
    public double getLiveTime()
    {
        return mSpectrum.getLiveTime();
    }

    @Override
    public double[] getData()
    {
        return mFilteredData == null ? mSpectrum.getData() : mFilteredData;
    }
}
