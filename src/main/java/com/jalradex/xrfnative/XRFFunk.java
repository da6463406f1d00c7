package com.jalradex.xrfnative;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point to the native xrffunk library. The static block loads it during class
 * initialization. If loading fails, the first use throws, either UnsatisfiedLinkError or an
 * ExceptionInInitializerError around UnsupportedOperationException, and every later use throws
 * NoClassDefFoundError.
 */
public final class XRFFunk {
    private static final Logger LOGGER = LoggerFactory.getLogger(XRFFunk.class);

    /**
     * These error codes are not final. They can be reassigned at runtime and can't be used as
     * switch case labels.
     */
    public static int ERROR_LOAD_CONFIG_FILE = -1;
    public static int ERROR_READ_FILE = -2;
    public static int ERROR_INIT_IMD = -3;

    public static final String GLOBAL_LINES_PREFIX = "global";

    /**
     * PB_TYPE is initialized before the static block runs, and any outside assignment first
     * triggers that block. Changing it therefore never affects which library gets loaded.
     */
    public static String PB_TYPE = "Android";

    static {
        // Runs once per class loader. Callers reach the native methods only after this has
        // succeeded.
        SystemUtil.loadNativeLibrary(PB_TYPE);
    }

    /**
     * Only sets a JVM system property for this process. The value is the decimal form of type, and
     * nothing in this class reads it back.
     */
    public static void setTubeType(int type){
        System.setProperty("JALRADEX_XRF_TUBE_TYPE", Integer.toString(type));
    }

    /**
     * initializeIMD
     * 
     * Read and store data from the energy settings JSON configuration file
     * and inverse matrix data written during analyzer calibration. <br>
     * 
     * @return 0 for success, non-zero negative number is an error.
     */
    public static native int initializeIMD();
    
    /**
     * initializeIMDforMode
     * 
     * Read and store data from the energy settings JSON configuration file
     * using a mode parameter and inverse matrix data written during analyzer 
     * calibration for the specific mode. <br>
     * @return 0 for success, non-zero negative number is an error.
     */
    public static native int initializeIMDforMode(String mode);

    /**
     * initializeIMDforModeJSONRegions
     *
     * Read and store data from the energy settings JSON configuration file
     * using a mode parameter and inverse matrix data written during analyzer
     * calibration for the specific mode. <br>
     * @return 0 for success, non-zero negative number is an error.
     */
    public static native int initializeIMDforModeJSONRegions(String mode, String regionsJson);

    /**
     * setCalSpectrum
     * 
     * Associate a spectrum for a sample with known chemistry with a
     * beam. Use during calibration.
     * 
     * @param beamId
     *            1, 2 or 3
     * @param xrfSpectrum
     *            XRFSpectrum data structure
     * @param startCh
     *            the first element of the spectrum
     * @param endCh
     *            the last element of the spectrum
     * 
     * @return 0 for success, non-zero negative number is an error.
     */
    public static native int setCalSpectrum(int beamId, XRFSpectrum xrfSpectrum, int startCh, int endCh);

    /**
     * computeInverseMatrix
     * 
     * Compute the inverse matrix. Use during calibration.
     * 
     * @param beamId
     *            1, 2 or 3
     * 
     * @return 0 for success, non-zero negative number is an error.
     */
    public static native int computeInverseMatrix(int beamId);

    /**
     * deconvolveIMD
     * 
     * Estimate composition from the spectrum for the given inverse matrix id. Optionally dump debug data  to the folder.
     *
     * @param beamId
     *            1, 2 or 3
     * @param spectrum
     *            XRFSpectrum data structure
     * @param dumpBaseName 
     *            filename to use for dumping files. 
     *            
     * @return XRFQuantResult data structure
     */
	public static native XRFQuantResult deconvolveIMD(int beamId,
			XRFSpectrum spectrum, String dumpBaseName);

    /**
     * JalraDexEnergyCalibration
     * 
     * Use a Cu foil to calibrate the energy scale of the spectrum. The
     * calibrated energy scale is stored in the spectrum data structure. <br>
     * 
     * @param spectrum
     *            XRFSpectrum data structure
     * 
     * @param energyCaliCfg
     *            EnergyCaliConfig structure: <br>
     *            float lowPeak - the lower boundary of the Cu energy <br>
     *            float highPeak - the higher boundary of the Cu energy <br>
     *            float searchGain - the boundary of search Cu K_alpha peak <br>
     *            float searchOffset - the boundary of search Cu K_beta peak <br>
     *            float widthHeight - the boundary of search Cu K_beta peak <br>
     *            double[] slopeRange - the min and max slope value allowed <br>
     *            double[] offsetRange - the min and max offset value allowed <br>
     * 
     * @return 0 for success, one of the negative ECALIBRATION_* codes for
     *         failure
     */
    public static native int JalraDexEnergyCalibration(XRFSpectrum spectrum, EnergyCaliConfig energyCaliCfg);

