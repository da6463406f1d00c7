package com.jalradex.utils;

import com.jalradex.Spectrum;
import com.jalradex.XRFSpectrum;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.SpectrumMetadata;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShotDataUtils {
    private static Logger logger = LoggerFactory.getLogger(ShotDataUtils.class);

    /**
     * ss is dereferenced here, so unlike in getShotDataForAcquisition a null ss is not tolerated.
     */
    public static Collection<Spectrum> getShotDataForCurve(ModeConfiguration modeConfig, PBEmpiricalCurveCreator.StandardSample ss) {
        Collection<Spectrum> shots = new ArrayList<>();
        for(NGXAcquisition acq : ss.ngxAcquisitions) {
            shots.addAll(getShotDataForAcquisition(modeConfig, ss, acq));
        }
        return shots;
    }

    //NOTE: with a deconvolution, the deconvolved rates are added to the spectra metadata
    public static Collection<Spectrum> getShotDataForAcquisition(ModeConfiguration modeConfig, PBEmpiricalCurveCreator.StandardSample ss, NGXAcquisition acq) {
        Collection<Spectrum> shots = new ArrayList<>();
        // A null argument yields an empty collection, not an exception.
        if(modeConfig == null || ss == null || acq == null) {
            return shots;
        }

        //NOTE: no deconvolution so just return the corresponding spectra
        if(ss.inverseMatrixDeconvolution == null) {
            //just grab the first compatible spectra
            for (com.jalradex.ngdata.Spectrum spectra : acq.getSpectra()) {
                // Conversion runs before the compatibility check. At most one spectrum per
                // acquisition is returned.
                XRFSpectrum spectrum = SpectraDataToSpectrumConvertor.getXRFSpectrum(spectra);
                //Only compatible spectrum can pass here
                if (AcquisitionParamsUtil.isCompatibleForCurve(modeConfig, ss.ngxModel, ss.ngxCurve, spectra)) {
                    shots.add(spectrum);
                    break;
                }
            }
            return shots;
        }

        //NOTE: for deconvolution we have to go through once to get the xrf pix spectrum
        for (com.jalradex.ngdata.Spectrum spectra : acq.getSpectra()) {

            // Deconvolved entries are appended to the spectrum's existing metadata and written
            // back to it, so each call adds another set of entries.
            Collection<SpectrumMetadata> spectrumMetadataCollectionCurrent = spectra.getMetadata();
            if (spectrumMetadataCollectionCurrent == null) {
                spectrumMetadataCollectionCurrent = new ArrayList<>();
            }
            XRFSpectrum xrfPixSpectrum = SpectraDataToSpectrumConvertor.getXRFSpectrum(spectra) ;
            // Row x of result matches mElements[x]. Column 0 is the rate and column 1 is the
            // uncertainty.
            double[][] result = ss.inverseMatrixDeconvolution.deconvolve(xrfPixSpectrum);

            for (int x = 0; x < ss.inverseMatrixDeconvolution.mElements.length; x++) {
                int eleridx = ss.inverseMatrixDeconvolution.mElements[x];
                // Only element indices greater than zero get a metadata entry.
                if (eleridx > 0) {
                    SpectrumMetadata ssesmet = new SpectrumMetadata();
                    ssesmet.setAtomicElement(eleridx);
                    ssesmet.setDeconvolvedRate(result[x][0]);
                    ssesmet.setDeconvolvedUncertainty(result[x][1]);

                    spectrumMetadataCollectionCurrent.add(ssesmet);
                }
            }
            spectra.setMetadata(spectrumMetadataCollectionCurrent);
            //Only compatible spectrum can go through
            if (AcquisitionParamsUtil.isCompatibleForCurve(modeConfig, ss.ngxModel, ss.ngxCurve, spectra)) {
                //recreate our deconvolved xrf spectrum using the added spectra metadata
                xrfPixSpectrum = SpectraDataToSpectrumConvertor.getXRFSpectrum(spectra);
                shots.add(xrfPixSpectrum);
            }
        }

        return shots;
    }
}
