/*
 * Moves spectra between the analysis data model, the native XRF file format and the pixel
 * spectrum. getUserSpectra reads the spectrum file named by a result attachment from the user
 * shots directory. writeUserShotSpectra does the reverse for a whole result: it names one file per
 * spectrum from the test id, one shared timestamp and the beam name, records attachments and beam
 * metadata on the result, writes all files in one call and then saves the result. getXrfSpectrum
 * and getUserSpectra copy the same fields in opposite directions, and both keep the energy
 * calibration as an offset and slope pair.
 */
package com.jalradex.utils;

import com.jalradex.AcquisitionParams;
import com.jalradex.AttachmentConstants;
import com.jalradex.MainFrame;
import com.jalradex.PixelSpectrum;
import com.jalradex.Spectrum;
import com.jalradex.StringUtils;
import com.jalradex.XRFSpectrum;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.Attachment;
import com.jalradex.ngdata.BeamMetadata;
import com.jalradex.xrfnative.XRFSpectrumUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpectraUtil {

    private static Logger logger = LoggerFactory.getLogger(SpectraUtil.class);
    private static final String GZIP_EXT = ".gz";

    public static PixelSpectrum spectrumToPixelSpectrum(Spectrum in) {
        // An XRFSpectrum is already a PixelSpectrum and is returned as the same object. Any other
        // spectrum is sampled by evaluating its intensity function at each of its pixel locations.
        if(in instanceof XRFSpectrum) {
            return (XRFSpectrum)in;
        }
        UnivariateFunction ivf = in.getIntensityFunction();

        double[] xvalues = in.getPixelLocations();
        double[] yvalues = new double[xvalues.length];
        for(int i = 0; i < yvalues.length; i++) {
            double x = xvalues[i];
            yvalues[i] = ivf.value(x);
        }

        PixelSpectrum retval = new PixelSpectrum();
        retval.setData(yvalues, 0, xvalues, 0, yvalues.length);

        return retval;
    }

    public static com.jalradex.ngdata.Spectrum getUserSpectra(Attachment attachment) {

        if (attachment == null) {
            return null;
        }

        // Attachment filenames are relative to the user shots directory, which is where
        // writeUserShotSpectra puts its files.
        File file = new File(MainFrame.getFullPathToUserShotsDirectory(), attachment.getFilename());

        try {
            com.jalradex.xrfnative.XRFSpectrum spectra = XRFSpectrumUtils.readSpectra(file);

            if (spectra == null) {
                return null;
            }

            com.jalradex.ngdata.Spectrum newSpectra = new com.jalradex.ngdata.Spectrum();

            newSpectra.setData(spectra.mMCAData);
            newSpectra.setLiveTime(spectra.mLiveTime);
            newSpectra.setRealTime(spectra.mRealTime);
            newSpectra.setLiveTimeMultiplier(spectra.mLiveTimeMultiplier);
            newSpectra.setFastPeak(spectra.mFastPeaks);
            newSpectra.setOutputEvents(spectra.mOutputEvents);
            newSpectra.setNumBins(spectra.mNumBins);
            newSpectra.setVoltage(spectra.mVoltage);
            newSpectra.setCurrent(spectra.mCurrent);
            newSpectra.setFilterPosition(spectra.mFilterPosition);
            // The two calibration values become coefficients in the order offset then slope;
            // getXrfSpectrum reads them back only when exactly two are present.
            newSpectra.setCoefficients(new double[] {spectra.mEnergyCalOffset, spectra.mEnergyCalSlope});

            return newSpectra;

        } catch (IOException e) {
            // A read failure is logged and yields null, the same as a null attachment or a null
            // read result.
            logger.info("Error loading spectra {}", e.getMessage());
        }

        return null;
    }

    private static String getFilenameForResult(long timestamp, int testId, String beamName) {

        String date = new SimpleDateFormat("yyyy_MM_dd_HHmmssSSS", Locale.getDefault()).format(timestamp);

        // The name takes the form <test id>_<yyyy_MM_dd_HHmmssSSS>_<beam>.json.gz. Every spectrum
        // of a result shares one timestamp, so the beam name is what tells its files apart.
        String filename = String.format(Locale.getDefault(), "%s_%s_%s%s%s", StringUtils.getTestIdAsString(testId), date, beamName, ".json", GZIP_EXT);

        return filename;
    }

    private static String getBeamName(AcquisitionParams[] acqParams, com.jalradex.ngdata.Spectrum spectrum, int i) {
        List<String> beamNames = new ArrayList<>();
        for (AcquisitionParams params : acqParams) {
            beamNames.add(params.beamName);
        }

        String beamName;
        int index = AcquisitionParamsUtil.findCompatibleSpectra(acqParams, spectrum);
        // The index from findCompatibleSpectra points into acqParams, so it also indexes
        // beamNames. Without a compatible beam the spectrum's position is used instead, so the
        // third spectrum becomes "2".
        if (index == -1) {
            //no compatible beam, fall back to the spectrum index
            beamName = String.valueOf(i);
        } else {
            beamName = beamNames.get(index);
        }
        return beamName;
    }

    private static File getFileForFilename(String filename) {
        File file = new File(MainFrame.getFullPathToUserShotsDirectory(), filename);
        // Creates the user shots directory before writing if it is missing; mkdir makes only that
        // single level, and its result is not checked.
        file.getParentFile().mkdir();
        return file;
    }

    private static com.jalradex.xrfnative.XRFSpectrum getXrfSpectrum(com.jalradex.ngdata.Spectrum spectrum) {
        com.jalradex.xrfnative.XRFSpectrum newSpectrum = new com.jalradex.xrfnative.XRFSpectrum();
        newSpectrum.setMCAData(spectrum.getData());
        // The native format stores times as float, so these values are narrowed from double.
        newSpectrum.setLiveTime((float) spectrum.getLiveTime());
        newSpectrum.setRealTime((float) spectrum.getRealTime());
        newSpectrum.setLiveTimeMultiplier((float) spectrum.getLiveTimeMultiplier());
        newSpectrum.setFastPeaks(spectrum.getFastPeak());
        newSpectrum.setOutputEvents(spectrum.getOutputEvents());
        newSpectrum.setNumBins(spectrum.getNumBins());
        newSpectrum.mVoltage = spectrum.getVoltage();
        newSpectrum.mCurrent = spectrum.getCurrent();
        newSpectrum.setFilterPosition(spectrum.getFilterPosition());

        double[] coefficients = spectrum.getCoefficients();
        if (coefficients != null && coefficients.length == 2) {
            newSpectrum.setEnergyCalOffset(coefficients[0]);
            newSpectrum.setEnergyCalSlope(coefficients[1]);
        }

        return newSpectrum;
    }

    public static void writeUserShotSpectra(Collection<com.jalradex.ngdata.Spectrum> spectrums, AcquisitionParams[] acqParams, AnalysisResult analysisResult) {
        // Any null argument returns without writing files or changing the result.
        if (spectrums == null || acqParams == null || analysisResult == null) {
            return;
        }

        com.jalradex.xrfnative.XRFSpectrum[] xrfSpectrums = new com.jalradex.xrfnative.XRFSpectrum[spectrums.size()];
        List<File> spectraFiles = new ArrayList<>();
        long timestamp = System.currentTimeMillis();
        int i = 0;
        for (com.jalradex.ngdata.Spectrum spectrum : spectrums) {
            String beamName = getBeamName(acqParams, spectrum, i);
            // Spaces are replaced only in the filename and the attachment label; the beam metadata
            // keeps the original beam name.
            String beamName2 = beamName.replaceAll(" ", "_");
            String spectraFilename = getFilenameForResult(timestamp, analysisResult.getTestId(), beamName2);
            spectraFiles.add(getFileForFilename(spectraFilename));
            analysisResult.addAttachment(new Attachment(timestamp, AttachmentConstants.AttachmentType.Spectra, spectraFilename, beamName2));
            analysisResult.addBeamMetadata(new BeamMetadata(beamName, spectrum.getLiveTime(), spectrum.getRealTime(),
                spectrum.getVoltage(), spectrum.getCurrent(), spectrum.getFilterPosition()));

            // i advances once per spectrum, which keeps xrfSpectrums and spectraFiles aligned by
            // index for writeSpectra.
            xrfSpectrums[i++] = getXrfSpectrum(spectrum);
        }

        XRFSpectrumUtils.writeSpectra(xrfSpectrums, spectraFiles, true);
        // The result is saved after the files are written, carrying its new attachments and beam
        // metadata.
        SqliteDbObjLoader.getInstance().saveResult(analysisResult, false);
    }

}