    /**
     * setJalradexRoot
     * 
     * Set the directory that holds the CASCADES folder tree. This directory
     * should contain the following sub-directories: <br>
     * 
     * db - unobtanium files <br>
     * data - binary data files <br>
     * libcascades - cascades libraries <br>
     * libdmp <br>
     * etc <br>
     * 
     * @param rootDir
     *            Set the directory that holds the CASCADES folder tree.
     * 
     * @return 0 for sucess, non-zero unsigned number as an error code for failure.
     * 
     */
    public static native int setJalradexRoot(String rootDir);

    /**
     * setDebugLevel
     * 
     * Set the current debug level. <br>
     * 
     * debugLevel > 0x04 will turn on printing to console. <br>
     * debugLevel > 0x08 will turn on Sherman dumping from performSherman. <br>
     * debugLevel > 0x10 will turn on HPG/Utils/ log file <br> 
     * debugLevel > 0x20 will turn on deconvolveIMD "fall back" correction calcs <br>.
     * debugLevel > 0x40 will turn on debug logging from the HPGe plugin into the common log file <br>.
     * debugLevel > 0x80 will turn on sample specific(plugin id - atomic num?)messages from the HPGe plugin <br>.
     * 
     * @param debugLevel
     *            positive integer, set to turn on console output
     * 
     * @return 0 for success.
     */
    public static native int setDebugLevel(int debugLevel);

    /**
     * dumpDebugOutput
     * 
     * Dump the spectrum, tbs, hypermet, svd, result to a file. <br>
     * 
     * @param res
     *            XRFQuantResult data structure
     * @param destFile
     *            the file to write to
     * @param strArg
     *            a mode string to name a subset of desired files to produce.
     *            Use "debug_more" output more, use "debug_1" to only write the
     *            spectrum data files
     * @param more
     *            false produces intermediate optimizer output to only produces
     *            optimizer results
     */
    public static native void dumpDebugOutput(XRFQuantResult res, String destFile, String strArg, boolean more);

    /**
     * dumpDebugOutputWithFactors
     * 
     * Dump the debug info to a file. <br>
     * 
     * @param res
     *            XRFQuantResult data structure
     * @param destFile
     *            the file to write to
     * @param strArg
     *            a mode string for a subset of files to produce. use
     *            "debug_more": output more, use "debug_1": only write
     *            spectrum data files
     * @param more
     *            false produces intermediate optimizer output to only produces
     *            optimizer results
     */
    public static native void dumpDebugOutputWithFactors(XRFQuantResult res, String destFile, String strArg, boolean more);

    /**
     * Get the rates in the baseline spectrum
     * 
     * @param rightWing
     *            beyond high edge of lines
     * @param leftWing
     *            below low edge of lines
     * @return the sum of bins (as rate) over the regions specified
     */
    public static native double getWingRegionsRates(int beamid, int num, float rightWing, float leftWing);

    /**
     * Get the rates in the compton spectrum
     * 
     * @param rightWing
     *            beyond high edge of lines
     * @param leftWing
     *            below low edge of lines
     * @return the sum of bins (as rate) over the regions specified
     */
    public static native double getComptonWingRegionsRates(int beamid, int num, float rightWing, float leftWing);

	/**
	 * returns the rate across the energy region in keV
	 */
	public static native double calcRawRate(XRFSpectrum spectrum, int lowEVOffset, int highEVOffset);


    /**add beam-specific IMD files to the file list if they are described in the metadata file
     *
     * @param metadataJSON
     *         the metadata obtained from the IMD metadata file
     * @param beamKey
     *          the beam key e.g. "inverse_matrix_file_beam1" from which to obtain the list
     *          of associated IMD files
     * @param parentDir
     *          the folder where the IMD files are located (or are expected to be located) on the filesystem
     * @param requiredFilesList
     *          the list to add the files to
     */
    private static void addBeamSpecificIMDFiles(JsonObject metadataJSON, String beamKey, File parentDir, List<File> requiredFilesList)
    {
        // A null object, a missing key or a non-array value adds nothing. Each listed name is
        // resolved relative to parentDir.
        if (metadataJSON != null && metadataJSON.has(beamKey)) {
            JsonElement beamObject = metadataJSON.get(beamKey);

            // A JSON null or a single bare string fails this test and is skipped. Only arrays
            // contribute files.
            if (beamObject instanceof JsonArray) {
                JsonArray beamObjectAsJsonArray = beamObject.getAsJsonArray();

                if (beamObjectAsJsonArray != null) {
                    for (int i = 0; i < beamObjectAsJsonArray.size(); i++) {
                        // A nested object or JSON null entry throws here and ends the whole scan.
                        // The caller's catch then keeps the files already added.
                        String imdFile = beamObjectAsJsonArray.get(i).getAsString();

                        if(imdFile != null) {
                            requiredFilesList.add(new File(parentDir, imdFile));
                        }
                    }
                }
            }
        }
    }

