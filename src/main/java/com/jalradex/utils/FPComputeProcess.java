/*
 * Reprocesses stored XCal spectra into chemistry and calibrates FP factors for the XRF modes,
 * using the native XRFFunk library. For reprocessing, processSpectrum loads each standard's
 * acquisitions and deconvolves every spectrum through an IMD inverse matrix
 * (getDeconvolvedResult). It then runs the Sherman FP step (runSherman), saves the chemistry and,
 * for some alloy bases, applies P and S/Mo corrections tied to the mo_s_correction config. For
 * calibration, performCalibration runs doFPCalibration once globally and then per base, feeding
 * CalibrationStandard records to XRFFunk before calling calibrate. initialize must succeed first:
 * it clears the shared FP config cache, checks the cfg files and sets up IMD for the mode, and
 * Turnings calibration derives its IM, FP and threshold files from the Alloy ones.
 */
package com.jalradex.utils;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.CacheJSONFile;
import com.jalradex.EmpiricalResultTable;
import com.jalradex.FPComputeProcessUtils;
import com.jalradex.FPConfigFile;
import com.jalradex.IOUtils;
import com.jalradex.MainFrame;
import com.jalradex.ThresholdTable;
import com.jalradex.ThresholdTableFile;
import com.jalradex.ZByZMatrix;
import com.jalradex.common.ChemistryProcess;
import com.jalradex.data.ComptonBaseLineSubtraction;
import com.jalradex.data.ComptonCalibration;
import com.jalradex.data.MoSCorrectionConfig;
import com.jalradex.datastructures.ComptonBaseLineSubtractionLERates;
import com.jalradex.datastructures.ComptonCalibrationFactors;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.ChemInfo;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.Spectrum;
import com.jalradex.ngdata.model.IAssay;
import com.jalradex.ngdata.model.IChemInfo;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.xrfnative.CalibrationStandard;
import com.jalradex.xrfnative.ShermanArgs;
import com.jalradex.xrfnative.XRFFunk;
import com.jalradex.xrfnative.XRFQuantResult;
import com.jalradex.xrfnative.XRFSpectrum;
import com.jalradex.xrfnative.fastfp.XRFLine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javax.swing.JOptionPane.ERROR_MESSAGE;

