/*
 * Pairs a name with a spectrum of any type; both fields are public and mutable.
 */
package com.jalradex.common;

public class SpectrumWrapper
{
    public String mName;
    public Object mSpectrum;

    public SpectrumWrapper(String name, Object spectrum)
    {
        mName = name;
        mSpectrum = spectrum;
    }

}