    /** look through any JSON imd file to find referenced IMD files needed.
     *  Note, there is no distinction in this JSON file between those needed for only specific modes;
     *  so all referenced files are returned.
     *
     * @param imdMetadataFile imd metadata .json file to be examined
     * @return list of the required imd files
     */
    public static List<File> getRequiredIMDFiles(File imdMetadataFile)
    {
        // The returned list is never null. It is empty when the file is null, missing, unreadable
        // or not a JSON object.
        List<File> requiredIMDFiles = new ArrayList<>();

        if(imdMetadataFile != null && imdMetadataFile.exists())
        {
            FileReader imdFileReader = null;
            //open the file
            try {
                imdFileReader = new FileReader(imdMetadataFile);

                JsonParser imdMetadataParser = new JsonParser();

                // An empty file or a non-object top level throws here. The exception is caught
                // below, which yields an empty list.
                JsonObject metadataJSON = imdMetadataParser.parse(imdFileReader).getAsJsonObject();

                File parentDir = imdMetadataFile.isDirectory() ? imdMetadataFile : imdMetadataFile.getParentFile();

                // The beams are scanned 1, 2, 3 in that order, so the list groups files by beam. A
                // name listed under several keys appears once per key, with no de-duplication.
                addBeamSpecificIMDFiles(metadataJSON, "inverse_matrix_file_beam1", parentDir, requiredIMDFiles);
                addBeamSpecificIMDFiles(metadataJSON, "inverse_matrix_file_beam2", parentDir, requiredIMDFiles);
                addBeamSpecificIMDFiles(metadataJSON, "inverse_matrix_file_beam3", parentDir, requiredIMDFiles);
            } catch (Exception exception) {
                //log message and return as is.
                LOGGER.warn("error reading IMD file: {}", exception.getMessage());
            }finally{
                // Closing in finally releases the reader on both the success and failure paths. A
                // failure to close is only logged and never changes the result.
                try{
                    if (imdFileReader != null) {
                        imdFileReader.close();
                    }
                } catch (Exception err) {
                    LOGGER.warn("error closing IMD file reader: {}", err.getMessage());
                }
            }
        }

        return requiredIMDFiles;
    }

    /**
     * Calibrate
     * 
     * @param configFileName
     *            file name of the JSON configuration file
     * @param resultsDir
     *            the results directory
     * 
     * @return 0 for success, a negative CALIBRATION_* error code, or a
     *         positive non-fatal warning code (CALIBRATION_CURVE_R2_OUT_OF_RANGE).
     */
    public static native int calibrate(String configFileName, String resultsDir);

    /**
     * setCalibrationStandard
     * 
     * @param cs
     *            CalibrationStandard object
     * 
     */
    public static native void setCalibrationStandard(CalibrationStandard cs);

    /**
     * performSherman
     * 
     * Return a modified XRFQuantResult structure
     * 
     * @param args
     *            array acting as a shermanList
     * 
     * @param dumpFile
     *            the file to write to
     * 
     * @param strArg
     *            a mode string for a subset of files to produce. use
     *            "debug_more": output more, use "debug_1": only write spectrum
     *            data files
     * 
     * @return a modified XRFQuantResult. Only the percents and percentStdDev
     *         fields are modified.
     */
	public static native XRFQuantResult performSherman(ShermanArgs[] args, String dumpFile, String strArg);

    
    /**
     * isThisIMDFileUsed
     * 
     * Returns (1/0) 1 if given IMD filename is used by the modes configuration (else 0 not used).
     * 
     * @param fileName
     *            the file name to search for
     * 
     * @return
     *      return 1 if passed fileName is being used by any modes defined (else return 0).
     * 
     */
    public static native int isThisIMDFileUsed(String fileName);

    /**
     * Error codes from the JalraDexEnergyCalibration JNI call
     */
    public static final int ECALIBRATION_SUCCESS = 0;
    /**
     * Energy calibration failures are all negative, with 0 for success. The same numbers are
     * reused by the CALIBRATION_* and ERROR_* codes, so a code only has meaning together with the
     * call that returned it.
     */
    public static final int ECALIBRATION_PEAKS_NOT_FOUND = -1;
    public static final int ECALIBRATION_COUNT_RATE_DEVIATION = -2;
    public static final int ECALIBRATION_FWHM_DEVIATION = -3;
    public static final int ECALIBRATION_SLOPE_DEVIATION = -4;
    public static final int ECALIBRATION_OFFSET_DEVIATION = -5;
    
    /**
     * Error codes from the calibrate JNI call
     */
    public static final int CALIBRATION_SUCCESS = 0;
    /**
     * calibrate can also return the positive warning CALIBRATION_CURVE_R2_OUT_OF_RANGE. Test for
     * failure with a value below zero rather than any non-zero value.
     */
    public static final int CALIBRATION_INVALID_ARGS = -1;
    public static final int CALIBRATION_REGIONS_TABLE_NOT_FOUND = -2;
    public static final int CALIBRATION_INVALID_ANALYZER_CONFIGURATION = -3;
    public static final int CALIBRATION_UNKNOWN_ERROR = -4;

    
    /**
     * Non-fatal warning code from the calibrate JNI call
     */
    public static final int CALIBRATION_CURVE_R2_OUT_OF_RANGE = 1;
}
