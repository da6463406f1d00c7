/*
 * Converts a stored spectrum into an XRFSpectrum of count rates. Each channel's counts are divided
 * by the live time, and the coefficients become a polynomial that maps channel to energy. Each
 * metadata entry adds its element's deconvolved rate and uncertainty under keys from
 * JalradexDeconvolutionRegionCalc.
 */
package com.jalradex.utils;

import com.devsmart.ubjson.UBObject;
import com.devsmart.ubjson.UBValueFactory;
import com.jalradex.AtomicElement;
import com.jalradex.JalradexDeconvolutionRegionCalc;
import com.jalradex.XRFSpectrum;
import com.jalradex.ngdata.Spectrum;
import com.jalradex.ngdata.SpectrumMetadata;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;

public class SpectraDataToSpectrumConvertor {

    public static XRFSpectrum getXRFSpectrum(Spectrum spectraData) {
        XRFSpectrum retval = new XRFSpectrum();
        double liveTime = spectraData.getLiveTime();

        PolynomialFunction xmapping = new PolynomialFunction(spectraData.getCoefficients());
        double[] srcData = spectraData.getData();

        // The counts are copied, so the source data is not scaled in place. For example, 500
        // counts over a live time of 2.0 become a rate of 250, and a live time of zero gives
        // infinite or NaN rates.
        double[] pixelData = Arrays.copyOf(srcData, srcData.length);

        for(int i = 0; i < pixelData.length; i++) {
            pixelData[i] /= liveTime;
        }

        UBObject ubMetaData = UBValueFactory.createObject();

        Collection<SpectrumMetadata> spectrumMetadataCollection = spectraData.getMetadata();
        if(spectrumMetadataCollection != null) {
            for(SpectrumMetadata spectrumMetadata : spectrumMetadataCollection) {
                AtomicElement element = AtomicElement.getElementByAtomicNum(spectrumMetadata.getAtomicElement());

                ubMetaData.put(JalradexDeconvolutionRegionCalc.createMetadataKey(element), UBValueFactory.createFloat64(spectrumMetadata.getDeconvolvedRate()));
                ubMetaData.put(JalradexDeconvolutionRegionCalc.createUncertMetadataKey(element), UBValueFactory.createFloat64(spectrumMetadata.getDeconvolvedUncertainty()));
            }
        }

        retval.setData(pixelData, 0, pixelData.length, xmapping, ubMetaData);

        return retval;
    }
}
