/*
 * Computes a Compton baseline-subtracted rate with its propagated uncertainty, and reads from a
 * JSON method file which beam and element pairs use that subtraction. getCBSRate scales the
 * reference rates in a ComptonBaseLineSubtractionLERates by the ratio of measured to reference
 * wing rates and subtracts the scaled value from the measured region rate. getElementsForCBS
 * returns the matching keys with their two wing values.
 */
package com.jalradex.datastructures;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalradex.AtomicElement;
import com.jalradex.StringUtils;

import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComptonBaseLineSubtractionLERatesUtils {
    private static Logger LOGGER = LoggerFactory.getLogger(ComptonBaseLineSubtractionLERatesUtils.class);
    //'CBS' parsing
    private static final String BEAMS_KEY = "beams";
    private static final String DECONVOLUTION_KEY = "deconvolutionType";
    private static final String CBS_KEY = "comptonBaseLineSubtraction";
    /**
     * Result pair; when no reference rates are given, both fields stay at their default of 0.
     */
    public static class CBSResult {
        public double rate;
        public double uncertainty;
    }

    //CBS
    public static CBSResult getCBSRate(ComptonBaseLineSubtractionLERates comptonBaseLineSubtractionLERates, double spectrumWingRegionsRate, double spectrumRegionRate, double spectrumLivetime) {
        CBSResult result = new CBSResult();

        if (comptonBaseLineSubtractionLERates == null) {
            //bail
            return result;
        }

        double comptonWingsRegionRate = comptonBaseLineSubtractionLERates.getWingsRegion();
        double comptonRegionRate = comptonBaseLineSubtractionLERates.getElementRegion();
        double comptonLivetime = comptonBaseLineSubtractionLERates.getLELivetime();

        // The factor matches the reference wings to the measured wings, and a zero reference wing
        // rate falls back to 1. Example: measured wings 200 and reference wings 100 give a factor
        // of 2, so a region rate of 500 minus 2 times 150 yields 200.
        double normalizeFactor = comptonWingsRegionRate != 0 ? (spectrumWingRegionsRate / comptonWingsRegionRate) : 1;
        result.rate = spectrumRegionRate - normalizeFactor * comptonRegionRate;

        //calculate uncertainty
        double spectrumWingRegionsRateUncertSq = spectrumLivetime != 0 ? (spectrumWingRegionsRate/ spectrumLivetime) : 0;
        // Each variance is a rate divided by its livetime, as for Poisson counts; a zero livetime
        // gives a variance of 0 instead of a division by zero.
        double comptonWingsRegionRateUncertSq = comptonLivetime != 0 ? (comptonWingsRegionRate / comptonLivetime) : 0;
        double comptonRegionRateUncertSq = comptonLivetime!= 0? (comptonRegionRate / comptonLivetime) : 0;
        double spectrumRegionRateUncertSq = spectrumLivetime != 0 ? (spectrumRegionRate/ spectrumLivetime) : 0;

        // f1, f2 and f3 carry the variances of the measured wing rate, the reference region rate
        // and the reference wing rate through sW*cR/cW. Each term is 0 when the reference wing
        // rate is 0, in line with the factor fallback.
        double f1 = comptonWingsRegionRate != 0 ? (comptonRegionRate * comptonRegionRate * spectrumWingRegionsRateUncertSq / comptonWingsRegionRate / comptonWingsRegionRate) : 0;
        double f2 = comptonWingsRegionRate != 0 ? (spectrumWingRegionsRate * spectrumWingRegionsRate * comptonRegionRateUncertSq / comptonWingsRegionRate / comptonWingsRegionRate) : 0;
        double f3 = comptonWingsRegionRate != 0 ? (comptonWingsRegionRateUncertSq * spectrumWingRegionsRate * spectrumWingRegionsRate * comptonRegionRate * comptonRegionRate / comptonWingsRegionRate / comptonWingsRegionRate  / comptonWingsRegionRate / comptonWingsRegionRate ) : 0;
        double comptonCorrectionUncert = Math.sqrt(f1 + f2 + f3);
        // The measured region variance and the correction variance are added in quadrature, and
        // the result is narrowed to float precision before it is stored.
        result.uncertainty = (float) Math.sqrt(spectrumRegionRateUncertSq + comptonCorrectionUncert * comptonCorrectionUncert);

        return result;
    }

    /**
     * Expects a top-level beams array whose objects hold a deconvolutionType array of rows laid
     * out as symbol, choice, right wing, left wing.
     */
    public static Map<Pair<Integer, Integer>, Pair<Float, Float>> getElementsForCBS(String file) {
        Map<Pair<Integer, Integer>, Pair<Float, Float>> cbsElements = new HashMap<>();
        if (StringUtils.isEmptyString(file)) {
            return cbsElements;
        }

        FileReader fileReader = null;
        try {
            Gson gson = new Gson();
            fileReader = new FileReader(file);
            JsonObject methodJSONObj = gson.fromJson(fileReader, JsonObject.class);
            JsonElement element;

            if ((element = methodJSONObj.get(BEAMS_KEY)) != null && element.isJsonArray()) {
                // get all beams
                JsonArray beamsArray = element.getAsJsonArray();
                int numBeams = beamsArray.size();
                for(int beamNum = 0; beamNum < numBeams; beamNum++) {
                    JsonObject beamObj = beamsArray.get(beamNum).getAsJsonObject();
                    if ((element = beamObj.get(DECONVOLUTION_KEY)) != null && element.isJsonArray()) {

                        //get all deconvolution choices for this beam
                        JsonArray deconvolutionTypeArray = element.getAsJsonArray();
                        for (int i = 0; i < deconvolutionTypeArray.size(); ++i) {
                            JsonArray deconvolutionTypeArrayElement = deconvolutionTypeArray.get(i).getAsJsonArray();
                            String deconvolutionChoice = deconvolutionTypeArrayElement.get(1).getAsString();
                            // Only rows whose choice equals the CBS key, ignoring case, are kept.
                            if (null != deconvolutionChoice && deconvolutionChoice.equalsIgnoreCase(CBS_KEY)) {

                                //this element, beam used CBS, so remember it!
                                AtomicElement atomicElement = AtomicElement.getElementBySymbol(deconvolutionTypeArrayElement.get(0).getAsString());
                                float rightWing = deconvolutionTypeArrayElement.get(2).getAsFloat();
                                float leftWing = deconvolutionTypeArrayElement.get(3).getAsFloat();

                                // Keys use a 1-based beam number, so the first array entry is beam
                                // 1; a repeated beam and element pair overwrites the earlier wing
                                // pair.
                                cbsElements.put(new Pair<>(beamNum + 1, atomicElement.atomicNumber), new Pair<>(rightWing, leftWing));
                            }
                        }
                    }

                }
            }
        } catch (Exception ex){
            // Any failure, such as a missing file or a row of the wrong shape, ends parsing, but
            // entries stored before it are still returned.
            LOGGER.info("error parsing CBS file: ", ex);
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
        return cbsElements;
    }
}
