/*
 * Carries the outcome of an XRF acquisition: a finish code and message, the measured spectra,
 * element chemistry, grade matches and a pass/fail result, plus nested types for each part and for
 * an energy-calibration result. All fields are public and set directly. The toString methods build
 * text for logging and use Arrays.toString, so a null array prints as "null".
 */
package com.jalradex.http.xrf;

import com.jalradex.PassFailResult;

import java.util.Arrays;

public class XRFAcquireResponse {
    public int finishCode;
    public String finishMsg;
    public String mTestPictureName;
    public Spectrum[] spectra;
    public ChemResult chemResult;
    public GradeMatchResult gradeMatchResults;
    public String base;
    public String modelName;
    public PassFailResult passFailResult;
    public double nSigma;
    /**
     * Because these are boxed Long and Boolean, they can be null, unlike the primitive finishCode
     * and nSigma, which default to 0.
     */
    public Long testDuration;
    public Boolean isPlated;

    /**
     * Holds four separate arrays; nothing here ties their lengths together, so any code that
     * indexes them in step has to check the lengths itself.
     */
    public static final class ChemResult {
        public int[] atomicNums;
        public double[] percent;
        public double[] percentStdUncertainty;
        public int[] type;

        @Override
        public String toString() {
            return "ChemResult{" +
                    "atomicNums=" + Arrays.toString(atomicNums) +
                    ", percent=" + Arrays.toString(percent) +
                    ", percentStdUncertainty=" + Arrays.toString(percentStdUncertainty) +
                    ", type=" + Arrays.toString(type) +
                    '}';
        }
    }

    /**
     * Groups the grade entries and a number array with the name of the grade library.
     */
    public static final class GradeMatchResult {
        public GradeResult[] gradeResults;
        public double[] gradeMatchNumbers;
        public String gradeLibraryName;

        @Override
        public String toString() {
            return "GradeMatchResult{"
                    + "gradeLibraryName = " + gradeLibraryName +
                    "gradeResults=" + Arrays.toString(gradeResults) +
                    ", gradeMatchNumbers=" + Arrays.toString(gradeMatchNumbers) +
                    '}';
        }
    }

    /**
     * Describes one grade, with atomicNum, min and max held as separate arrays.
     */
    public static final class GradeResult {
        public String name;
        public String uns;
        public boolean enabled;
        public String comments;
        public int[] atomicNum;
        public double[] min;
        public double[] max;
        @Override
        public String toString() {
            return "GradeResult{" +
                    "name='" + name + '\'' +
                    ", uns='" + uns + '\'' +
                    ", enabled=" + enabled +
                    ", comments='" + comments + '\'' +
                    ", atomicNum=" + Arrays.toString(atomicNum) +
                    ", min=" + Arrays.toString(min) +
                    ", max=" + Arrays.toString(max) +
                    '}';
        }
    }

    /**
     * Describes one acquired spectrum: its timing, energy offset and slope, tube and detector
     * readings, and the bin data.
     */
    public static final class Spectrum {
        public float liveTime;
        public float realTime;
        public float liveTimeMultiplier;
        public double energyOffset;
        public double energySlope;
        public float keV;
        public float uA;
        public int filterPos;
        public float tubeTemp;
        public float detectorTemp;
        /**
         * toString leaves out the bin values, so a logged spectrum stays short however many bins
         * it has.
         */
        public double[] data;
        public int outputEvents;
        public int fastPeaks;
        public int numBins;

        @Override
        public String toString() {
            return "Spectrum{" +
                    "liveTime=" + liveTime +
                    ", realTime=" + realTime +
                    ", liveTimeMultiplier=" + liveTimeMultiplier +
                    ", energyOffset=" + energyOffset +
                    ", energySlope=" + energySlope +
                    ", keV=" + keV +
                    ", uA=" + uA +
                    ", filterPos=" + filterPos +
                    ", tubeTemp=" + tubeTemp +
                    ", detectorTemp=" + detectorTemp +
                    ", outputEvents=" + outputEvents +
                    ", fastPeaks=" + fastPeaks +
                    ", numBeams=" + numBins +
                    '}';
        }
    }

    /**
     * Result of an energy calibration, holding one spectrum rather than an array; it has no
     * toString, so logging it prints only the default object text.
     */
    public static final class ECalResult {
        public int returnCode;
        public String errorMsg;
        public String energyCalConfig;
        public Spectrum eCalSpectra;
        /**
         * As a primitive long, an unset duration reads 0 here, whereas
         * XRFAcquireResponse.testDuration is a nullable Long.
         */
        public long testDuration;
    }

    @Override
    public String toString() {
        // Nested results are appended through their own toString methods; a null chemResult or
        // gradeMatchResults prints as "null" through string concatenation.
        return "XRFAcquireResponse{" +
                "finishCode=" + finishCode +
                ", finishMsg='" + finishMsg + '\'' +
                ", mTestPictureName=" + mTestPictureName +
                ", spectra=" + Arrays.toString(spectra) +
                ", chemResult=" + chemResult +
                ", gradeMatchResults=" + gradeMatchResults +
                ", testPictureName=" + mTestPictureName +
                ", base=" + base +
                ", modelName=" + modelName +
                ", passFailResult=" + passFailResult +
                ", nSigma=" + nSigma +
                ", testDuration=" + testDuration +
                ", isPlated=" + isPlated +
                '}';
    }
}
