/*
 * Pre-processing step that runs a matrix deconvolution on a spectrum and writes each element's net
 * intensity and one-sigma uncertainty into the spectrum's metadata. The keys come from
 * JalradexDeconvolutionRegionCalc. The same spectrum object is returned, now carrying the new
 * metadata. hashCode and equals delegate to the wrapped deconvolution.
 */
package com.jalradex;

import com.devsmart.ubjson.UBValue;
import com.devsmart.ubjson.UBValueFactory;

public class InverseMatrixDeconvolvePreprocessStep implements XRFEmpiricalAnalysis.PreProcessStep {

    private InverseMatrixDeconvolution mMatrixDeconvolution;
    public InverseMatrixDeconvolvePreprocessStep(InverseMatrixDeconvolution matrixDeconvolution) {
        mMatrixDeconvolution = matrixDeconvolution;
    }

    @Override
    public PixelSpectrum processSpectrum(XRFEmpiricalAnalysis analysis, PixelSpectrum spectrum) {

        double[][] result = mMatrixDeconvolution.deconvolve(spectrum);

        // Row i of result belongs to mElements[i]; entries that are not positive, such as the -1
        // blank key, write no metadata.
        for (int i = 0; i < mMatrixDeconvolution.mElements.length; i++) {
            int atomicNum = mMatrixDeconvolution.mElements[i];
            if(atomicNum > 0) {
                AtomicElement element = AtomicElement.getElementByAtomicNum(atomicNum);

                UBValue intensity = UBValueFactory.createFloat64(result[i][0]);
                UBValue stdUncert = UBValueFactory.createFloat64(result[i][1]);
                spectrum.getMetadata().put(JalradexDeconvolutionRegionCalc.createMetadataKey(element), intensity);
                spectrum.getMetadata().put(JalradexDeconvolutionRegionCalc.createUncertMetadataKey(element), stdUncert);
            }
        }
        return spectrum;
    }

    @Override
    public int hashCode() {
        return mMatrixDeconvolution.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if(o == null) {
            return false;
        }

        if(o instanceof InverseMatrixDeconvolvePreprocessStep) {
            return mMatrixDeconvolution.equals(((InverseMatrixDeconvolvePreprocessStep)o).mMatrixDeconvolution);
        }else {
            // Also compares equal to a bare deconvolution object when that object equals the
            // wrapped one.
            return mMatrixDeconvolution.equals(o);
        }
    }
}