public class FPComputeProcess
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FPComputeProcess.class.getSimpleName());
    /**
     * These four keys name the fields of the JSON debug payload that runSherman builds; all values
     * are stored as strings under the DATA_KEY object.
     */
    private static final String STANDARD_NAME_KEY = "standard.name";
    private static final String TEST_ID_KEY = "test.id";
    private static final String CONDITION_CODE_KEY = "conditioncode";
    private static final String DATA_KEY = "data";
    /**
     * Model names skipped case-insensitively by calibration; filterModelsForReprocessState uses
     * its own exact-case check instead of this list.
     */
    private static final ImmutableList<String> BASES_TO_IGNORE = ImmutableList.<String>builder().add("global", "inversematrix").build();
    /**
     * Cache of parsed FP configs keyed by full cfg path. initialize clears it so edited files are
     * reread on every run, and loadFpConfigFile fills it lazily, storing only configs that were
     * read without error.
     */
    private static final Map<String, FPConfigFile> sCachedFpConfigFiles = new HashMap<>();

    /**
     * Full path of the Alloy mode's mo_s_correction .cfg, a JSON file read into
     * MoSCorrectionConfig by isPCorrectionEnabled and read and rewritten by calcPCorrection and
     * calcSMoCorrection.
     */
    public static String getAlloyMoSCorrectionFileName(){
        return ConfigFileUtils.getFullPathToConfigFile(
                ApplicationType.Alloy,
                "", "mo_s_correction", ".cfg");
    }

    /**
     * Collects the standard's assays, runs the native Sherman FP calculation on the deconvolved
     * beams and writes two debug dumps: the raw result, then a copy with threshold and user-factor
     * adjustments merged in. The value returned is the raw Sherman result with the assays
     * attached, so the adjustments only reach the second dump; null is returned when
     * performSherman gives null.
     */
    private static XRFQuantResult runSherman(long testId, IStandard standard, String modelName, ShermanArgs[] shermanArgs, String cfgFile)
    {
        // A cfg path containing "_b2_" sets the flag passed to both debug dumps, so beam-2 runs
        // are written through the beam-2 debug option.
        boolean needBeam2DebugFile = cfgFile.contains("_b2_");
        String mode = standard.getType().toString();
        Collection<? extends IAssay> allAssays = standard.getAssays();
        // Parallel arrays: index i holds the atomic number and weight percent of the same assay,
        // in the collection's iteration order.
        int[] assayAtomicZs = new int[allAssays.size()];
        double[] assayWt = new double[allAssays.size()];
        int cnt = 0;
        for (IAssay assay : allAssays) {
            assayAtomicZs[cnt] = assay.getAtomicNumber();
            assayWt[cnt] = assay.getPercent();
            cnt++;
        }
        // Every ShermanArgs has its assay array replaced by an empty one before the native call,
        // so any assays set earlier are not handed to performSherman.
        for (int i = 0; i < shermanArgs.length; i++) {
            float[] dummyArray = new float[0];
            shermanArgs[i].getQuantResult().setAssays(dummyArray);
        }
        XRFQuantResult chemResult = XRFFunk.performSherman(shermanArgs, modelName, cfgFile);
        if (chemResult == null) {
            return null;
        }
        // Assays are attached only after Sherman, aligned to the result's atomic numbers; elements
        // the standard does not assay get 0.
        chemResult = loadAssaysToQuantresult(chemResult, assayAtomicZs, assayWt);
        // Beam ids are 1-based and condition codes 0-based, and the code comes from the last
        // ShermanArgs in the array; e.g. a last beam id of 3 gives condition code 2. The array
        // order follows the order in which spectra were processed.
        int conditionCode = shermanArgs[shermanArgs.length - 1].getBeamId() - 1;
        // Builds {"data":{"standard.name":..., "test.id":..., "conditioncode":...}}; the same
        // string is passed to both dump calls.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(STANDARD_NAME_KEY, standard.getName());
        jsonObject.addProperty(TEST_ID_KEY, String.valueOf(testId));
        jsonObject.addProperty(CONDITION_CODE_KEY, String.valueOf(conditionCode));
        JsonObject debugInfo = new JsonObject();
        debugInfo.add(DATA_KEY, jsonObject);
        XRFFunk.dumpDebugOutput(chemResult, debugInfo.toString(), mode, needBeam2DebugFile);
        // Copies the raw Sherman percents into an element-keyed table so the chemistry adjustments
        // below can act on them without touching chemResult.
        EmpiricalResultTable reprocessedEmpiricalResult = new EmpiricalResultTable();
        for (int i = 0; i < chemResult.atomicNums.length; i++) {
            reprocessedEmpiricalResult.set(AtomicElement.getElementByAtomicNum(chemResult.atomicNums[i]), chemResult.percents[i], chemResult.percentUncertaintys[i]);
        }
        // In mining the model name is used as the base; otherwise the base is derived from the
        // composition. A null base skips both adjustments, but renormalization still runs.
        String baseType = MainFrame.isMining() ? modelName : FPComputeProcessUtils.getBaseType(reprocessedEmpiricalResult);
        LOGGER.info("Standard: {} Reprocessed using base: {}", standard.getName(), baseType);
        if (baseType != null) {
            ModeConfiguration modeCfg = ((NGXModel) standard.getModel()).getModeConfiguration();
            String thresholdFile = ModeConfigUtils.getThresholdFileName(modeCfg);
            // The same threshold file path is passed for both file arguments of each adjustment
            // call.
            ChemistryProcess.adjustChem(reprocessedEmpiricalResult, baseType, conditionCode, MainFrame.isInRohsMode(), thresholdFile, thresholdFile);
            ChemistryProcess.adjustChemWithUserFactor(reprocessedEmpiricalResult, baseType, conditionCode, thresholdFile, thresholdFile);
        }
        FPComputeProcessUtils.renormalize(reprocessedEmpiricalResult, true);
        // The adjusted table is turned back into a quant result and merged by atomic number into a
        // clone of chemResult. The second dump therefore keeps Sherman's intensity arrays but
        // shows the adjusted percents; elements found only in chemResult keep their raw percents.
        XRFQuantResult quantResultFactorsApplied = new XRFQuantResult(reprocessedEmpiricalResult.getAtomicNumColumn(), reprocessedEmpiricalResult.getPercentColumn(), reprocessedEmpiricalResult.getPercentStdUncertainty());
        XRFQuantResult quantResultFactorsAppliedIMD = cloneQuantResult(chemResult);
        copyResult(quantResultFactorsAppliedIMD, quantResultFactorsApplied);
        XRFFunk.dumpDebugOutputWithFactors(quantResultFactorsAppliedIMD, debugInfo.toString(), mode, needBeam2DebugFile);
        return chemResult;
    }

    /**
     * Copies each of nine array fields with clone(), so later in-place edits on the copy (Compton
     * normalization, assay loading, percent merging) leave the source untouched. A null field
     * stays null; only these nine arrays are copied onto the new object.
     */
    private static XRFQuantResult cloneQuantResult(XRFQuantResult resultToClone)
    {
        XRFQuantResult ret = new XRFQuantResult();
        ret.atomicNums = resultToClone.atomicNums != null ? resultToClone.atomicNums.clone() : null;
        ret.arraySizes = resultToClone.arraySizes != null ? resultToClone.arraySizes.clone() : null;
        ret.compton = resultToClone.compton != null ? resultToClone.compton.clone() : null;
        ret.deconvolveIntensities = resultToClone.deconvolveIntensities != null ? resultToClone.deconvolveIntensities.clone() : null;
        ret.deconvolveIntensityStdUncertainties = resultToClone.deconvolveIntensityStdUncertainties != null ? resultToClone.deconvolveIntensityStdUncertainties.clone() : null;
        ret.percents = resultToClone.percents != null ? resultToClone.percents.clone() : null;
        ret.percentUncertaintys = resultToClone.percentUncertaintys != null ? resultToClone.percentUncertaintys.clone() : null;
        ret.setAssays(resultToClone.getAssays() != null ? resultToClone.getAssays().clone() : null);
        ret.rayleigh = resultToClone.rayleigh != null ? resultToClone.rayleigh.clone() : null;

        return ret;
    }

    /**
     * Picks an IMD inverse matrix from the application type and beam, deconvolves the spectrum,
     * applies the CBS and TBS steps and packages the result with the matrix index and 1-based beam
     * id for Sherman. Returns null when no application branch matches or the deconvolution gives
     * no atomic numbers.
     */
    private static ShermanArgs getDeconvolvedResult(int conditionCode, XRFSpectrum spectrum, NGXModel model, FPConfigFile fpConfig, String stdName, List<ComptonBaseLineSubtractionLERates> cbsLeRates, ZByZMatrix tbsInterelementMatrix)
    {
        // Matrix 0 and beam id 0 remain only when no branch below matches; quantResultIMD then
        // stays null and the method returns null after logging.
        int inverseMatrixChoice = 0;
        int beamId = 0;
        XRFQuantResult quantResultIMD = null;
        if (MainFrame.mAppType == ApplicationType.Alloy || MainFrame.mAppType == ApplicationType.Residuals || MainFrame.mAppType == ApplicationType.Turnings || MainFrame.mAppType == ApplicationType.SulfidicCorrosion)
        {
            // Both flags are fixed to true, so niSteelMatrixExistsInt is 1: for beams after the
            // first, models whose name starts with "Al" use matrix 5 and all others use matrix 4.
            boolean useNiSteelMatrix = true;
            boolean niSteelMatrixExists = true;
            int niSteelMatrixExistsInt = niSteelMatrixExists ? 1 : 0;
            beamId = conditionCode + 1;
            if (conditionCode == 0)
            {
                //if beam1 select the correct base
                quantResultIMD = XRFFunk.deconvolveIMD(inverseMatrixChoice, spectrum, null);
                // The first pass with matrix 0 only serves to classify the alloy; a negative
                // choice keeps that matrix-0 result and goes straight to the Ti-base Cr
                // correction.
                inverseMatrixChoice = FPComputeProcessUtils.selectAppropriateInverseMatrixForAlloy(quantResultIMD);
                if (inverseMatrixChoice >= 0)
                {
                    boolean isSteel = false;
                    float NiRate = 0;
                    float NiRateUncertainty = 0;
                    // Choice 3 marks low-alloy steel: Ni is deconvolved separately with matrix 3
                    // and its rate is kept, then the main deconvolution runs with matrix 1.
                    if (inverseMatrixChoice == 3)
                    {
                        isSteel = true;
                        if (useNiSteelMatrix && niSteelMatrixExists)
                        {
                            XRFQuantResult quantResultIMD_Ni = XRFFunk.deconvolveIMD(inverseMatrixChoice, spectrum, null);
                            NiRate = quantResultIMD_Ni.getDeconvolvedRateValue(AtomicElement.Nickel.atomicNumber);
                            NiRateUncertainty = quantResultIMD_Ni.getDeconvolvedRateUncertaintyValue(AtomicElement.Nickel.atomicNumber);
                            LOGGER.info("IMD - This is a low-alloy steel. Process Ni rate with matrix {}", inverseMatrixChoice);
                        }
                        inverseMatrixChoice = 1;
                    }
                    LOGGER.info("IMD - Inverse matrix switching to index: {}", inverseMatrixChoice);
                    // The result from the chosen matrix replaces the classification pass; when it
                    // has no atomic numbers, deconvolution is repeated with matrix 0 so the beam
                    // still yields rates.
                    quantResultIMD = XRFFunk.deconvolveIMD(inverseMatrixChoice, spectrum, null);
                    if (quantResultIMD.atomicNums == null)
                    {
                        inverseMatrixChoice = 0;
                        quantResultIMD = XRFFunk.deconvolveIMD(inverseMatrixChoice, spectrum, null);
                        LOGGER.info("IMD - Switching to matrix {} failed. Using matrix 0.", inverseMatrixChoice);
                    }
                    // The matrix-3 Ni rate and uncertainty overwrite Ni in the final result, even
                    // when that result came from the matrix-0 fallback; a zero Ni rate leaves the
                    // value untouched.
                    if (isSteel && NiRate != 0)
                    {
                        quantResultIMD.setDeconvolvedIntensityValue(AtomicElement.Nickel.atomicNumber, NiRate, NiRateUncertainty);
                    }
                }
                // Applied to every beam-1 result, whichever matrix produced it.
                quantResultIMD = FPComputeProcessUtils.tiBaseCrCorrection(quantResultIMD);
            }
            else
            {
                // Example: condition code 1 on a model named "Al..." gives beam id 2 and matrix 4
                // + 1 = 5; any other model on the same beam gets matrix 3 + 1 = 4.
                inverseMatrixChoice = model.getName().startsWith("Al") ? (4 + niSteelMatrixExistsInt) : (3 + niSteelMatrixExistsInt);
                quantResultIMD = XRFFunk.deconvolveIMD(inverseMatrixChoice, spectrum, null);
            }
}
        else if (MainFrame.mAppType == ApplicationType.RohsAlloy)
        {
            // In RoHS, callers pass the RoHS beam (1 or 2) as the condition code, so rohsBeam is 0
            // or 1; the classification pass uses matrix rohsBeam * 3, i.e. 0 or 3, and the beam id
            // passed to Sherman is always 1.
            int rohsBeam = conditionCode - 1;
            beamId = 1;
            quantResultIMD = XRFFunk.deconvolveIMD(rohsBeam * 3, spectrum, null);
            inverseMatrixChoice = FPComputeProcessUtils.selectAppropriateInverseMatrixForRohsAlloy(rohsBeam, quantResultIMD);
            LOGGER.info("IMD - Inverse matrix switching to index " + inverseMatrixChoice);
            quantResultIMD = XRFFunk.deconvolveIMD(inverseMatrixChoice, spectrum, null);
        }
        else if (MainFrame.mAppType == ApplicationType.Aluminum || MainFrame.mAppType == ApplicationType.PreciousMetals || MainFrame.mAppType == ApplicationType.Geochem )
        {
            // These modes map beams straight to matrices: condition code 2, for example, uses
            // matrix 2 and beam id 3.
            beamId = conditionCode + 1;
            inverseMatrixChoice = conditionCode;
            quantResultIMD = XRFFunk.deconvolveIMD(inverseMatrixChoice, spectrum, null);
        }
        if (quantResultIMD != null && quantResultIMD.atomicNums != null)
        {
            // CBS runs first and TBS receives its output; both take the condition code, so
            // per-beam settings in fpConfig decide what each step does. Outside mining cbsLeRates
            // is null, as getCbsLeRates returns.
            quantResultIMD = FPComputeProcessUtils.performCBSDeconvolution(fpConfig, cbsLeRates, quantResultIMD, conditionCode, spectrum, true);
            quantResultIMD = FPComputeProcessUtils.performTBSDeconvolution(fpConfig, tbsInterelementMatrix, quantResultIMD, conditionCode, spectrum);
            return new ShermanArgs(inverseMatrixChoice, beamId, quantResultIMD);
        }
        else
        {
            LOGGER.warn("IMD failed, model: {}, std: {}, beam: {}, imdMatrixId: {}", model.getName(), stdName, beamId, inverseMatrixChoice);
        }
        return null;
    }

    /**
     * Widens each float to double because CalibrationStandard takes double arrays; null input
     * gives null.
     */
    private static double[] getDoubleArray(float[] floatArray)
    {
        if (floatArray == null)
        {
            return null;
        }
        double[] doubleArray = new double[floatArray.length];
        for (int i = 0; i < floatArray.length; i++)
        {
            doubleArray[i] = floatArray[i];
        }
        return doubleArray;
    }

    /**
     * Passing an empty mode file name to initializeIMDforMode resets the native IMD state.
     */
    public static void uninitialize()
    {
        LOGGER.warn("Uninitializing IMD");
        XRFFunk.initializeIMDforMode("");
    }

    /**
     * Must run before any deconvolution. It returns false after showing a dialog when a required
     * cfg file is missing, when the user declines removing duplicate lines, when IMD cannot be set
     * up for the mode, or when the debug directory cannot be created.
     */
    private static boolean initialize(ModeConfiguration modeCfg)
    {
        // Clearing the cache here makes each processing or calibration run reread the FP cfg files
        // from disk.
        sCachedFpConfigFiles.clear();
        XRFFunk.setDebugLevel(1);

        // RoHS needs both the beam-1 and beam-2 FP cfg files; the duplicate-line check below is
        // done only for the single non-RoHS file.
        if (MainFrame.isInRohsMode())
        {
            String b1FpCfgFilePath = getFpCfgFileNameForBeam(modeCfg, true, 1);
            File fpCfgFile1 = new File(b1FpCfgFilePath);
            if (!fpCfgFile1.exists()) {
                LOGGER.info("FP cfg file does not exist");
                BaseFrame.showMessageDialog(fpCfgFile1.getName() + " file does not exist", "File Not Found", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            String b2FpCfgFilePath = getFpCfgFileNameForBeam(modeCfg, true, 2);
            File fpCfgFile2 = new File(b2FpCfgFilePath);
            if (!fpCfgFile2.exists()) {
                LOGGER.info("FP cfg file does not exist");
                BaseFrame.showMessageDialog(fpCfgFile2.getName() + " file does not exist", "File Not Found", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        else
        {
            String fpCfgFilePath = getFpCfgFileNameForBeam(modeCfg, false, 1);
            File fpCfgFile = new File(fpCfgFilePath);
            if (!fpCfgFile.exists()) {
                LOGGER.info("FP cfg file does not exist");
                BaseFrame.showMessageDialog(fpCfgFile.getAbsolutePath() + " does not exist", "File Not Found", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // An element listed in more than one beam's line set counts as a duplicate; the user
            // must choose Continue for processing to go on.
            FPConfigFile fpConfig = readFpCfgFile(fpCfgFile);
            List<String> duplicates = checkAllLinesForDuplicatedElements(fpConfig);
            if(duplicates.size() > 0)
            {
                LOGGER.info("allLines sections of FP cfg contains duplicate elements per beam. Duplicate Elements: {}", duplicates);
                if(!BaseFrame.getUserConfirmation(BaseFrame.mLayeredPane, "FP cfg contains duplicate elements in allLines: " + duplicates + " will be removed if you continue",
                        new String[] { "Continue", "Return" }, "Continue"))
                {
                    return false;
                }
                else
                    {
                    // The removal acts on this freshly read instance, which is not put into
                    // sCachedFpConfigFiles here.
                    fpConfig.removeDuplicateElementsFromAllLines();
                }
            }
        }
        XRFFunk.setTubeType(MainFrame.mTubeType);
        String imConfigFileName = ModeConfigUtils.getConfigFileName(modeCfg, "IM", ".cfg");
        // Any non-zero return from the native init counts as failure.
        if (XRFFunk.initializeIMDforMode(imConfigFileName) != 0) {
            LOGGER.info("unable to initialize imd for this mode");
            BaseFrame.showMessageDialog("Failed to initialize IMD", "IMD Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        try
        {
            // The boolean result of mkdir is not checked, so an existing FPDebug directory passes;
            // only a thrown exception fails initialization.
            File fpDir = getDebugFile();
            fpDir.mkdir();
            return true;
        }
        catch (Exception e)
        {
            LOGGER.debug("Error creating directory: " + e.getMessage());
            BaseFrame.showMessageDialog("Error creating directory", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Reprocesses the XCal acquisitions of every standard of the model and saves the resulting chemistry.
     */
    public static boolean processSpectrum(NGXModel model, boolean calcSAndPCorrection)
    {
        // Mining and CarCats hand the whole job to MiningFPUtils, and this method then returns
        // true whatever happened there.
        if (MainFrame.mAppType == ApplicationType.Mining || MainFrame.mAppType == ApplicationType.CarCats)
        {
            MiningFPUtils.processSpectrum(model);
        }
        else
        {
            ModeConfiguration modeCfg = (model != null) ? model.getModeConfiguration() : null;
            Collection<? extends IStandard> standards = (model != null) ? model.getStandards() : null;
            // A null model or a model with no standards returns true without initializing
            // anything.
            if (standards == null || standards.isEmpty())
            {
                return true;
            }
            if (modeCfg == null || !initialize(modeCfg))
            {
                return false;
            }
            // One requirement per beam setting, in order, so the index of the first requirement a
            // spectrum meets becomes its condition code.
            List<AcquisitionParamsUtil.Requirement> requirements = getRequirements(model.getModeConfiguration());
            boolean isRohs = MainFrame.isInRohsMode();
            SqliteDbObjLoader dbObjLoader = SqliteDbObjLoader.getInstance();

            // The CBS rates and TBS matrix are loaded once and shared by every standard and beam
            // in this run.
            List<ComptonBaseLineSubtractionLERates> cbsLeRates = getCbsLeRates(model.getModeConfiguration());
            ZByZMatrix tbsInterelementMatrix = getTBSInterelementCorrections(model.getModeConfiguration());

            // Insertion order matters: the P and S/Mo corrections build their value lists by
            // iterating this map and later write corrected values back by the same position.
            Map<AnalysisResult, IStandard> ret = new LinkedHashMap<>();
            for (IStandard std : standards)
            {
                // A failure inside one standard is logged at debug level and the loop moves on,
                // but a failure in the Sherman step below aborts the whole method with false.
                try
                {
                    List<NGXAcquisition> acquisitions = dbObjLoader.getAcquisitionsForStandard(std.getId());
                    if (acquisitions != null && !acquisitions.isEmpty())
                    {
                        LOGGER.info("Reprocessing Standard: {}", std.getName());
                        for (NGXAcquisition acquisition : acquisitions)
                        {
                            int rohsBeam = dbObjLoader.getBeamForAcquisition(acquisition);
                            // Outside RoHS the name resolves to the single "fp" cfg whatever beam
                            // the loader reports.
                            String perBeamCfgFileName = getFpCfgFileNameForBeam(modeCfg, isRohs, rohsBeam);
                            // May be null when the file cannot be read; maxBeamCondition is then
                            // -1, findSpectraBeamIndex returns -1 for every spectrum, and Sherman
                            // runs with no beams.
                            FPConfigFile fpConfig = loadFpConfigFile(perBeamCfgFileName);
                            AnalysisResult result = dbObjLoader.getResultForAcquisition(acquisition, rohsBeam);
                            if (result != null)
                            {
                                Collection<Spectrum> spectraDataArray = acquisition.getSpectra();
                                if (spectraDataArray != null && !spectraDataArray.isEmpty())
                                {
                                    List<ShermanArgs> shermanArgsList = new ArrayList<>();
                                    // Highest condition code among beams that are not
                                    // Compton-normalized, or -1 when there are none; only the
                                    // Geochem LE basket uses it.
                                    int maxFpBeamIndex = -1;
                                    for (Spectrum spectraData : spectraDataArray)
                                    {
                                        int maxBeamCondition = fpConfig != null ? fpConfig.getNumBeams() - 1 : -1;
                                        // Example: an FP cfg with 3 beams gives a maximum of 2, so
                                        // a spectrum matching requirement 4 is treated as
                                        // condition code 2.
                                        int conditionCode = findSpectraBeamIndex(requirements, spectraData, maxBeamCondition);
                                        if (conditionCode > -1)
                                        {
                                            boolean beamUsesComptonNormalization = fpConfig.getBeamUsesComptonNormalization(conditionCode);
                                            if(!beamUsesComptonNormalization)
                                            {
                                                maxFpBeamIndex = Math.max(maxFpBeamIndex, conditionCode);
                                            }

                                            JsonObject jsonSpectraData = ReprocessingUtils.toJson(spectraData);
                                            XRFSpectrum spectrum = new Gson().fromJson(jsonSpectraData, XRFSpectrum.class);
                                            // In RoHS the acquisition's RoHS beam replaces the
                                            // condition code, which is what getDeconvolvedResult
                                            // expects in that mode.
                                            ShermanArgs shermanArgs = getDeconvolvedResult(isRohs ? rohsBeam : conditionCode, spectrum, model, fpConfig, std.getName(), cbsLeRates, tbsInterelementMatrix);

                                            if (shermanArgs != null)
                                            {
                                                // Compton normalization works on a clone of the
                                                // deconvolved result using the saved Compton
                                                // factors, and the clone replaces the result in
                                                // shermanArgs. The factors file is reread for every
                                                // such spectrum and is null outside mining.
                                                if (beamUsesComptonNormalization){
                                                    List<ComptonCalibrationFactors> comptonFactors = getComptonCalibrationFactors((model));
                                                    XRFQuantResult comptonQuantResult = cloneQuantResult(shermanArgs.getQuantResult());
                                                    comptonQuantResult = FPComputeProcessUtils.performComptonNormCalc(comptonFactors, comptonQuantResult, conditionCode);
                                                    shermanArgs.setQuantResult(comptonQuantResult);
                                                }
                                                shermanArgsList.add(shermanArgs);
                                            }
                                        }
                                    }
                                    try
                                    {
                                        // The "-Fast" suffix is dropped so fast variants share
                                        // their base's Sherman model; e.g. "Fe-Fast" becomes "Fe".
                                        String modelName = model.getName();
                                        if (modelName.endsWith("-Fast"))
                                        {
                                            modelName = modelName.replace("-Fast", "").trim();
                                        }
                                        XRFQuantResult quantResult = runSherman(result.getTestId(), std, modelName, shermanArgsList.toArray(new ShermanArgs[0]), perBeamCfgFileName);
                                        // Chemistry is saved only when Sherman returned all three
                                        // arrays, but the result is marked processed and added to
                                        // ret either way, so the corrections below also see
                                        // results with unchanged chemistry.
                                        if (quantResult != null && quantResult.atomicNums != null && quantResult.percents != null && quantResult.percentUncertaintys != null)
                                        {
                                            EmpiricalResultTable resultTable = new EmpiricalResultTable(quantResult.atomicNums, quantResult.percents, quantResult.percentUncertaintys);

                                            // The LE basket is created only for Geochem and only
                                            // when at least one non-Compton beam was processed.
                                            if(MainFrame.mAppType == ApplicationType.Geochem && maxFpBeamIndex > -1)
                                            {
                                                FPComputeProcessUtils.createLEBasket(fpConfig, resultTable, maxFpBeamIndex);
                                            }

                                            result.setChemistry(FPComputeProcessUtils.chemInfoListFromCurveResults(resultTable, true));
                                            SqliteDbObjLoader.getInstance().saveResult(result, true);
                                        }
                                        dbObjLoader.setProcessedStateForResult(result, true);
                                        ret.put(result, std);
                                    }
                                    catch (Throwable problem)
                                    {
                                        LOGGER.debug("ERROR: " + problem.getMessage() + " process aborted");
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        LOGGER.warn("no acquisitions for standard: {}", std.getName());
                    }
                }
                catch (Throwable ex)
                {
                    LOGGER.debug("error processing spectrum: " + ex.getMessage());
                }
            }

            // Light-element suppression and the P and S/Mo corrections run only for non-RoHS,
            // non-mining modes and read the beam-1 "fp" cfg.
            if (!isRohs && !MainFrame.isMining())
            {
                String fpCfgFileName = getFpCfgFileNameForBeam(modeCfg, isRohs, 1);
                FPConfigFile fpCfgFile = loadFpConfigFile(fpCfgFileName);
                // Read once from the mo_s_correction config for this base; true only when both its
                // Nb and Mo weights are non-zero.
                boolean isPCorrectionEnabled = isPCorrectionEnabled(model.getName());
                for (Map.Entry<AnalysisResult, IStandard> entry : ret.entrySet())
                {
                    AnalysisResult analysisResult = entry.getKey();
                    List<IChemInfo> chemInfoList = analysisResult != null ? analysisResult.getChemistry() : null;
                    // The table is rebuilt from the chemistry just saved; the result is written
                    // again only when suppressSomeLightElements reports a change.
                    EmpiricalResultTable empiricalResult = FPComputeProcessUtils.createEmpiricalResultTable(chemInfoList);
                    String stdName = entry.getValue().getName();
                    if (FPComputeProcessUtils.suppressSomeLightElements(fpCfgFile, empiricalResult, stdName, model.getName(), isPCorrectionEnabled))
                    {
                        analysisResult.setChemistry(FPComputeProcessUtils.chemInfoListFromCurveResults(empiricalResult, true));
                        SqliteDbObjLoader.getInstance().saveResult(analysisResult, true);
                    }
                }

                // The P correction runs before the S/Mo correction, and each one saves the results
                // itself. A missing correction file comes out of calcPCorrection as a
                // RuntimeException, which this catch also takes.
                if (   (model.getName().equalsIgnoreCase("Fe") ||
                        model.getName().equalsIgnoreCase("Stainless") ||
                        model.getName().equalsIgnoreCase("Ni"))
                        && !ret.isEmpty())
                {
                    try
                    {
                        calcPCorrection(ret, model.getName(),calcSAndPCorrection);
                    }
                    catch (IOException | RuntimeException e)
                    {
                        LOGGER.error("P Correction Calculation Failed. Check mo_s_correction.cfg");
                    }
                }

                // Only Fe and Stainless get the S/Mo correction, so Ni receives only the P
                // correction; names are compared case-insensitively here.
                if (   (model.getName().equalsIgnoreCase("Fe") ||
                        model.getName().equalsIgnoreCase("Stainless"))
                        && !ret.isEmpty())
                {
                    calcSMoCorrection(ret, model.getName(),calcSAndPCorrection);
                }
            }
        }
        return true;
    }

    /**
     * Corrects sulfur with S = max(0, S_chem + Mo_chem * k) for every result in ret, saves each
     * changed result, then writes k into the mo_s_correction config. k is fitted from the
     * standards when calcSAndPCorrection is true and read from the config otherwise; all value
     * lists stay parallel to the entry order of ret.
     */
    private static void calcSMoCorrection(Map<AnalysisResult,IStandard> ret, String base, boolean calcSAndPCorrection)
    {

        ArrayList<Float>S_chem = new ArrayList<>();
        ArrayList<Float>S_assay = new ArrayList<>();
        ArrayList<Float> Mo_chem = new ArrayList<>();

        ArrayList<Float>S_chem_trimmed = new ArrayList<>();
        ArrayList<Float>S_assay_trimmed = new ArrayList<>();
        ArrayList<Float>Mo_chem_trimmed = new ArrayList<>();

        ArrayList<Float>S_corrected_chem = new ArrayList<>();
        ArrayList<String>Std = new ArrayList<>();
        ArrayList<String>Std_trimmed = new ArrayList<>();
        float SMoFactor = 0;


        // For each result, records its S and Mo percents (0 when an element is absent) and the
        // standard's S assay, keeping the order of ret.
        for(Map.Entry<AnalysisResult,IStandard> result: ret.entrySet()) {
            List<IChemInfo> chemInfos = result.getKey().getChemistry();
            float S_chemVal = 0.0f;
            float Mo_chemVal = 0.0f;
            for (IChemInfo chemInfo : chemInfos) {
                int z = chemInfo.getAtomicNumber();
                if (z == AtomicElement.Sulfur.atomicNumber)
                    S_chemVal = (float) chemInfo.getPercent();
                else if (z == AtomicElement.Molybdenum.atomicNumber)
                    Mo_chemVal = (float) chemInfo.getPercent();
                // The scan stops early only once both values are positive; otherwise it walks the
                // whole list.
                if ((S_chemVal > 0) && (Mo_chemVal > 0))
                    break;
            }
            S_chem.add(S_chemVal);
            Mo_chem.add(Mo_chemVal);

            IStandard standard = result.getValue();
            Collection<? extends IAssay> assays = standard.getAssays();
            float assayInThisStandard = 0.0f;
            String thisstd = standard.getName();
            // A standard with no S assay contributes 0, which the trim below excludes from the
            // fit.
            for (IAssay assay : assays){
                if(assay.getAtomicNumber() == AtomicElement.Sulfur.atomicNumber) {
                    assayInThisStandard = (float)assay.getPercent();
                    break;
                }
            }
            S_assay.add(assayInThisStandard);
            Std.add(thisstd);

        }


        if (calcSAndPCorrection)
        {
            // Any NaN value aborts with a dialog before anything is saved. Points are kept for the
            // fit only when the S assay, S result and Mo result are all positive and the S assay
            // is below 0.25.
            for (int i = S_assay.size() - 1; i >= 0; i--)
            {
                if ((S_assay.get(i).isNaN()) || (S_chem.get(i).isNaN())||
                        (Mo_chem.get(i).isNaN()) || (S_assay.size()!=S_chem.size()) || (S_assay.size()!=Mo_chem.size())) {
                    LOGGER.error("S/Mo Correction Calculation Failed. S or Mo contain null or NaN value");
                    BaseFrame.showMessageDialog("S/Mo Correction Calculation Failed. S or Mo contain null or NaN value", "S/Mo Correction Error", ERROR_MESSAGE);
                    return;
                }
                if (S_assay.get(i) > 0 && S_chem.get(i) > 0 && Mo_chem.get(i) > 0 && S_assay.get(i) < 0.25) {
                    S_assay_trimmed.add(S_assay.get(i));
                    S_chem_trimmed.add(S_chem.get(i));
                    Mo_chem_trimmed.add(Mo_chem.get(i));
                    Std_trimmed.add(Std.get(i));
                }
            }

            if(S_assay_trimmed.size()==0)
                return;

            LOGGER.info("SCorr base: {}", base);
            LOGGER.info("Standard, S_assay, S_chem, Mo_chem, S assay - chem");

            // Fits y = k * x through the origin, with x = Mo_chem and y = S_assay - S_chem.
            // Example: points (2.0, 0.02) and (1.0, 0.01) give k = (0.04 + 0.01) / (4 + 1) = 0.01,
            // so a result with S 0.03 and Mo 2.0 is corrected to 0.05.
            SimpleRegression simpleRegression = new SimpleRegression(false);
            for (int i = 0; i < S_assay_trimmed.size(); i++) {
                LOGGER.info("{}, {}, {}, {}, {}", Std_trimmed.get(i), S_assay_trimmed.get(i), S_chem_trimmed.get(i), Mo_chem_trimmed.get(i), (S_assay_trimmed.get(i) - S_chem_trimmed.get(i)));
                simpleRegression.addData(Mo_chem_trimmed.get(i), S_assay_trimmed.get(i) - S_chem_trimmed.get(i));
            }

            // SimpleRegression gives a NaN slope with fewer than two points, so a single usable
            // standard stops the correction here without saving anything.
            SMoFactor = (float) simpleRegression.getSlope();
            if(Double.isNaN(SMoFactor)){
                LOGGER.error("S/Mo Correction Calculation Failed. Not enough S points detected");
                BaseFrame.showMessageDialog("S/Mo Correction Calculation Failed. Check that S was detected in multiple samples in " + base +" base. \nS/Mo correction not calculated or applied.", "S/Mo Correction Error", ERROR_MESSAGE);
                return;
            }

    }
        else
        {
            // Without recalculation k comes from the config for Fe or Stainless. A read failure,
            // or any other base, leaves k at 0, so S keeps its value (floored at 0) and is still
            // saved and written back.
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            try (FileReader reader = new FileReader(getAlloyMoSCorrectionFileName()))
            {
                MoSCorrectionConfig moSCorrectionConfig = gson.fromJson(reader, MoSCorrectionConfig.class);
                if(base.equalsIgnoreCase("Fe"))
                {
                    SMoFactor = (float) moSCorrectionConfig.moFactorSCorrectionFeBase;
                }
                else if(base.equalsIgnoreCase("Stainless"))
                {
                    SMoFactor = (float) moSCorrectionConfig.moFactorSCorrectionStainlessBase;
                }


            }
            catch (IOException e)
            {
                LOGGER.error("Failed to access alloy/alloy_mo_s_correction.cfg " + e.getMessage());
            }
        }

        // The correction is applied to every result, not only the trimmed ones; negative outcomes
        // are clamped to 0.
        for (int i = 0; i < S_assay.size(); i++) {
            float S_corrected = (S_chem.get(i) + Mo_chem.get(i) * SMoFactor > 0) ? (S_chem.get(i) + Mo_chem.get(i) * SMoFactor) : 0;
            S_corrected_chem.add(S_corrected);
        }

        // Index i walks ret in the same order the lists were built; only results with an S entry
        // are changed and saved, and the entry is cast to the concrete ChemInfo to set its
        // percent.
        int i = 0;
        for(Map.Entry<AnalysisResult,IStandard> resultEntry: ret.entrySet()) {
            AnalysisResult result = resultEntry.getKey();
            List<IChemInfo> chemInfos = result.getChemistry();
            for (IChemInfo chemInfo : chemInfos) {
                if (chemInfo.getAtomicNumber() == AtomicElement.Sulfur.atomicNumber) {
                    ((ChemInfo)chemInfo).setPercent(S_corrected_chem.get(i));
                    result.setChemistry(chemInfos);
                    SqliteDbObjLoader.getInstance().saveResult(result, true);

                    break;
                }
            }
            i++;
        }
        // The config is reread and only the current base's S/Mo factor is replaced. The whole file
        // is then rewritten from the MoSCorrectionConfig object as pretty JSON, so only fields
        // that class holds are kept.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try (FileReader reader = new FileReader(getAlloyMoSCorrectionFileName()))
        {
            MoSCorrectionConfig moSCorrectionConfig = gson.fromJson(reader, MoSCorrectionConfig.class);
            if(base.equalsIgnoreCase("Fe"))
            {
                moSCorrectionConfig.moFactorSCorrectionFeBase = SMoFactor;
            }
            else if(base.equalsIgnoreCase("Stainless"))
            {
                moSCorrectionConfig.moFactorSCorrectionStainlessBase = SMoFactor;
            }
            try (FileWriter writer = new FileWriter(getAlloyMoSCorrectionFileName()))
            {
                String updatedMoSCorrectionConfig = gson.toJson(moSCorrectionConfig);
                writer.write(updatedMoSCorrectionConfig);
            }
            catch (IOException e)
            {
                LOGGER.error("Failed to write to falloy/falloy_mo_s_correction.cfg " + e.getMessage());
            }
        }
        catch (IOException e)
        {
            BaseFrame.showMessageDialog("S/Mo Correction Calculation Failed. alloy/alloy_mo_s_correction.cfg not present", "S/Mo Correction Error", ERROR_MESSAGE);
            LOGGER.error("Failed to access alloy/alloy_mo_s_correction.cfg " + e.getMessage());
        }
    }

    /**
     * Corrects phosphorus for Nb/Mo/W interference: a weighted sum S = Nb*wNb + Mo*wMo + W*wW is
     * turned into excess P by (S - offset) / factor and subtracted from P_chem, floored at 0.
     * Weights always come from the config; factor and offset are refitted when calcSAndPCorrection
     * is true. A config that cannot be read is rethrown as RuntimeException, which processSpectrum
     * catches.
     */
    private static void calcPCorrection(Map<AnalysisResult,IStandard> ret, String base, boolean calcSAndPCorrection) throws FileNotFoundException {

        ArrayList<Float>P_chem = new ArrayList<>();
        ArrayList<Float>P_assay = new ArrayList<>();
        ArrayList<Float>NbMoWSum_chem = new ArrayList<>();

        ArrayList<Float>P_chem_trimmed = new ArrayList<>();
        ArrayList<Float>P_assay_trimmed = new ArrayList<>();
        ArrayList<Float>NbMoWSum_chem_trimmed = new ArrayList<>();
        ArrayList<Float>P_corrected_chem = new ArrayList<>();
        ArrayList<String>Std = new ArrayList<>();
        ArrayList<String>Std_trimmed = new ArrayList<>();
        float nbMoW_PFactor = 0;
        float nbMoW_POffset = 0;
        float nbWeight = 0;
        float moWeight = 0;
        float wWeight = 0;

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String fileName = getAlloyMoSCorrectionFileName();
        try (FileReader reader = new FileReader(fileName)) {
            MoSCorrectionConfig moSCorrectionConfig = gson.fromJson(reader, MoSCorrectionConfig.class);
            // A null config, or a base other than Fe, Stainless or Ni, leaves every weight at 0
            // and ends the method at the check below. Ni has no W weight, so W never adds to its
            // sum.
            if(moSCorrectionConfig != null) {
                if (base.equalsIgnoreCase("Fe")) {
                    nbWeight = (float) moSCorrectionConfig.nbWeightPCorrectionFeBase;
                    moWeight = (float) moSCorrectionConfig.moWeightPCorrectionFeBase;
                    wWeight = (float) moSCorrectionConfig.wWeightPCorrectionFeBase;
                    nbMoW_PFactor = (float) moSCorrectionConfig.nbMoWFactorPCorrectionFeBase;
                    nbMoW_POffset = (float) moSCorrectionConfig.nbMoWOffsetPCorrectionFeBase;
                } else if (base.equalsIgnoreCase("Stainless")) {
                    nbWeight = (float) moSCorrectionConfig.nbWeightPCorrectionStainlessBase;
                    moWeight = (float) moSCorrectionConfig.moWeightPCorrectionStainlessBase;
                    wWeight = (float) moSCorrectionConfig.wWeightPCorrectionStainlessBase;
                    nbMoW_PFactor = (float) moSCorrectionConfig.nbMoWFactorPCorrectionStainlessBase;
                    nbMoW_POffset = (float) moSCorrectionConfig.nbMoWOffsetPCorrectionStainlessBase;
                } else if (base.equalsIgnoreCase("Ni")) {
                    nbWeight = (float) moSCorrectionConfig.nbWeightPCorrectionNiBase;
                    moWeight = (float) moSCorrectionConfig.moWeightPCorrectionNiBase;
                    nbMoW_PFactor = (float) moSCorrectionConfig.nbMoFactorPCorrectionNiBase;
                    nbMoW_POffset = (float) moSCorrectionConfig.nbMoOffsetPCorrectionNiBase;
                }
            }
        } catch (IOException e) {
            LOGGER.error("Failed to access {}: {}", fileName, e.getMessage());
            throw new RuntimeException(e);
        }
        // The method proceeds when at least one of the Nb and Mo weights is non-zero;
        // isPCorrectionEnabled instead needs both.
        if (nbWeight == 0 && moWeight == 0) { //skip rest if no Nb or Mo factors specified
            return;
        }

            for(Map.Entry<AnalysisResult, IStandard> result: ret.entrySet()) {
                List<IChemInfo> chemInfos = result.getKey().getChemistry();
                float P_chemVal = 0.0f;
                float Mo_chemVal = 0.0f;
                float Nb_chemVal = 0.0f;
                float W_chemVal = 0.0f;
                float nbMoWSum_chemVal = 0.0f;
                for (IChemInfo chemInfo : chemInfos) {
                    int z = chemInfo.getAtomicNumber();
                    if (z == AtomicElement.Phosphorus.atomicNumber)
                        P_chemVal = (float) chemInfo.getPercent();
                    else if (z == AtomicElement.Molybdenum.atomicNumber)
                        Mo_chemVal = (float) chemInfo.getPercent();
                    else if (z == AtomicElement.Niobium.atomicNumber)
                        Nb_chemVal = (float) chemInfo.getPercent();
                    else if (z == AtomicElement.Tungsten.atomicNumber)
                        W_chemVal = (float) chemInfo.getPercent();
                    if ((P_chemVal > 0) && (Mo_chemVal > 0) && (Nb_chemVal > 0) && (W_chemVal > 0))
                        break;
                }

                // Example: Nb 0.5, Mo 2.0 and W 0 with weights 1, 1 and 0 give a sum of 2.5.
                nbMoWSum_chemVal = Nb_chemVal * nbWeight + Mo_chemVal * moWeight + W_chemVal * wWeight;

                P_chem.add(P_chemVal);
                NbMoWSum_chem.add(nbMoWSum_chemVal);

                IStandard standard = result.getValue();
                Collection<? extends IAssay> assays = standard.getAssays();
                float assayInThisStandard = 0.0f;
                String thisstd = standard.getName();
                for (IAssay assay : assays) {
                    if (assay.getAtomicNumber() == AtomicElement.Phosphorus.atomicNumber) {
                        assayInThisStandard = (float) assay.getPercent();
                        break;
                    }
                }
                P_assay.add(assayInThisStandard);
                Std.add(thisstd);
            }


        if (calcSAndPCorrection)
        {
            // Any NaN aborts with a dialog. A point is used for the fit only when the P assay is
            // positive and below 0.1, the measured P exceeds 0.0001 and the weighted sum is not
            // negative.
            for (int i = P_assay.size() - 1; i >= 0; i--)
            {
                if ((P_assay.get(i).isNaN()) || (P_chem.get(i).isNaN()) ||(NbMoWSum_chem.get(i).isNaN()) ||
                        (P_assay == null) || (P_chem == null) || (NbMoWSum_chem == null) ||
                        (P_assay.size() != P_chem.size()) || (P_assay.size()!= NbMoWSum_chem.size()) ) {
                    LOGGER.error("P Correction Calculation Failed. P, Nb, Mo, or W contain null or NaN value");
                    BaseFrame.showMessageDialog("P Correction Calculation Failed. P, Nb, Mo, or W contain null or NaN value", "P Correction Error", ERROR_MESSAGE);
                    return;
                }

                if ((P_assay.get(i) > 0.000f)  && (P_chem.get(i) > 0.0001f) && (NbMoWSum_chem.get(i) >= 0) && (P_assay.get(i) < 0.1))
                {
                    P_assay_trimmed.add(P_assay.get(i));
                    P_chem_trimmed.add(P_chem.get(i));
                    NbMoWSum_chem_trimmed.add(NbMoWSum_chem.get(i));
                    Std_trimmed.add(Std.get(i));
                }

            }

            if(P_assay_trimmed.size()==0)
                return;

            LOGGER.info("PCorr Base: {}", base);
            // Both regressions are filled, but only the one with an intercept supplies factor and
            // offset. It fits sum = factor * excessP + offset, where excessP = P_chem - P_assay
            // floored at 0, and the correction below inverts this line.
            SimpleRegression simpleRegression = new SimpleRegression(true);
            SimpleRegression simpleRegressionForceZero = new SimpleRegression(false);


            for (int i = 0; i < P_assay_trimmed.size(); i++) {
                simpleRegression.addData((P_chem_trimmed.get(i) - P_assay_trimmed.get(i) > 0) ? (P_chem_trimmed.get(i) - P_assay_trimmed.get(i)) : 0, NbMoWSum_chem_trimmed.get(i));
                simpleRegressionForceZero.addData((P_chem_trimmed.get(i) - P_assay_trimmed.get(i) > 0) ? (P_chem_trimmed.get(i) - P_assay_trimmed.get(i)) : 0, NbMoWSum_chem_trimmed.get(i));
                LOGGER.info("{}, {}, {}, {}, {}", Std_trimmed.get(i), P_assay_trimmed.get(i), P_chem_trimmed.get(i), (P_chem_trimmed.get(i) - P_assay_trimmed.get(i)), NbMoWSum_chem_trimmed.get(i));
            }
            nbMoW_PFactor = (float) simpleRegression.getSlope();
            nbMoW_POffset = (float) simpleRegression.getIntercept();


        // Both checks sit inside the recalculation branch: a NaN slope or intercept (fewer than
        // two points), a factor outside (0, 100], or, for bases other than Ni, an offset outside
        // [-0.5, 0.5] stops the method before any result is changed.
        if(Double.isNaN(nbMoW_PFactor) || Double.isNaN(nbMoW_POffset)){
            LOGGER.error("P Correction Calculation Failed. Not enough P points detected");
            BaseFrame.showMessageDialog("P Correction Calculation Failed. Check that P was detected in multiple samples in " + base +" base. \nP correction not calculated or applied.", "P Correction Error", ERROR_MESSAGE);
            return;
        }
        if( nbMoW_PFactor <= 0f || nbMoW_PFactor > 100 || ((!base.equalsIgnoreCase("Ni")) && (nbMoW_POffset < -0.5 || nbMoW_POffset > 0.5 ))){
            LOGGER.error("P Correction Calculation Failed. Correction factor or offset out of range.");
            BaseFrame.showMessageDialog("P Correction Calculation Failed. Correction factor or offset our of range for " + base +  " base. \nFactor = " + nbMoW_PFactor + " Offset = " + nbMoW_POffset + "\nP correction not calculated or applied.", "P Correction Error", ERROR_MESSAGE);
            return;
        }

    }
        // A stored factor of 0 disables the correction for the base and keeps the division below
        // from using 0. A fitted factor has already been checked to be positive.
        if (nbMoW_PFactor == 0)
        {
            LOGGER.info("P Correction not enabled for {} base. Will not apply P corrections.", base);
            return;
        }
        else
        {
        // Example: factor 20, offset 0.1 and sum 2.5 give excess (2.5 - 0.1) / 20 = 0.12, so a
        // measured P of 0.15 becomes 0.03, and a measured P of 0.1 becomes 0.
        for (int i = 0; i < P_assay.size(); i++) {
            float P_corrected = (P_chem.get(i) - (NbMoWSum_chem.get(i)- nbMoW_POffset) / nbMoW_PFactor > 0) ? (P_chem.get(i) - (NbMoWSum_chem.get(i)- nbMoW_POffset) / nbMoW_PFactor) : 0;
            P_corrected_chem.add(P_corrected);
        }
    }


        // Written back by position in the entry order of ret, as in the S/Mo correction; only
        // results with a P entry are saved.
        int i = 0;
        for(Map.Entry<AnalysisResult,IStandard> resultEntry: ret.entrySet()) {

            AnalysisResult result = resultEntry.getKey();
            List<IChemInfo> chemInfos = result.getChemistry();
            for (IChemInfo chemInfo : chemInfos) {
                if (chemInfo.getAtomicNumber() == AtomicElement.Phosphorus.atomicNumber) {
                    ((ChemInfo)chemInfo).setPercent(P_corrected_chem.get(i));
                    result.setChemistry(chemInfos);
                    SqliteDbObjLoader.getInstance().saveResult(result, true);

                    break;
                }
            }
            i++;
        }
        // The base is matched here with case-sensitive contains, and only the factor and offset
        // are replaced; the weights are written back as read.
        try (FileReader reader = new FileReader(getAlloyMoSCorrectionFileName()))
        {
            MoSCorrectionConfig moSCorrectionConfig = gson.fromJson(reader, MoSCorrectionConfig.class);
            if(base.contains("Fe"))
            {
                moSCorrectionConfig.nbMoWFactorPCorrectionFeBase = nbMoW_PFactor;
                moSCorrectionConfig.nbMoWOffsetPCorrectionFeBase = nbMoW_POffset;
            }
            else if(base.contains("Stainless"))
            {
                moSCorrectionConfig.nbMoWFactorPCorrectionStainlessBase = nbMoW_PFactor;
                moSCorrectionConfig.nbMoWOffsetPCorrectionStainlessBase = nbMoW_POffset;
            }
            else if(base.contains("Ni"))
            {
                moSCorrectionConfig.nbMoFactorPCorrectionNiBase = nbMoW_PFactor;
                moSCorrectionConfig.nbMoOffsetPCorrectionNiBase = nbMoW_POffset;
            }
            try (FileWriter writer = new FileWriter(getAlloyMoSCorrectionFileName()))
            {
                String updatedMoSCorrectionConfig = gson.toJson(moSCorrectionConfig);
                writer.write(updatedMoSCorrectionConfig);
            }
            catch (IOException e)
            {
                LOGGER.error("Failed to write to falloy/falloy_mo_s_correction.cfg " + e.getMessage());
            }
        }
        catch (IOException e)
        {
            BaseFrame.showMessageDialog("P Correction Calculation Failed. alloy/alloy_mo_s_correction.cfg not present", "P Correction Error", ERROR_MESSAGE);
            LOGGER.error("Failed to access alloy/alloy_mo_s_correction.cfg " + e.getMessage());
        }
    }


   /**
    * True only when the config gives non-zero Nb and Mo weights for the base. Any exception, such
    * as a missing file, is logged and yields false.
    */
   static boolean isPCorrectionEnabled(String base){
        float nbWeight = 0;
        float moWeight = 0;
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

       try (FileReader reader = new FileReader(getAlloyMoSCorrectionFileName()))
        {
            MoSCorrectionConfig moSCorrectionConfig = gson.fromJson(reader, MoSCorrectionConfig.class);
            if(moSCorrectionConfig != null){
                if (base.equalsIgnoreCase("Fe")) {
                    nbWeight = (float) moSCorrectionConfig.nbWeightPCorrectionFeBase;
                    moWeight = (float) moSCorrectionConfig.moWeightPCorrectionFeBase;
                } else if (base.equalsIgnoreCase("Stainless")) {
                    nbWeight = (float) moSCorrectionConfig.nbWeightPCorrectionStainlessBase;
                    moWeight = (float) moSCorrectionConfig.moWeightPCorrectionStainlessBase;
                } else if (base.equalsIgnoreCase("Ni")) {
                    nbWeight = (float) moSCorrectionConfig.nbWeightPCorrectionNiBase;
                    moWeight = (float) moSCorrectionConfig.moWeightPCorrectionNiBase;
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage());
        }

       return nbWeight != 0 && moWeight != 0;
    }

    /**
     * Builds one requirement per beam setting from its voltage, current and filter position,
     * keeping the beam order so list indexes line up with condition codes.
     */
    public static List<AcquisitionParamsUtil.Requirement> getRequirements(ModeConfiguration modeConfiguration) {
        List<AcquisitionParamsUtil.Requirement> requirements = new ArrayList<>();
        for (BeamSettings setting : modeConfiguration.getBeamSettings()) {
            AcquisitionParamsUtil.Requirement requirement = new AcquisitionParamsUtil.CompatibleAcquisitionParams(
                    setting.getVoltage(), setting.getCurrent(), setting.getFilterPosition());
            requirements.add(requirement);
        }
        return requirements;
    }

    /**
     * True when the spectrum meets at least one beam's requirement; an empty list gives false.
     */
    public static boolean meetsRequirements(List<AcquisitionParamsUtil.Requirement> requirements, Spectrum spectrum) {
        for (AcquisitionParamsUtil.Requirement requirement : requirements) {
            if (requirement.meets(spectrum)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the first requirement met, capped at maxBeamCondition, or -1 when none
     * matches. Example: a match at index 3 with a maximum of 2 returns 2, and with a maximum of -1
     * every match returns -1.
     */
    public static int findSpectraBeamIndex(List<AcquisitionParamsUtil.Requirement> requirements, Spectrum spectrum, int maxBeamCondition)
    {
        for (int i = 0; i < requirements.size(); i++) {
            if (requirements.get(i).meets(spectrum)) {
                return Math.min(i, maxBeamCondition);
            }
        }
        return -1;
    }

    /**
     * Feeds every usable XCal spectrum of the given models to XRFFunk as a CalibrationStandard for
     * one beam's FP cfg, then runs the native calibration. It returns -3 when the mode cannot be
     * initialized, -1 when the global pass finds no standards, and otherwise the code from
     * XRFFunk.calibrate, with a dialog for the known error codes.
     */
    private static int doFPCalibration(ModeConfiguration modeCfg, boolean isRohsAlloy, String calFactorSuffix, List<NGXModel> models, int beam)
    {
        int retCode = 0;
        if (modeCfg == null || !initialize(modeCfg))
        {
            BaseFrame.showMessageDialog("Invalid analyzer configuration. Check that mode is set up.", "Calibration Error", JOptionPane.ERROR_MESSAGE);
            retCode = -3;
            return retCode;
        }
        String fpCfgFileName = getFpCfgFileNameForBeam(modeCfg, isRohsAlloy, beam);
        FPConfigFile fpConfig = readFpCfgFile(new File(fpCfgFileName));
        // Requirements come from the first model's mode configuration, so the list must not be
        // empty.
        List<AcquisitionParamsUtil.Requirement> requirements = getRequirements(models.get(0).getModeConfiguration());
        List<ComptonBaseLineSubtractionLERates> cbsLeRates = FPComputeProcess.getCbsLeRates(modeCfg);
        ZByZMatrix tbsInterelementMatrix = FPComputeProcess.getTBSInterelementCorrections(modeCfg);
        int standardsCount = 0;
        int assayCount = 0;
        // Compton results are keyed by standard name, so a later spectrum of the same standard
        // replaces an earlier one. The beam list gets one entry per stored spectrum, duplicates
        // included.
        Map<String, XRFQuantResult> comptonNormRatesAndStandards = new HashMap<>();
        List<Integer> beamsUsingComptonNormalizationList = new ArrayList<>();

        for (NGXModel model : models)
        {
            if(BASES_TO_IGNORE.stream().anyMatch(model.getName()::equalsIgnoreCase)){
                continue;
            }

            // A copy is taken so removing excluded standards leaves the model's own collection
            // unchanged.
            Collection<? extends IStandard> standards = new ArrayList<>(model.getStandards());
            String[] excludedStds = getExcludedStandards(modeCfg).get(model.getName());
            String[] comptonNormOnlyStds = getComptonNormalizationOnlyStandards(modeCfg).get(model.getName());
            List<String> comptonNormOnlyStdsList = new ArrayList<>();
            if(excludedStds != null)
            {
                for (String excludedStd : excludedStds)
                {
                    // Exclusion matches by substring: an entry "ABC" removes every standard whose
                    // name contains "ABC".
                    standards.removeIf(standard -> standard.getName().contains(excludedStd));
                    LOGGER.info(excludedStd + " Excluded from FP factor set for base " + model.getName());
                }
            }

            if(comptonNormOnlyStds != null)
            {
                for(int i = 0; i < comptonNormOnlyStds.length; i++)
                {
                    comptonNormOnlyStdsList.add(comptonNormOnlyStds[i]);
                }
            }

            for (IStandard std : standards)
            {
                try
                {
                    List<NGXAcquisition> acqList = SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(std.getId());
                    if (acqList != null && !acqList.isEmpty())
                    {
                        for (NGXAcquisition acquisition : acqList)
                        {
                            AnalysisResult result = SqliteDbObjLoader.getInstance().getResultForAcquisition(acquisition, beam);
                            if (acquisition != null && result != null)
                            {
                                Collection<Spectrum> spectra = acquisition.getSpectra();
                                if (spectra != null)
                                {
                                    // Here the condition code counts matching spectra in iteration
                                    // order, and every path below increments it, so the nth
                                    // matching spectrum is code n - 1 whichever requirement it
                                    // met.
                                    int conditionCode = 0;
                                    for (Spectrum spectrumData : spectra)
                                    {
                                        if (meetsRequirements(requirements, spectrumData))
                                        {
                                            JsonObject jsonSpectraData = ReprocessingUtils.toJson(spectrumData);
                                            XRFSpectrum spectrum = new Gson().fromJson(jsonSpectraData, XRFSpectrum.class);
                                            // In RoHS the calibration beam is passed instead of
                                            // the condition code, as getDeconvolvedResult expects.
                                            ShermanArgs shermanArgs = getDeconvolvedResult(isRohsAlloy ? beam : conditionCode, spectrum, model, fpConfig, std.getName(), cbsLeRates, tbsInterelementMatrix);
                                            if (shermanArgs == null)
                                            {
                                                conditionCode++;
                                                continue;
                                            }
                                            Collection<? extends IAssay> assays = std.getAssays();
                                            int[] assayAtomicZs = new int[assays.size()];
                                            double[] assayWt = new double[assays.size()];
                                            double[] assayWtError = new double[assays.size()];
                                            int i = 0;
                                            for (IAssay assay : assays) {
                                                assayAtomicZs[i] = assay.getAtomicNumber();
                                                assayWt[i] = assay.getPercent();
                                                assayWtError[i] = assay.getUncertainty();
                                                i++;
                                            }
                                            // assayCount counts spectra whose standard has at
                                            // least one assay, not distinct standards.
                                            if(assayAtomicZs.length != 0){
                                                assayCount++;
                                            }
                                            XRFQuantResult quantResult = shermanArgs.getQuantResult();

                                            // Standards listed as Compton-normalization-only add
                                            // nothing on beams without Compton normalization.
                                            if (  comptonNormOnlyStdsList.contains(std.getName()) &&
                                                  !fpConfig.getBeamUsesComptonNormalization(conditionCode) )
                                            {
                                                conditionCode++;
                                                continue;
                                            }
                                            else if (fpConfig != null && fpConfig.getBeamUsesComptonNormalization(conditionCode))
                                            {
                                                XRFQuantResult comptonQuantResult = cloneQuantResult(quantResult);
                                                comptonQuantResult = loadAssaysToQuantresult(comptonQuantResult, assayAtomicZs, assayWt);
                                                comptonNormRatesAndStandards.put(std.getName(), comptonQuantResult);
                                                beamsUsingComptonNormalizationList.add(conditionCode);
                                                conditionCode++;
                                                continue;
                                            }
                                            // Beam ids passed to the native code are 1-based.
                                            XRFFunk.setCalibrationStandard(new CalibrationStandard(conditionCode + 1, std.getName(), assayAtomicZs, assayWt, assayWtError
                                                    , quantResult.atomicNums, getDoubleArray(quantResult.deconvolveIntensities), getDoubleArray(quantResult.deconvolveIntensityStdUncertainties)));
                                            standardsCount++;
                                            conditionCode++;
                                        }
                                    }
                                }
                            }

                        }
                    }
                    else
                    {
                        LOGGER.warn("no acquisitions for standard: {}", std.getName());
                    }
                }
                catch (Throwable ex)
                {
                    LOGGER.error("error processing spectrum: {}", ex.getMessage(), ex);
                }
            }
        }
        LOGGER.info("performing calibration for {} using {} empirical models and {} standards and {} assays", calFactorSuffix, models.size(), standardsCount, assayCount);
        String baseName = calFactorSuffix;
        // The "-Fast" suffix is stripped so the calibration writes under the plain base name.
        if (baseName.endsWith("-Fast"))
        {
            baseName = baseName.replace("-Fast", "").trim();
        }
        // Compton factors are calibrated first, but the code returned and reported is the one from
        // XRFFunk.calibrate.
        if (standardsCount > 0)
        {
            retCode = comptonNormCalibrate(comptonNormRatesAndStandards, beamsUsingComptonNormalizationList, models.get(0));
            retCode = XRFFunk.calibrate(baseName, fpCfgFileName);
        }
        else if (baseName.compareToIgnoreCase("global") == 0)
        {
            retCode = -1;
        }
        LOGGER.info("calibration ret code: {}", retCode);
        switch (retCode)
        {
            case -3:
                BaseFrame.showMessageDialog("Invalid analyzer configuration. Check that mode is set up.", "Calibration Error", JOptionPane.ERROR_MESSAGE);
                break;
            case -2:
                BaseFrame.showMessageDialog("Region table not found", "Calibration Error", JOptionPane.ERROR_MESSAGE);
                break;
            case -1:
                BaseFrame.showMessageDialog("No standard found. Check that XCal was shot.", "Calibration Error", JOptionPane.ERROR_MESSAGE);
                break;
            case 1:
                if (isRohsAlloy)
                {
                    BaseFrame.showMessageDialog("Possible bad XCal shot. Check XCal plots and FP factor debug"
                                    + " to find the bad shot. \n" + "Base = " + calFactorSuffix + ", Beam = " + beam,
                            "Calibration Error",
                            JOptionPane.ERROR_MESSAGE);
                }
                else
                {
                    BaseFrame.showMessageDialog("Possible bad XCal shot. Check XCal plots and FP factor debug"
                                    + " to find the bad shot." + " Base = " + calFactorSuffix,
                            "Calibration Error",
                            JOptionPane.ERROR_MESSAGE);
                }
                break;
            default: break;
        }
        return retCode;
    }

    /**
     * RoHS calibrates beam 1 and then beam 2, the second only when the first returned 0; other
     * modes calibrate beam 1 alone.
     */
    private static int runCalibration(ModeConfiguration modeCfg, boolean isRohsAlloy, String calFactorSuffix, List<NGXModel> models)
    {
        int retCode;
        if (isRohsAlloy)
        {
            retCode = doFPCalibration(modeCfg, isRohsAlloy, calFactorSuffix, models, 1);
            if (retCode == 0)
            {
                retCode = doFPCalibration(modeCfg, isRohsAlloy, calFactorSuffix, models, 2);
            }
        }
        else
        {
            retCode = doFPCalibration(modeCfg, isRohsAlloy, calFactorSuffix, models, 1);
        }
        return retCode;
    }

    public static void performCalibration(List<NGXModel> models, boolean doBaseSpecific)
    {
        // Mining and CarCats calibrate each non-ignored model separately through MiningFPUtils.
        if (MainFrame.mAppType == ApplicationType.Mining || MainFrame.mAppType == ApplicationType.CarCats)
        {
            for (NGXModel model : models)
            {
                if(BASES_TO_IGNORE.stream().anyMatch(model.getName()::equalsIgnoreCase)){
                    continue;
                }
                MiningFPUtils.performCalibration(model);
            }
        }
        else
        {
            // All models are assumed to share the first model's mode configuration.
            ModeConfiguration modeCfg = (models == null || models.isEmpty()) ? null : models.get(0).getModeConfiguration();
            boolean isRohsAlloy = MainFrame.isInRohsMode();
            if (modeCfg != null)
            {
                String cfgFile = getFpCfgFileNameForBeam(modeCfg, isRohsAlloy, 1);
                // The beam-1 cfg timestamp is taken before calibrating; an unchanged timestamp
                // afterwards is reported as a write failure, which also happens when calibration
                // stopped before writing.
                long originalTimeStamp = new File(cfgFile).lastModified();
                LOGGER.info("Calibrating for: {}", "global");
                String calFactorSuffix = "global";
                int retCode = runCalibration(modeCfg, isRohsAlloy, calFactorSuffix, models);
                // Base-specific calibration runs only after a non-negative global result; each
                // base is calibrated alone, and the loop stops at the first negative code.
                if (retCode >= 0 && doBaseSpecific)
                {
                    List<NGXModel> modelsToCalibrate = new ArrayList<>();
                    for (NGXModel model : models)
                    {
                        if(BASES_TO_IGNORE.stream().anyMatch(model.getName()::equalsIgnoreCase)){
                            continue;
                        }
                        modelsToCalibrate.add(model);
                        LOGGER.info("Calibrating for: {}", model.getName());
                        calFactorSuffix = model.getName();
                        retCode = runCalibration(modeCfg, isRohsAlloy, calFactorSuffix, modelsToCalibrate);
                        modelsToCalibrate.clear();
                        if (retCode < 0)
                        {
                            break;
                        }
                    }
                }
                // The success dialog depends only on the last code returned.
                if (retCode == 0)
                {
                    BaseFrame.showMessageDialog("FP Calibration completed");
                }
                if (originalTimeStamp == new File(cfgFile).lastModified())
                {
                    BaseFrame.showMessageDialog("Failed to write data. Please retry", "IO Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Returns a new list without the "Global" and "InverseMatrix" models, compared with exact
     * case; a null input gives an empty list.
     */
    public static List<NGXModel> filterModelsForReprocessState(List<NGXModel> models)
    {
        List<NGXModel> copiedModels = new ArrayList<>();
        if (models != null)
        {
            for (NGXModel model : models)
            {
                if (!model.getName().equals("Global") && !model.getName().equals("InverseMatrix"))
                {
                    copiedModels.add(model);
                }
            }
        }
        return copiedModels;
    }

    /**
     * These three checks delegate straight to the database loader.
     */
    public static boolean isAllXCalShotAndResultReprocessed(List<NGXModel> models)
    {
        SqliteDbObjLoader dbObjLoader = SqliteDbObjLoader.getInstance();
        return dbObjLoader.isAllXCalShotAndResultReprocessed(models);
    }

    public static boolean isAllXCalShot(List<NGXModel> models)
    {
        SqliteDbObjLoader dbObjLoader = SqliteDbObjLoader.getInstance();
        return dbObjLoader.isAllXCalShot(models);
    }

    public static boolean isXCalShot(List<NGXModel> models){
        SqliteDbObjLoader dbObjLoader = SqliteDbObjLoader.getInstance();
        return dbObjLoader.isXCalShot(models);
    }

    /**
     * For each element of the source, finds the first entry in the target with the same atomic
     * number and copies its percent and uncertainty to that index. Target elements missing from
     * the source keep their values, and a null target array is skipped.
     */
    private static void copyResult(XRFQuantResult resultToCopyInto, XRFQuantResult resultToCopyFrom)
    {
        if (resultToCopyInto == null || resultToCopyFrom == null)
        {
            return;
        }
        int[] atomicNumsOfCopyFromResult = resultToCopyFrom.getAtomicNums();
        int[] atomicNumsOfCopyIntoResult = resultToCopyInto.getAtomicNums();
        int j;
        for (int i = 0; i < atomicNumsOfCopyFromResult.length; i++)
        {
            for (j = 0; j < atomicNumsOfCopyIntoResult.length; j++)
            {
                if (atomicNumsOfCopyIntoResult[j] == atomicNumsOfCopyFromResult[i])
                {
                    if (resultToCopyInto.percents != null)
                    {
                        resultToCopyInto.percents[j] = resultToCopyFrom.percents != null ? resultToCopyFrom.percents[i] : null;
                    }
                    if (resultToCopyInto.percentUncertaintys != null)
                    {
                        resultToCopyInto.percentUncertaintys[j] = resultToCopyFrom.percentUncertaintys != null ? resultToCopyFrom.percentUncertaintys[i] : null;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Debug directory path under the local DB directory, created by initialize.
     */
    private static File getDebugFile()
    {
        return new File(MainFrame.mConfigs.localDBDir + File.separator + "jalradex" + File.separator + "FPDebug/");
    }

    /**
     * Reads a JSON map from base name to standard-name substrings to exclude; a missing or
     * unreadable file gives an empty map.
     */
    private static Map<String, String[]> getExcludedStandards(ModeConfiguration modeCfg)
    {
        File excludedStdsFile = new File(ModeConfigUtils.getConfigFileName(modeCfg, "excludedStandards", ".cfg"));
        if (excludedStdsFile.exists())
        {
            Gson gson = new Gson();
            try (FileReader reader = new FileReader(excludedStdsFile))
            {
                ExcludedStandards excludedStandard = gson.fromJson(reader, ExcludedStandards.class);
                return excludedStandard.ExcludedStandards;
            }
            catch (IOException e)
            {
                LOGGER.error("Failed to access excluded standards file {}", e.getMessage());
            }
        }
        return new HashMap<String, String[]>();
    }

    /**
     * Same file layout and class as the excluded-standards file, but doFPCalibration matches these
     * names exactly through List.contains rather than by substring.
     */
    private static Map<String, String[]> getComptonNormalizationOnlyStandards(ModeConfiguration modeCfg)
    {
        File excludedStdsFile = new File(ModeConfigUtils.getConfigFileName(modeCfg, "comptonNormalizationOnlyStandards", ".cfg"));
        if (excludedStdsFile.exists())
        {
            Gson gson = new Gson();
            try (FileReader reader = new FileReader(excludedStdsFile))
            {
                ExcludedStandards excludedStandard = gson.fromJson(reader, ExcludedStandards.class);
                return excludedStandard.ExcludedStandards;
            }
            catch (IOException e)
            {
                LOGGER.error("Failed to access Compton Normalization Only standards file {}", e.getMessage());
            }
        }
        return new HashMap<String, String[]>();
    }

    /**
     * Fixed set of application types using this FP flow; Turnings is not among them.
     */
    public static boolean isV2FpSupported(ApplicationType appType)
    {
        return (appType == ApplicationType.Alloy ||
                appType == ApplicationType.Aluminum ||
                appType == ApplicationType.PreciousMetals ||
                appType == ApplicationType.RohsAlloy ||
                appType == ApplicationType.Residuals ||
                appType == ApplicationType.SulfidicCorrosion ||
                appType == ApplicationType.Mining ||
                appType == ApplicationType.Geochem ||
                appType == ApplicationType.CarCats
        );
    }


    /**
     * Builds Turnings calibration files from a finished Alloy calibration. It returns a negative
     * isAlloyCalComplete code when Alloy is not ready, -4 on any IM, file or I/O problem, -5 when
     * the purerate corrections file is missing, and 0 on success. The Turnings mode configuration
     * is written before any check, so it exists even when the method fails.
     */
    public static int doTurningsCalibration()
    {
        //1. Check that Alloy is calibrated
        //2. Create Turnings IM file
        //3. Create Turnings FP cfg

        ModeConfiguration turningsModeCfg = new ModeConfiguration();
        turningsModeCfg.setName("Turnings");
        turningsModeCfg.setType(ApplicationType.Turnings);
        SqliteDbObjLoader.getInstance().writeModeConfiguration(turningsModeCfg);

        //Alloy is calibrated if IM and Stainless-lines exist and if Alloy thresholds are calculated
        int alloyCalComplete = FPComputeProcess.isAlloyCalComplete();
        if (alloyCalComplete < 0)
        {
            return alloyCalComplete;
        }

        File alloyIMConfigFile = new File(ConfigFileUtils.getFullPathToConfigFile(ApplicationType.Alloy,"", "_IM.cfg"));
        File turningsIMConfigFile = new File(ConfigFileUtils.getFullPathToConfigFile(ApplicationType.Turnings,"", "_IM.cfg"));

        List<File> IMListAlloy = XRFFunk.getRequiredIMDFiles(alloyIMConfigFile);
        List<File> IMListTurnings = XRFFunk.getRequiredIMDFiles(turningsIMConfigFile);

        // IM files are paired by index, so Turnings needs its IM config, at least one IM file, and
        // no more files than Alloy has.
        if (IMListAlloy.size() < IMListTurnings.size() || !turningsIMConfigFile.exists() || IMListTurnings.size() == 0) {
            return -4;
        }

        //Copy IMD from Alloy, multiply Ti to V correction factor, write to new location
        for (int j = 0; j < IMListTurnings.size(); j++)
        {
            try (FileReader reader = new FileReader(IMListAlloy.get(j))) {
                CSVReader thisIMCSV = new CSVReader(reader);
                List<String[]> thisIMString = thisIMCSV.readAll();
                // Finds the "Inverse Matrix:" row; the element header is the next row, so a
                // missing marker makes the first row the header.
                int IMLineStart = -1;
                for (int i = 0; i < thisIMString.size(); i++)
                {
                    String[] IMRow = thisIMString.get(i);
                    if (IMRow[0].compareToIgnoreCase("Inverse Matrix:") == 0)
                    {
                        IMLineStart = i;
                        break;
                    }
                }
                IMLineStart++;
                String[] headerIMRow = thisIMString.get(IMLineStart);
                int TiPosition = -1;
                int VPosition = -1;
                double Ti_V_IM_Element = -1;
                double Ti_V_IM_Factor = 1.125;
                for (int i = 0; i < headerIMRow.length; i++)
                {
                    if (headerIMRow[i].compareToIgnoreCase("Ti") == 0)
                    {
                        TiPosition = i;
                    }
                    else if (headerIMRow[i].compareToIgnoreCase("V") == 0)
                    {
                        VPosition = i;
                    }
                }
                // Column 0 holds row labels, so position 0 counts as not found. The V row is the
                // header row plus VPosition, so its Ti entry is scaled by 1.125; e.g. 0.8 becomes
                // 0.9.
                if (TiPosition <= 0 || VPosition <= 0)
                {
                    LOGGER.info("Ti and V not found in IM " + IMListAlloy.get(j));
                }
                else if (TiPosition > 0 && VPosition > 0)
                {
                    String[] IMRow = thisIMString.get(IMLineStart + VPosition);
                    Ti_V_IM_Element = Double.valueOf(IMRow[TiPosition]) * Ti_V_IM_Factor;
                    IMRow[TiPosition] = String.valueOf(Ti_V_IM_Element);
                    thisIMString.set(IMLineStart + VPosition, IMRow);
                }
                // Every row, changed or not, is written to the Turnings IM file at the same index.
                try (CSVWriter writer = new CSVWriter(new FileWriter(IMListTurnings.get(j)))) {
                    for (int i = 0; i < thisIMString.size(); i++)
                    {
                        writer.writeNext(thisIMString.get(i));
                    }
                } catch (IOException e)
                {
                    LOGGER.error("Failed to write to Turnings IM file {} {}", IMListTurnings.get(j), e.getMessage());
                    return -4;
                }
            } catch (IOException e)
            {
                LOGGER.error("Failed to access Alloy IM file {} {}", IMListAlloy.get(j), e.getMessage());
                return -4;
            }
        }

        String turningsCorrectionsFilename = ConfigFileUtils.getFullPathToConfigFile(ApplicationType.Turnings, "", "_purerate_factor_corrections.cfg");
        String turningsFPCfgFilename = ConfigFileUtils.getFullPathToConfigFile(ApplicationType.Turnings, "", "_fp.cfg");
        File alloyFPCfgFile = new File(ConfigFileUtils.getFullPathToConfigFile(ApplicationType.Alloy,"", "_fp.cfg"));
        File turningsCorrectionsFile = new File(turningsCorrectionsFilename);

        if (!turningsCorrectionsFile.exists())
        {
            return -5;
        }
        // Opening these readers makes a missing file fail as an IOException and return -4; the
        // JSON itself is loaded through CacheJSONFile.
        try (FileReader alloyFPReader = new FileReader(alloyFPCfgFile)) {

            CacheJSONFile<JsonObject> alloyFPCfgJSON = new CacheJSONFile<JsonObject>(alloyFPCfgFile);
            JsonObject fpComputeCfgObj = alloyFPCfgJSON.load(JsonObject.class);
            if(fpComputeCfgObj == null) {
                throw new IOException("Could not load: " + alloyFPCfgFile.getName());
            }
            JsonElement globalLines = fpComputeCfgObj.get("global-lines");


            try (FileReader turningsCorrectionsReader = new FileReader(turningsCorrectionsFile)) {

                CacheJSONFile<JsonObject> turningsCorrectionsJSON = new CacheJSONFile<JsonObject>(turningsCorrectionsFile);
                JsonObject turningsCorrectionsCfgObj = turningsCorrectionsJSON.load(JsonObject.class);
                JsonElement corrections = turningsCorrectionsCfgObj.get("corrections");

                // global-lines rows hold the element at index 1 and the factor at index 3, and
                // corrections rows hold the element at index 0 and the multiplier at index 1. Both
                // are compared via toString, so quoting matches; e.g. a factor 2.0 with multiplier
                // 1.1 becomes 2.2, and several matching corrections multiply in turn.
                for (int i = 0; i < globalLines.getAsJsonArray().size(); i++) {

                    for (int j = 0; j < corrections.getAsJsonArray().size(); j++) {
                        String elFP = globalLines.getAsJsonArray().get(i).getAsJsonArray().get(1).toString();
                        String elCorrections = corrections.getAsJsonArray().get(j).getAsJsonArray().get(0).toString();
                        if (elFP.equalsIgnoreCase(elCorrections)) {
                            double newFactor = globalLines.getAsJsonArray().get(i).getAsJsonArray().get(3).getAsDouble() * corrections.getAsJsonArray().get(j).getAsJsonArray().get(1).getAsDouble();
                            JsonElement newFactorJSONElement = JsonParser.parseString(String.valueOf(newFactor));
                            globalLines.getAsJsonArray().get(i).getAsJsonArray().set(3, newFactorJSONElement);
                        }
                    }
                }
                // The whole Alloy FP config, with the updated global-lines, is written out as the
                // Turnings FP cfg.
                fpComputeCfgObj.add("global-lines", globalLines);
                try (FileWriter writer = new FileWriter(turningsFPCfgFilename)) {

                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    gson.toJson(fpComputeCfgObj, writer);
                } catch (IOException e) {
                    LOGGER.error("Failed to write to turnings corrections file {} {}", turningsCorrectionsFilename, e.getMessage());
                    return -4;
                }
            } catch (IOException e) {
                LOGGER.error("Failed to access turnings corrections file {} {}", turningsCorrectionsFilename, e.getMessage());
                return -4;
            }
        } catch (IOException e) {
            LOGGER.error("Failed to access IM Config file {} {}", alloyFPCfgFile.getName(), e.getMessage());
            return -4;
        }

        //Past this point, we assume that Alloy was fully calibrated and Turnings are ready to calibrate
        //1. Get path to Alloy threshold
        ModeConfiguration alloyModeCfg = SqliteDbObjLoader.getInstance().getModeConfiguration(ApplicationType.Alloy, "Alloy");
        String alloyThresholdFilePath = ModeConfigUtils.getThresholdFileName(alloyModeCfg);
        File alloyThresholdFile = new File(alloyThresholdFilePath);

        //2. Get path to Turnings threshold
        String turningsThresholdFilePath = ConfigFileUtils.getFullPathToConfigFile(ApplicationType.Turnings, "thresholds", "thresholds", ".csv");
        File turningsThresholdFile = new File(turningsThresholdFilePath);

        //3. Copy alloy threshold to turnings threshold location
        try
        {
            // The Alloy thresholds are copied unchanged to the Turnings thresholds location.
            IOUtils.copyFile(alloyThresholdFile, turningsThresholdFile);
        } catch (IOException e) {
            LOGGER.error("Failed to write Turnings thresholds file {} {}", turningsThresholdFile.getName(), e.getMessage());
            return -4;
        }

        return 0;
    }

    /**
     * Checks the three Alloy calibration steps in order and returns the first one missing: -1 for
     * the IM, -2 for the FP factors, -3 for the thresholds, or 0 when all are done. Read errors on
     * the IM and FP files also return -1 and -2.
     */
    private static int isAlloyCalComplete()
    {
        File alloyIMConfigFile = new File(ConfigFileUtils.getFullPathToConfigFile(ApplicationType.Alloy,"", "_IM.cfg"));
        File alloyFPCfgFile = new File(ConfigFileUtils.getFullPathToConfigFile(ApplicationType.Alloy,"", "_fp.cfg"));
        ModeConfiguration alloyModeCfg = SqliteDbObjLoader.getInstance().getModeConfiguration(ApplicationType.Alloy, "Alloy");
        String alloyThresholdFilePath = ModeConfigUtils.getThresholdFileName(alloyModeCfg);
        File alloyThresholdFile = new File(alloyThresholdFilePath);
        boolean IMCalculated = false;
        boolean FPCalculated = false;
        boolean thresholdsCalculated = false;

        if (alloyIMConfigFile.exists())
        {
            List<File> IMListAlloy = XRFFunk.getRequiredIMDFiles(alloyIMConfigFile);
            File masterIM = IMListAlloy.get(0);
            try (FileReader reader = new FileReader(masterIM)) {
                CSVReader MasterIMCSV = new CSVReader(reader);
                List<String[]> MasterIMString = MasterIMCSV.readAll();
                int IMLineStart = -1;
                for (int i = 0; i < MasterIMString.size(); i++) {
                    String[] IMRow = MasterIMString.get(i);
                    if (IMRow[0].compareToIgnoreCase("Inverse Matrix:") == 0) {
                        IMLineStart = i;
                        break;
                    }
                }
                // The marker must be found below the first row; the IM counts as calculated when
                // column 1 two rows after it is non-zero.
                if (IMLineStart > 0) {
                    String[] IMRow = MasterIMString.get(IMLineStart + 2);
                    if (Double.valueOf(IMRow[1]) != 0.0) {
                        IMCalculated = true;
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Failed to access Alloy Master IM file {}", e.getMessage());
                return -1;
            }
        }

        if (alloyFPCfgFile.exists())
        {
            Gson gson = new Gson();
            try (FileReader reader = new FileReader(alloyFPCfgFile)) {

                CacheJSONFile<JsonObject> fpCfgFile = new CacheJSONFile<JsonObject>(alloyFPCfgFile);
                JsonObject fpComputeCfgObj = fpCfgFile.load(JsonObject.class);
                if(fpComputeCfgObj == null) {
                    throw new IOException("Could not load: " + alloyFPCfgFile.getName());
                }
                // FP factors count as calculated once a "Stainless-lines" entry exists in the
                // Alloy FP cfg.
                JsonElement element = fpComputeCfgObj.get("Stainless-lines");
                if (element != null ) {
                    FPCalculated = true;
                }
            } catch (IOException e) {
                LOGGER.error("Failed to access IM Config file {}", e.getMessage());
                return -2;
            }
        }

        if (alloyThresholdFile.exists())
        {
            ThresholdTableFile thresholdFile = new ThresholdTableFile(alloyThresholdFilePath);
            ThresholdTable thresholdTable = thresholdFile.exists() ? thresholdFile.loadV2() : null;

            // Thresholds count as calculated once the Stainless chemistry slopes differ from their
            // defaults.
            if (!thresholdTable.haveDefaultChemSlopeValues("Stainless"))
            {
                thresholdsCalculated = true;
            }
        }

        if (!IMCalculated)
        {
            return -1;
        }
        else if (!FPCalculated)
        {
            return -2;
        }
        else if (!thresholdsCalculated)
        {
            return -3;
        }

        return 0;
    }

    /**
     * Returns null outside mining; when the CBS cfg cannot be read, an empty list is returned
     * after a dialog.
     */
    public static List<ComptonBaseLineSubtractionLERates> getCbsLeRates(ModeConfiguration modeCfg)
    {
        if(!MainFrame.isMining())
        {
            return null;
        }

        List<ComptonBaseLineSubtractionLERates> comptonSubtractRates = new ArrayList<>();
        try
        {
            Gson gson = new Gson();
            File cbsFile = ModeConfigUtils.getConfigFile(modeCfg, "comptonBaselineSubtraction", ".cfg");
            try (FileReader reader = new FileReader(cbsFile))
            {
                ComptonBaseLineSubtraction comptonBLRates = gson.fromJson(reader, ComptonBaseLineSubtraction.class);
                comptonSubtractRates = comptonBLRates.getComptonBaseLineSubtractionLERates();
            }
        }
        catch (IOException e)
        {
            LOGGER.error("Cannot parse cfg file "+ e.getMessage());
            BaseFrame.showMessageDialog("Unable to read cbs cfg file", "Config file read error", JOptionPane.ERROR_MESSAGE);
        }
        return comptonSubtractRates;
    }

    public static ZByZMatrix getTBSInterelementCorrections(ModeConfiguration modeCfg)
    {
        // The TBS interelement matrix is always loaded from the Beam3 csv of the mode.
        String file = "TBSInterelementCorrections_Beam3";
        String tbsFileName = ModeConfigUtils.getConfigFileName(modeCfg, file, ".csv");
        return ZByZMatrix.load(tbsFileName);
    }

    private static String getFpCfgFileNameForBeam(ModeConfiguration modeCfg, boolean isRohs, int beam)
    {
        // RoHS beam 1 maps to "b1_fp" and any other beam to "b2_fp"; without RoHS every beam uses
        // "fp".
        String file = isRohs ? (beam == 1 ? "b1_fp" : "b2_fp") : "fp";
        return ModeConfigUtils.getConfigFileName(modeCfg, file, ".cfg");
    }

    /**
     * Returns null after showing a dialog when the file cannot be read.
     */
    private static FPConfigFile readFpCfgFile(File cfgFile)
    {
        FPConfigFile fpConfig = null;
        try {
            fpConfig = FPConfigFile.fromFile(cfgFile);
        }
        catch (IOException e) {
            BaseFrame.showMessageDialog("Unable to read fp cfg file", "Config file read error", JOptionPane.ERROR_MESSAGE);
        }
        return fpConfig;
    }

    /**
     * Failed reads are not cached, so every later call for that path reads the file again and
     * shows the dialog again.
     */
    private static FPConfigFile loadFpConfigFile(String fpCfgFileName)
    {
        FPConfigFile fpConfigFile = sCachedFpConfigFiles.get(fpCfgFileName);
        if (fpConfigFile == null)
        {
            fpConfigFile = readFpCfgFile(new File(fpCfgFileName));
            if (fpConfigFile != null)
            {
                sCachedFpConfigFiles.put(fpCfgFileName, fpConfigFile);
            }
        }
        return fpConfigFile;
    }
    /**
     * Mining only: for each distinct Compton beam and each element above Z 12, fits assay = slope
     * * (element rate / LE rate) through the origin over the stored standards. The offset is the
     * mean residual of blank standards, and the factors are written to the mode's
     * comptonNormalizationFactors cfg. The method always returns 0.
     */
    private static int comptonNormCalibrate(Map<String, XRFQuantResult> comptonNormRatesAndStandards, List<Integer> beamsUsingComptonNormalizationList, NGXModel model)
    {
        int ret = 0;
        List<Integer> beamsToCalibrate = new ArrayList<>();
        if (MainFrame.isMining() && !comptonNormRatesAndStandards.isEmpty())
        {
            for (Integer i : beamsUsingComptonNormalizationList)
            {
                if (!beamsToCalibrate.contains(i))
                {
                    beamsToCalibrate.add(i);
                }
            }
            List<Integer> comptonNormElementList = new ArrayList<>();
            // The element list comes from whichever stored result the HashMap yields first.
            int[] atomicNums = comptonNormRatesAndStandards.values().stream().iterator().next().atomicNums;
            for (int i : atomicNums)
            {
                Integer z = i;
                if (z > 12)
                {
                    comptonNormElementList.add(z);
                }
            }
            List<Double> assays = new ArrayList<>();
            List<Double> rates = new ArrayList<>();
            ArrayList<ComptonCalibrationFactors> comptonFactors = new ArrayList<ComptonCalibrationFactors>();
            for (Integer thisBeam : beamsToCalibrate)
            {
                for (Integer z : comptonNormElementList)
                {
                    int k = 0;
                    for (String std : comptonNormRatesAndStandards.keySet())
                    {
                        XRFQuantResult quantResult = comptonNormRatesAndStandards.get(std);
                        // k indexes beamsUsingComptonNormalizationList and advances only when a
                        // point is accepted; a point needs an assay, a non-zero element rate and a
                        // non-zero LE rate.
                        if (quantResult.getAssays() != null && quantResult.getAssayValue(z) > 0 && quantResult.getDeconvolvedRateValue(z) != 0 && quantResult.getDeconvolvedRateValue(FPComputeProcessUtils.MINING_XRFFUNK_LE_Z) != 0 && thisBeam == beamsUsingComptonNormalizationList.get(k))
                        {
                            assays.add((double) quantResult.getAssayValue(z));
                            rates.add(((double) quantResult.getDeconvolvedRateValue(z) / quantResult.getDeconvolvedRateValue(FPComputeProcessUtils.MINING_XRFFUNK_LE_Z)));
                            k++;
                            LOGGER.info("Compton Cal Element {} assay {} elRate {} LE {}", AtomicElement.getElementByAtomicNum(z).symbol, quantResult.getAssayValue(z), quantResult.getDeconvolvedRateValue(z), quantResult.getDeconvolvedRateValue(FPComputeProcessUtils.MINING_XRFFUNK_LE_Z));
                        }
                    }
                    if (assays.size() == rates.size() && assays.size() > 0)
                    {
                        int numPoints = assays.size();
                        // Example: ratios 0.5 and 1.0 with assays 1.0 and 2.0 give slope (0.5 +
                        // 2.0) / (0.25 + 1.0) = 2.0.
                        SimpleRegression simpleRegressionForceZero = new SimpleRegression(false);
                        for (int i = 0; i < numPoints; i++)
                        {
                            simpleRegressionForceZero.addData(rates.get(i), assays.get(i));
                        }
                        double slope = simpleRegressionForceZero.getSlope();

                        List<Double> blankChemDeviation = new ArrayList<>();
                        double offset = 0.0;
                        for (String std : comptonNormRatesAndStandards.keySet())
                        {
                            XRFQuantResult quantResult = comptonNormRatesAndStandards.get(std);
                            // Names containing "blank" always count as blanks, while the assay >=
                            // 0 test applies only to names containing "Blank". Each blank adds
                            // assay - ratio * slope; e.g. assay 0 with ratio 0.01 and slope 2 adds
                            // -0.02, and with no blanks the offset is 0.
                            if (std.contains("blank") || (std.contains("Blank") && quantResult.getAssayValue(z) >= 0))
                            {
                                blankChemDeviation.add(((double) quantResult.getAssayValue(z) - quantResult.getDeconvolvedRateValue(z) / quantResult.getDeconvolvedRateValue(FPComputeProcessUtils.MINING_XRFFUNK_LE_Z) * slope));
                            }
                        }
                        for (Double chem : blankChemDeviation)
                        {
                            offset += chem;
                        }
                        offset = (blankChemDeviation.size() > 0) ? offset / blankChemDeviation.size() : 0.0;

                        // A factor is kept only when the slope is finite and positive and the
                        // offset finite; its beam is stored 1-based.
                        if (!Double.isNaN(slope) && !Double.isInfinite(slope) && slope > 0 && !Double.isNaN(offset) && !Double.isInfinite(offset))
                        {
                            ComptonCalibrationFactors cal = new ComptonCalibrationFactors();
                            cal.setElement(AtomicElement.getElementByAtomicNum(z).symbol);
                            cal.setFactor(slope);
                            cal.setOffset(offset);
                            cal.setBeam(thisBeam + 1);
                            comptonFactors.add(cal);
                        }
                        assays.clear();
                        rates.clear();
                    }
                }
            }
            try
            {
                ModeConfiguration modeCfg = model.getModeConfiguration();
                ComptonCalibration calResult = new ComptonCalibration();
                calResult.setComptonCalibrationFactors(comptonFactors);
                File comptonNormFactorsFile = ModeConfigUtils.getConfigFile(modeCfg, "comptonNormalizationFactors", ".cfg");
                // The factors file is created when absent and then overwritten with the
                // pretty-printed calibration.
                if (!comptonNormFactorsFile.exists())
                {
                    comptonNormFactorsFile.createNewFile();
                }
                try (FileWriter writer = new FileWriter(comptonNormFactorsFile))
                {
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    gson.toJson(calResult, writer);
                }
            }
            catch (Exception e)
            {
                LOGGER.debug("Error saving Compton Calibration: " + e.getMessage());
                BaseFrame.showMessageDialog("Error saving Compton Calibration", "Error", JOptionPane.ERROR_MESSAGE);
            }
            return ret;
        }
        return ret;
    }

    /**
     * Returns null outside mining; when the factors file cannot be read, an empty list is returned
     * after a dialog.
     */
    private static List<ComptonCalibrationFactors> getComptonCalibrationFactors(NGXModel model)
    {
        if(!MainFrame.isMining())
        {
            return null;
        }

        List<ComptonCalibrationFactors> comptonCalibrationFactors = new ArrayList<ComptonCalibrationFactors>();
        try
        {
            Gson gson = new Gson();
            ModeConfiguration modeCfg = model.getModeConfiguration();
            File comptonNormFactorsFile = ModeConfigUtils.getConfigFile(modeCfg, "comptonNormalizationFactors", ".cfg");
            try (FileReader reader = new FileReader(comptonNormFactorsFile))
            {
                ComptonCalibration comptonCal = gson.fromJson(reader, ComptonCalibration.class);
                comptonCalibrationFactors = comptonCal.getComptonCalibrationFactors();
            }
        }
        catch (IOException e)
        {
            LOGGER.error("Cannot parse cfg file "+ e.getMessage());
            BaseFrame.showMessageDialog("Unable to read Compton Cal Factors cfg file", "Config file read error", JOptionPane.ERROR_MESSAGE);
        }
        return comptonCalibrationFactors;
    }

    /**
     * Builds an assay array aligned with quantResult.atomicNums, using 0 for elements not assayed,
     * and sets it on the same object it returns. When the two input arrays differ in length the
     * result is returned unchanged.
     */
    private static XRFQuantResult loadAssaysToQuantresult(XRFQuantResult quantResult, int[]assayAtomicZs, double[]assayWt)
    {
        if(assayAtomicZs.length != assayWt.length)
        {
            return quantResult;
        }

        float[] assays = new float[quantResult.atomicNums.length];
        for (int i = 0; i < quantResult.atomicNums.length; i++)
        {
            assays[i] = 0;
            for (int k = 0; k < assayAtomicZs.length; k++)
            {
                if(quantResult.atomicNums[i] == assayAtomicZs[k])
                {
                    assays[i] = (float)assayWt[k];
                    break;
                }
            }
        }
        quantResult.setAssays(assays);
        return quantResult;
    }

    /**
     * For each pair of equal atomic numbers, records the earlier index; e.g. the same Z at indexes
     * 0, 1 and 2 gives [1, 0, 0], so an index can appear more than once.
     */
    private static List<Integer> removeDuplicateElementsFromQuantresult(XRFQuantResult quantResult)
    {
        List<Integer> rowsToDelete = new ArrayList<>();
        for (int i = quantResult.atomicNums.length - 1; i >=  0; i--)
        {
            for (int j = i - 1; j >= 0; j--)
            {
                if (quantResult.atomicNums[i] == quantResult.atomicNums[j])
                {
                    rowsToDelete.add(j);
                    LOGGER.info("Compton norm element {} appears in row {}", quantResult.atomicNums[j], j);
                }
            }
        }
        return rowsToDelete;
    }

    /**
     * Scans all beams in order; the first occurrence of an element is kept and each later one adds
     * its symbol, so an element in three beams is listed twice.
     */
    private static List<String> checkAllLinesForDuplicatedElements(FPConfigFile fpConfig)
    {
        List<String> duplicates = new ArrayList<>();
        List<Integer> allElements = new ArrayList<>();
        for (int i = 0; i < fpConfig.getNumBeams(); i++)
        {
            XRFLine[] elementsInThisBeam = fpConfig.getLinesForBeam(i);
            for (int j = 0; j < elementsInThisBeam.length; j++)
            {
                if(allElements.contains(elementsInThisBeam[j].atomicNum))
                {
                    duplicates.add(AtomicElement.getElementByAtomicNum(elementsInThisBeam[j].atomicNum).symbol);
                }
                else
                {
                    allElements.add(elementsInThisBeam[j].atomicNum);
                }
            }
        }

        return duplicates;
    }
}
