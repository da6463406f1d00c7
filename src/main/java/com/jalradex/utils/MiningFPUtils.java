/*
 * Calibrates and runs fundamental-parameter (FP) quantification from the stored spectra of the
 * model's standards. Both public entry points follow the same steps. They read the mode's fp and
 * Compton baseline configs, set the tube type and initialize IMD through XRFFunk, then take each
 * acquisition's spectra in order. The spectrum's position is the beam (condition code) for IMD
 * deconvolution and Compton baseline subtraction. performCalibration feeds the merged rate tables
 * to an FPRateAlgorithmCalibration and writes the calibration file. processSpectrum feeds per-beam
 * rates to an FPRateAlgorithm, renormalizes and baskets the resulting chemistry, saves it and
 * dumps a debug record.
 */
package com.jalradex.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalradex.ArrayTable;
import com.jalradex.AtomicElement;
import com.jalradex.FPConfigFile;
import com.jalradex.MainFrame;
import com.jalradex.data.ComptonBaseLineSubtraction;
import com.jalradex.datastructures.ComptonBaseLineSubtractionLERates;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.ChemInfo;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.Spectrum;
import com.jalradex.ngdata.model.IAssay;
import com.jalradex.ngdata.model.IChemInfo;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.xrfnative.XRFDeconvolutionAtomicElement;
import com.jalradex.xrfnative.XRFFunk;
import com.jalradex.xrfnative.XRFQuantResult;
import com.jalradex.xrfnative.XRFSpectrum;
import com.jalradex.xrfnative.fastfp.FPChemResult;
import com.jalradex.xrfnative.fastfp.FPRateAlgorithm;
import com.jalradex.xrfnative.fastfp.FPRateAlgorithmCalibration;
import com.jalradex.xrfnative.fastfp.XRFLine;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiningFPUtils {

    private static Logger LOGGER =  LoggerFactory.getLogger(MiningFPUtils.class);
    /**
     * Keys of the JSON debug record handed to XRFFunk.dumpDebugOutput; the first three are nested
     * under DATA_KEY.
     */
    private static final String STANDARD_NAME_KEY = "standard.name";
    private static final String TEST_ID_KEY = "test.id";
    private static final String CONDITION_CODE_KEY = "conditioncode";
    private static final String DATA_KEY = "data";

    /**
     * Both logging and the dialog run later on the Swing event thread through invokeLater, so this
     * returns at once and callers still have to return or continue themselves.
     */
    private static void showErrorMessage(final String message, final String title)
    {
        SwingUtilities.invokeLater(() -> {
            LOGGER.error("Error: {}", message);
            JOptionPane.showMessageDialog(MainFrame.mLayeredPane, message, title, JOptionPane.ERROR_MESSAGE);
        });

    }

    /**
     * Returns null after showing a dialog when the file cannot be read; callers treat null as a
     * reason to stop.
     */
    private static FPConfigFile readFpCfgFile(File cfgFile) {
        FPConfigFile fpConfig = null;
        try {
            fpConfig = FPConfigFile.fromFile(cfgFile);
        } catch (IOException e) {
            showErrorMessage("Unable to read fp cfg file", "Config file read error");
        }
        return fpConfig;

    }

    /* Reads the Compton baseline subtraction low-energy rates from the mode's configuration file.
     */
    private static List<ComptonBaseLineSubtractionLERates> getCbsLeRates(NGXModel model) {
        // Starts as an empty list so that a read failure returns empty, which both callers treat
        // as a signal to abort.
        List<ComptonBaseLineSubtractionLERates> comptonSubtractRates = new ArrayList<>();
        try {
            Gson gson = new Gson();
            ModeConfiguration modeCfg = model.getModeConfiguration();
            File cbsFile = ModeConfigUtils.getConfigFile(modeCfg, "comptonBaselineSubtraction", ".cfg");
            // try-with-resources closes the reader even if Gson parsing throws.
            try (FileReader reader = new FileReader(cbsFile)) {
                ComptonBaseLineSubtraction cbsRates = gson.fromJson(reader, ComptonBaseLineSubtraction.class);
                comptonSubtractRates = cbsRates.getComptonBaseLineSubtractionLERates();
            }
        }
        catch (IOException e) {
            LOGGER.error("Can not parse cfg file "+ e.getMessage());
            showErrorMessage("Unable to read cbs cfg file", "Config file read error");
        }
        return comptonSubtractRates;
    }

    /**
     * Builds one calibration entry per acquisition of each standard from its deconvolved rates and
     * assay values, then computes factors and writes them to the mode's cal file. It stops early,
     * with a dialog, when there are no standards, the fp config file is missing, or IMD
     * initialization fails. It also stops when the fp config cannot be read or no Compton baseline
     * rates are found, with no dialog unless the read itself failed.
     */
    public static void performCalibration(NGXModel model)
    {
        // The null check on model only guards this line; with no standards the method returns
        // before model is used again.
        Collection<? extends IStandard> stds = model != null ? model.getStandards() : null;
        if (stds == null || stds.isEmpty()) {
            showErrorMessage("No standards to calibrate", "Invalid args");
            return;
        }
        ModeConfiguration modeCfg = model.getModeConfiguration();
        String cfgFilePath = ModeConfigUtils.getConfigFileName(modeCfg, "fp", ".cfg");
        File cfgFile = new File(cfgFilePath);
        if (!cfgFile.exists()) {
            showErrorMessage("No config file", "Config file missing");
            return;
        }

        FPConfigFile fpConfig = readFpCfgFile(cfgFile);
        if (null == fpConfig) return;

        List<ComptonBaseLineSubtractionLERates> cbsLeRates = getCbsLeRates(model);
        // An empty list here also covers a readable file with no LE rates, which returns without
        // any message.
        if (cbsLeRates.isEmpty()) return;

        FPRateAlgorithm fpAlgorithm;
        FPRateAlgorithmCalibration fpCalibration;

        String imConfigFilePath = ModeConfigUtils.getConfigFileName(modeCfg, "IM", ".cfg");
        // The tube type is set before IMD initialization; a nonzero return from
        // initializeIMDforMode is treated as failure.
        XRFFunk.setTubeType(MainFrame.mTubeType);
        if (XRFFunk.initializeIMDforMode(imConfigFilePath) != 0) {
            showErrorMessage("Failed to initialize IMD", "IMD error");
            return;
        }

        // The algorithm loads the fp config and the existing calibration file, and the calibration
        // object is created from it; their return codes are not checked here.
        fpAlgorithm = new FPRateAlgorithm();
        fpAlgorithm.loadFromConfigFile(cfgFilePath);
        fpAlgorithm.loadCalibrationFile(ModeConfigUtils.getConfigFileName(modeCfg, "cal", ".json"));
        fpCalibration = FPRateAlgorithmCalibration.create(fpAlgorithm);
        int numAddedStd = 0;

        // The requirements decide which spectra of an acquisition are deconvolved; the rest still
        // occupy a beam slot.
        List<AcquisitionParamsUtil.Requirement> requirements = FPComputeProcess.getRequirements(model.getModeConfiguration());

        // An exception in any standard shows a dialog and breaks out of the loop, so later
        // standards are skipped, but entries already added still reach computeFactors below.
        for (IStandard std : stds) {

            try {
                List<NGXAcquisition> acqList = SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(std.getId());
                if (acqList == null || acqList.isEmpty()) {
                    LOGGER.warn("no acquisitions for standard: {}", std.getName());
                    continue;
                }
                for (NGXAcquisition acq : acqList) {

                    List<Spectrum> spectraDataArray = new ArrayList<>(acq.getSpectra());
                    if (spectraDataArray.isEmpty()) {
                        LOGGER.warn("No spectra for std: " + std.getName(), "Spectra error");
                        continue;
                    }
                    // conditionCode is the spectrum's position in the acquisition and doubles as
                    // the beam index; it increments even for skipped spectra so positions stay
                    // aligned with beams.
                    int conditionCode = 0;

                    // A null is added for each skipped spectrum so that fillRates can look up
                    // results by beam index.
                    List<XRFQuantResult> quantResultsIMD = new ArrayList<>();
                    // Columns are atomic number, rate and uncertainty; the table collects Compton
                    // rows from every spectrum of this acquisition.
                    ArrayTable comptonRates = ArrayTable.createWithColumnTypes(int.class, double.class, float.class);

                    for (Spectrum spectrumData : spectraDataArray) {

                        if (FPComputeProcess.meetsRequirements(requirements, spectrumData)) {

                            JsonObject jsonSpectraData  = ReprocessingUtils.toJson(spectrumData);
                            XRFSpectrum spectrum = new Gson().fromJson(jsonSpectraData, XRFSpectrum.class);

                            XRFQuantResult quantResult = XRFFunk.deconvolveIMD(conditionCode, spectrum, null);
                            quantResultsIMD.add(quantResult);
                            comptonBaseLineSubtractionDeconvolve(spectrum, fpConfig, comptonRates, cbsLeRates, conditionCode);
                        } else {
                            quantResultsIMD.add(null);
                        }
                        conditionCode++;
                    }
                        // Columns are beam, XRF line, rate and uncertainty, filled from IMD and
                        // Compton results for all beams together.
                        ArrayTable ratesTable = ArrayTable.createWithColumnTypes(int.class, XRFLine.class, float.class, float.class);
                        fillRates(fpConfig, quantResultsIMD, comptonRates, ratesTable);
                        Collection<? extends IAssay> assays = std.getAssays();
                        // Atomic numbers and percents are filled in the same assay iteration
                        // order, so index i refers to the same assay in both arrays.
                        int[] atomicElements = new int[assays.size()];
                        float[] assayPercents = new float[assays.size()];
                        int i = 0;
                        for (IAssay assay : assays) {
                            atomicElements[i] = assay.getAtomicNumber();
                            assayPercents[i++] = (float) assay.getPercent();
                        }

                        // The LE rate always comes from the first spectrum, whether or not it met
                        // the requirements.
                        double leRate = getLERate(spectraDataArray.get(0), fpConfig);

                        // The three column arrays are parallel: row k gives the beam, line and
                        // rate of one measured line.
                        int[] beams = (int[]) ratesTable.getColumn(0);
                        XRFLine[] lines = (XRFLine[]) ratesTable.getColumn(1);
                        float[] rates = (float[]) ratesTable.getColumn(2);

                        // One entry is added per acquisition, so a standard with two acquisitions
                        // is added twice and numAddedStd counts acquisitions.
                        fpCalibration.addStandard(std.getName(), atomicElements, assayPercents, beams, lines, rates, (float) leRate);
                        numAddedStd++;

                }
            } catch (Exception ex) {
                showErrorMessage("Exception: " + ex.getMessage(), "Unknown error" );
                break;
            }
        }

        // computeFactors and writeCalibrationFile are both given the same cal file path, with the
        // factor computation first.
        if (numAddedStd > 0) {
            String calFilePath = ModeConfigUtils.getConfigFileName(modeCfg, "cal", ".json");
            fpCalibration.computeFactors(calFilePath);
            fpAlgorithm.writeCalibrationFile(calFilePath);
            MainFrame.showMessageDialog("FP Calibration completed");
        } else {
            MainFrame.showMessageDialog("No samples available, please make sure XCal is shot", "FP Calibration Error", JOptionPane.ERROR_MESSAGE);
        }

        // Both native objects are released on either branch, including after the loop was broken
        // by an exception.
        fpCalibration.release();
        fpAlgorithm.release();
    }

    /* Compton baseline subtraction for low energy elements measured on the given beam.
     * Adds a row (atomic number, rate, uncertainty) to 'ratesTable' for each element that needs baseline subtraction.
     */
    private static void comptonBaseLineSubtractionDeconvolve(XRFSpectrum spectrum, FPConfigFile fpConfig, ArrayTable ratesTable, List<ComptonBaseLineSubtractionLERates> cbsLeRates, int beamIndex) {
        if(fpConfig.mDeconvolutionAtomicElement != null && fpConfig.mDeconvolutionAtomicElement.mAtomicElements != null && fpConfig.mDeconvolutionAtomicElement.getDeconvolutionTypes() != null)
        for(int i = 0; i< fpConfig.mDeconvolutionAtomicElement.getAtomicElements().length; i++) {
            // The config arrays of atomic elements, beams, deconvolution types and wings are
            // parallel and indexed by i.
            int mAtomicElements = fpConfig.mDeconvolutionAtomicElement.getAtomicElements()[i];
            int beam = fpConfig.mDeconvolutionAtomicElement.getBeams()[i];
            int deconvolutionTypes = fpConfig.mDeconvolutionAtomicElement.getDeconvolutionTypes()[i];

            // type 2: Compton baseline subtraction
            if(deconvolutionTypes == FPConfigFile.DECONVOLUTION_TYPE_COMPTON_BASE_LINE_SUB &&  beam == beamIndex) {
                // Entries are matched by converting the element symbol to an atomic number;
                // duplicate entries for one element each add a row.
                for (ComptonBaseLineSubtractionLERates rates : cbsLeRates) {
                    if (AtomicElement.getAtomicNumberBySymbol(rates.getElement()) == mAtomicElements) {
                        // Wing widths from the config are multiplied by 1000 before being passed
                        // to getWingRegionsRates.
                        float leftWings = fpConfig.mDeconvolutionAtomicElement.mLeftWings[i]*1000;
                        float rightWings = fpConfig.mDeconvolutionAtomicElement.mRightWings[i]*1000;

                        // This call takes no spectrum argument; the wing rate comes from XRFFunk
                        // for this beam and element only.
                        double spectrumWingRegionsRate = XRFFunk.getWingRegionsRates(beam, mAtomicElements, leftWings, rightWings);

                        double spectrumRegionRate = XRFFunk.calcRawRate(spectrum, beam, mAtomicElements);
                        LOGGER.info("[compton base line] raw rate {}, z {}, beam {} ", spectrumRegionRate, mAtomicElements, beam);

                        double comptonWingsRegionRate = rates.getWingsRegion();
                        double comptonRegionRate = rates.getElementRegion();

                        // The reference element-region rate is scaled by measured wings over
                        // reference wings, falling back to 1 when the reference wing rate is zero.
                        // For example, wings 50 over 25 give a factor of 2, so a raw rate of 100
                        // and a reference region rate of 10 give 100 - 2 * 10 = 80.
                        double normalizeFactor = comptonWingsRegionRate != 0 ? spectrumWingRegionsRate / comptonWingsRegionRate : 1;

                        double rate = spectrumRegionRate - normalizeFactor * comptonRegionRate;

                        // Twice the square root of rate over live time: a rate of 80 over a live
                        // time of 20 gives 2 * sqrt(4) = 4. A negative rate yields NaN from
                        // Math.sqrt.
                        float rateUncert = (float) (2 * Math.sqrt(rate / spectrum.getLiveTime()));
                        LOGGER.info("setting rate using compton base line subtraction z: {} rate: {} uncert: {}", mAtomicElements, rate, rateUncert);

                        // Values are added in the order and types the caller's table declares:
                        // int, double, float.
                        ratesTable.addRow(mAtomicElements, rate, rateUncert);
                    }
                }
            }
        }
    }

    /**
     * Merges per-element rates from two sources into ratesTable rows of (beam, line, rate,
     * uncertainty), in config element order. Elements of the IMD type take their rate from the IMD
     * result of their beam. Elements of the Compton type take the first Compton row with their
     * atomic number. Nothing is added when the deconvolution config or its element or type arrays
     * are absent.
     */
    private static void fillRates(FPConfigFile fpConfig, List<XRFQuantResult> quantResultsIMD, ArrayTable comptonRates, ArrayTable ratesTable) {

        XRFDeconvolutionAtomicElement decAtomicElem = fpConfig.mDeconvolutionAtomicElement;

        int mAtomicElements[] = decAtomicElem != null ? decAtomicElem.getAtomicElements() : null;
        int mDeconvolutionTypes[] = decAtomicElem != null ? decAtomicElem.getDeconvolutionTypes() : null;
        int mBeams[] = decAtomicElem != null ? decAtomicElem.getBeams() : null;

        if(null == decAtomicElem || null == mAtomicElements || null == mDeconvolutionTypes) {
            return;
        }

        for(int i = 0; i< mAtomicElements.length; i++) {
            int mAtomicElement = mAtomicElements[i];
            int beam = mBeams[i];
            int deconvolutionType = mDeconvolutionTypes[i];

            // type 0: IMD deconvolution, type 2: Compton baseline subtraction
            if(deconvolutionType == FPConfigFile.DECONVOLUTION_TYPE_JALRADEX) {
                // quantResultsIMD is indexed by beam; a beam past its end or a null placeholder
                // yields no rows for that element.
                XRFQuantResult quantResultIMD = beam <  quantResultsIMD.size() ? quantResultsIMD.get(beam) : null;
                int resultSize = quantResultIMD != null ? quantResultIMD.atomicNums.length : 0;
                for (int j = 0; j < resultSize; j++) {
                    int z = quantResultIMD.atomicNums[j];
                    float rate = quantResultIMD.deconvolveIntensities[j];
                    float uncert = quantResultIMD.deconvolveIntensityStdUncertainties[j];

                    // The scan stops at the first matching Z for which a line was found; if no
                    // line exists for that beam it keeps scanning for another entry with the same
                    // Z.
                    if (mAtomicElement == z && addRowForElement(fpConfig, ratesTable, z, rate, uncert, beam)) {
                        break;
                    }
                }
            }
            else if (deconvolutionType == FPConfigFile.DECONVOLUTION_TYPE_COMPTON_BASE_LINE_SUB) {
                // Column 0 is scanned in order, since rows are appended in config element order
                // and need not be sorted. A negative result means the element is absent.
                int row = -1;
                // comptonRates rows carry no beam, so when several beams produced a row for the
                // same Z, the first one appended wins.
                int[] comptonAtomicNums = (int[]) comptonRates.getColumn(0);
                for (int k = 0; k < comptonAtomicNums.length; k++) {
                    if (comptonAtomicNums[k] == mAtomicElement) {
                        row = k;
                        break;
                    }
                }
                // The line must exist in this element's configured beam; the Compton row must also
                // exist, or only a warning is logged.
                XRFLine line = findLineByElement(fpConfig.getLinesForBeam(beam), mAtomicElement);
                if (line != null && row > -1)
                {
                    double rate = comptonRates.getDouble(row, 1);
                    float uncert = comptonRates.getFloat(row, 2);
                    LOGGER.info("setting rate using compton base line subtraction z: {} rate: {}", mAtomicElement, rate);
                    // The double rate from the Compton table is narrowed to float to fit the rates
                    // table's column type.
                    ratesTable.addRow(beam, line, (float) rate, uncert);
                }
                else
                {
                    LOGGER.warn("no line found or can not retrive compton base line subtraction rate for atomic num: {}.", mAtomicElement);
                }
            }
        }
    }

    /**
     * Linear search returning the first line with the given atomic number, or null when none
     * matches.
     */
    private static XRFLine findLineByElement(XRFLine[] lines, int atomicNum)
    {
        for (XRFLine line : lines)
        {
            if (line.atomicNum == atomicNum)
            {
                return line;
            }
        }

        return null;
    }

    /**
     * Returns true only when a row was added, which lets fillRates stop scanning IMD entries for
     * this element.
     */
    private static boolean addRowForElement(FPConfigFile fpConfig, ArrayTable ratesTable, int atomicNum, float rate, float uncert, int beam)
    {
        XRFLine line = findLineByElement(fpConfig.getLinesForBeam(beam), atomicNum);
        if (line != null)
        {
            ratesTable.addRow(beam, line,  rate, uncert);
            return true;
        }
        else
        {
            LOGGER.warn("no line found for atomic num: {}", atomicNum);
            return false;
        }
    }

    /**
     * Creates an algorithm for processing by loading the fp config and the calibration file, then
     * registering each beam's configured lines with configLines. It returns null after a dialog if
     * either load returns nonzero. The caller owns the result and releases it.
     */
    private static FPRateAlgorithm getFPRateAlgorithmForProcessing(final NGXModel model, final FPConfigFile fpConfig)
    {
        FPRateAlgorithm fpAlgorithm = new FPRateAlgorithm();
        ModeConfiguration modeCfg = model.getModeConfiguration();
        String cfgFilePath = ModeConfigUtils.getConfigFileName(modeCfg, "fp", ".cfg");

        if (0 != fpAlgorithm.loadFromConfigFile(cfgFilePath)) {
            showErrorMessage("Failed to load FP config file", "Config file error");
            return null;
        }

        String calFilePath = ModeConfigUtils.getConfigFileName(modeCfg, "cal", ".json");
        if (0 != fpAlgorithm.loadCalibrationFile(calFilePath)) {
            showErrorMessage("Failed to load Calibration file", "Calibration file error");
            return null;
        }

        for (int beam = 0; beam < fpConfig.getNumBeams(); ++beam)
        {
            fpAlgorithm.configLines(beam, fpConfig.getLinesForBeam(beam));
        }

        return fpAlgorithm;
    }

    /**
     * Returns null after a dialog when the fp config file is absent, or null from readFpCfgFile
     * when it cannot be read.
     */
    public static FPConfigFile getFpCfgFile(NGXModel model){
        ModeConfiguration modeCfg = model.getModeConfiguration();
        File cfgFile = ModeConfigUtils.getConfigFile(modeCfg, "fp", ".cfg");

        if (!cfgFile.exists()) {
            showErrorMessage("No config file", "Config file missing");
            return null;
        }
        return readFpCfgFile(cfgFile);
    }



    /**
     * For each acquisition with a stored analysis result, runs IMD and Compton deconvolution per
     * beam and passes the qualifying rates to a fresh FP algorithm, iterating it ten times per
     * beam. It then turns the chemistry into renormalized entries with light elements combined
     * into one basket, saves them on the result and marks the result processed. A failure in one
     * standard is shown in a dialog and the next standard is tried.
     */
    public static void processSpectrum(final NGXModel model)
    {

        // The mode name is only used as an argument to the debug dump.
        final String mode = model.getModeConfiguration().getName();
        final Collection<? extends IStandard> standards = model != null ? model.getStandards() : null;

        // Unlike performCalibration, an empty standard set returns without any message.
        if (standards == null || standards.isEmpty()) {

            return;
        }



        FPConfigFile fpConfig = getFpCfgFile(model);
        if (null == fpConfig) return;


        List<ComptonBaseLineSubtractionLERates> cbsRates = getCbsLeRates(model);
        if (cbsRates.isEmpty()) return;

        String imConfigFilePath = ModeConfigUtils.getConfigFileName(model.getModeConfiguration(), "IM", ".cfg");
        XRFFunk.setTubeType(MainFrame.mTubeType);
        if (XRFFunk.initializeIMDforMode(imConfigFilePath) != 0) {
            showErrorMessage("Failed to initialize IMD", "IMD error");
            return;
        }

        List<AcquisitionParamsUtil.Requirement> requirements = FPComputeProcess.getRequirements(model.getModeConfiguration());

        SqliteDbObjLoader dbObjLoader = SqliteDbObjLoader.getInstance();
        for (IStandard std : standards){
            try {
            List<NGXAcquisition> acqs = dbObjLoader.getAcquisitionsForStandard(std.getId());
                if (null == acqs || acqs.isEmpty()) {
                    LOGGER.warn("no acquisitions for standard: {}", std.getName());
                    continue;
                }
            for (NGXAcquisition acq : acqs){
                // The beam from the database only selects which stored result to update; spectra
                // are still taken as beams by their position.
                int beam = dbObjLoader.getBeamForAcquisition(acq);
                // Acquisitions without a stored result are skipped without deconvolution.
                AnalysisResult result = dbObjLoader.getResultForAcquisition(acq, beam);

                // debug output
                XRFQuantResult debugChemResult = new XRFQuantResult();
                // Three parallel debug lists with one entry per distinct atomic number across all
                // beams; a later beam overwrites an earlier value for the same Z.
                ArrayList<Integer> debugAtomicNumsList = new ArrayList<>();//atomicNums
                ArrayList<Float> debugRatesList = new ArrayList<>();//rates
                ArrayList<Float>  debugRateUncertaintiesList = new ArrayList<>();  //rateUncertainties

                if(result != null) {
                    // A new algorithm is built per acquisition and released in the finally block;
                    // a null here returns from the whole method, abandoning the remaining
                    // acquisitions and standards.
                    FPRateAlgorithm fpRateAlgorithm = getFPRateAlgorithmForProcessing(model, fpConfig);
                    if(null == fpRateAlgorithm) return;
                    try {

                    Collection<Spectrum> spectraDataArray = acq.getSpectra();

                    // When there are no spectra, nothing is saved and the result is not marked
                    // processed, though the algorithm is still released.
                    if (null != spectraDataArray && !spectraDataArray.isEmpty())  {

                        int conditionCode = 0;
                        List<XRFQuantResult> quantResultsIMD = new ArrayList<>();
                        // The LE rate is set only by the beam-0 spectrum; if that spectrum fails
                        // the requirements, 0 is passed for every beam.
                        double leRate = 0, leRateUncertainty = 0;
                        for (Spectrum spectraData : spectraDataArray) {
                            if (FPComputeProcess.meetsRequirements(requirements, spectraData)) {

                                JsonObject jsonSpectraData = ReprocessingUtils.toJson(spectraData);
                                XRFSpectrum spectrum = new Gson().fromJson(jsonSpectraData, XRFSpectrum.class);
                                XRFQuantResult quantResult = XRFFunk.deconvolveIMD(conditionCode, spectrum, null);
                                quantResultsIMD.add(quantResult);

                                //Getting Compton Subtraction Parameters
                                ArrayTable comptonRates = ArrayTable.createWithColumnTypes(int.class, double.class, float.class);
                                // comptonRates is recreated for each spectrum, so it holds only
                                // rows computed for this beam.
                                comptonBaseLineSubtractionDeconvolve(spectrum, fpConfig, comptonRates, cbsRates, conditionCode);

                                    // The rates table is rebuilt from all IMD results gathered so
                                    // far, so it holds rows of earlier beams too; fillFPRates
                                    // keeps only this beam's rows.
                                    ArrayTable ratesTable = ArrayTable.createWithColumnTypes(int.class, XRFLine.class, float.class, float.class);
                                    fillRates(fpConfig, quantResultsIMD, comptonRates, ratesTable);

                                // fpRates and fpUncertainities are aligned by index with this
                                // beam's configured lines.
                                XRFLine[] xrfLinesFromFPConfig = fpConfig.getLinesForBeam(conditionCode);
                                float[] fpRates = new float[xrfLinesFromFPConfig.length];
                                float[] fpUncertainities = new float[xrfLinesFromFPConfig.length];

                                fillFPRates(ratesTable, fpRates, fpUncertainities, xrfLinesFromFPConfig, conditionCode);
                                // LE uncertainty is sqrt(rate / live time): 400 over 25 gives
                                // sqrt(16) = 4.
                                if (conditionCode == 0) {
                                    leRate = getLERate(spectraData, fpConfig);
                                    leRateUncertainty = Math.sqrt(leRate / spectraData.getLiveTime());
                                }

                                    // The final flag is true only for beam 0.
                                    fpRateAlgorithm.setRates(conditionCode, (float)leRate, fpRates, fpUncertainities, conditionCode == 0);

                                // debug output
                                for (int i = 0; i < fpRates.length; i++) {
                                    // The int is boxed for List.indexOf, so the match is by value.
                                    int debugIndex = debugAtomicNumsList.indexOf(xrfLinesFromFPConfig[i].atomicNum);
                                    if (debugIndex >= 0) {
                                        debugRatesList.set(debugIndex, fpRates[i]);
                                        debugRateUncertaintiesList.set(debugIndex, fpUncertainities[i]);
                                    } else {
                                        debugAtomicNumsList.add(xrfLinesFromFPConfig[i].atomicNum);
                                        debugRatesList.add(fpRates[i]);
                                        debugRateUncertaintiesList.add(fpUncertainities[i]);
                                    }
                                }
                                // iterate the FP solver for this beam
                                for (int i = 0; i < 10; ++i) fpRateAlgorithm.process(conditionCode);
                            } else {
                                // The null keeps quantResultsIMD indexed by beam for later
                                // fillRates calls.
                                quantResultsIMD.add(null);
                            }
                            ++conditionCode;
                        }

                        // The chemistry is read once after all beams have been set and processed.
                        FPChemResult chemResult = fpRateAlgorithm.getChemResult();
                        if (chemResult != null && chemResult.atomicNums != null && chemResult.percents != null && chemResult.percentUncertaintys != null) {
                            Set<AtomicElement> lightElements = EnumSet.noneOf(AtomicElement.class);
                            // The light-element set is taken from the config for the last
                            // spectrum's index.
                            lightElements.addAll(fpConfig.getLEElements(spectraDataArray.size() - 1));
                            List<IChemInfo> chemInfoList = new ArrayList<>(chemResult.atomicNums.length);
                            for (int i = 0; i < chemResult.atomicNums.length; ++i) {
                                ChemInfo chemInfo = new ChemInfo();
                                chemInfo.setAtomicNumber(chemResult.atomicNums[i]);
                                chemInfo.setPercent(chemResult.percents[i]);
                                chemInfo.setUncertainty(chemResult.percentUncertaintys[i]);
                                chemInfoList.add(chemInfo);
                            }

                            // The order matters: LE entries are first scaled so that all entries
                            // total 100, then merged into one basket, then the whole list is
                            // scaled to 100 once more.
                            renormalizeLE(chemInfoList, lightElements, null);
                            createLEBasket(chemInfoList, lightElements, leRate, leRateUncertainty);
                            renormalize(chemInfoList, null);
                            result.setChemistry(chemInfoList);
                            // Results are saved only when every chemistry array is present.
                            SqliteDbObjLoader.getInstance().saveResult(result, true);
                        }

                        // The result is marked processed even when no chemistry was saved.
                        dbObjLoader.setProcessedStateForResult(result, true);

                        XRFQuantResult chemResultForLog = convertFPChemResultToXRFQuantResult(debugAtomicNumsList, debugRatesList, debugRateUncertaintiesList, chemResult, std);

                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty(STANDARD_NAME_KEY, std.getName());
                        jsonObject.addProperty(TEST_ID_KEY, String.valueOf(result.getTestId()));
                        // conditionCode has been incremented past the last spectrum, so
                        // subtracting 1 gives the last spectrum's index.
                        jsonObject.addProperty(CONDITION_CODE_KEY, String.valueOf(conditionCode - 1));

                        JsonObject debugInfo = new JsonObject();
                        debugInfo.add(DATA_KEY,jsonObject);

                        XRFFunk.dumpDebugOutput(chemResultForLog, debugInfo.toString(), mode, false);

                    }

                    } finally {
                        fpRateAlgorithm.release();
                    }

                }

            }
                } catch (Throwable ex) {
                    // Errors are logged and shown to the user, and processing moves on to the next
                    // standard.
                    showErrorMessage("error processing spectrum: " + ex.getMessage(), "Processing error");
                }
        }
    }

    /**
     * Sums counts of bins whose energy, (slope * bin + offset) / 1000, lies within the config's LE
     * range in keV, bounds inclusive, then divides by live time. With offset 0 and slope 10, bin
     * 150 maps to 1.5. Each count is cast to float before adding, and a zero live time gives an
     * infinite or NaN rate.
     */
    private static double getLERate(Spectrum spectraData, FPConfigFile fpConfig) {

        double leRate = 0;
        double[] mcaData = spectraData.getData();
        // The coefficient array must have at least two entries: index 0 is the offset and index 1
        // the slope.
        double energyCalOffset = spectraData.getCoefficients()[0];
        double energyCalSlope = spectraData.getCoefficients()[1];
        for (int i = 0; i < mcaData.length; ++i) {
            double energyatbin = (energyCalSlope*i + energyCalOffset)/1000;
            if (energyatbin >= fpConfig.getMinLEValuekeV() && energyatbin <= fpConfig.getMaxLEValuekeV())
                leRate += (float) mcaData[i];

        }
        leRate = leRate / spectraData.getLiveTime();
        return leRate;
    }


    /**
     * Replaces all light-element entries with one entry carrying their summed percent. The
     * uncertainty applies the LE rate's relative uncertainty to that sum: a rate of 400 with
     * uncertainty 4 is 1 percent, so a sum of 30 gets 0.3. It is 0 when the LE rate is 0.
     */
    private static void createLEBasket(List<IChemInfo> chemInfoList, Set<AtomicElement> lightElements, double leRate, double leRateUncertainty) {
        // Combine all LE elements into a single basket entry
        double lightElementSum = 0;
        // Matches are collected first and removed afterwards, since removing inside the for-each
        // loop would throw ConcurrentModificationException.
        List<IChemInfo> chemWithLE = new ArrayList<>();
        for (IChemInfo chemInfo : chemInfoList) {
            AtomicElement element = AtomicElement.getElementByAtomicNum(chemInfo.getAtomicNumber());
            if (lightElements.contains(element)) {
                lightElementSum = lightElementSum + chemInfo.getPercent();
                chemWithLE.add(chemInfo);
            }
        }

        double lightElementUncertainty = leRate != 0 ? leRateUncertainty *lightElementSum/leRate : 0;
        for (IChemInfo chemInfo: chemWithLE) {
            chemInfoList.remove(chemInfo);
        }

        // The basket entry is added only for a positive sum, with Hydrogen's atomic number and
        // type code 32.
        if (lightElementSum > 0) {
            ChemInfo leChemInfo = new ChemInfo();
            leChemInfo.setAtomicNumber(AtomicElement.Hydrogen.atomicNumber);
            leChemInfo.setPercent(lightElementSum);
            leChemInfo.setUncertainty(lightElementUncertainty);
            leChemInfo.setType(32);
            chemInfoList.add(leChemInfo);
        }

    }

    /**
     * Scales only the light-element entries so that they take up 100 minus the non-LE total,
     * floored at 0. For example, non-LE 70 and LE 20 give a scale of 30 / 20 = 1.5. The scaling is
     * skipped when the LE sum is 0, which makes the scale infinite or NaN, and when the scale is
     * within 1e-4 of 1. Entries must be ChemInfo instances for the cast to succeed, and
     * uncertainties scale by the same factor.
     */
    public static void renormalizeLE(List<IChemInfo> chemInfoList, Set<AtomicElement> lightElements, StringBuilder logMsgs) {
        double leSum = 0;
        double nonLESum = 0;
        for (IChemInfo chemInfo : chemInfoList) {
             AtomicElement element = AtomicElement.getElementByAtomicNum(chemInfo.getAtomicNumber());
            double percent = chemInfo.getPercent();

            if (lightElements.contains(element)) {
                leSum += percent;
            } else {
                nonLESum += percent;
            }
        }

        final double newLESum = Math.max(0, 100 - nonLESum);

        double scale = newLESum / leSum;
        if (!Double.isInfinite(scale) && !Double.isNaN(scale) && Math.abs(scale - 1) > 1.0e-4f) {

            if (logMsgs != null) {
                logMsgs.append("LE Normalization Scaling factor: " + newLESum + " / " + leSum + " -> " + scale);
                logMsgs.append("\n");
            }


            for (IChemInfo chemInfo : chemInfoList) {
                AtomicElement element = AtomicElement.getElementByAtomicNum(chemInfo.getAtomicNumber());
                if (lightElements.contains(element)) {
                    double currentPercentVal = chemInfo.getPercent();
                    double newPercentVal = currentPercentVal * scale;
                    if (logMsgs != null) {
                        logMsgs.append("LE Scaling: " + element.symbol + ": " + currentPercentVal + " x " + scale + " -> " + newPercentVal);
                        logMsgs.append("\n");
                    }

                    ChemInfo ci = (ChemInfo)chemInfo;
                    ci.setPercent(newPercentVal);
                    ci.setUncertainty(chemInfo.getUncertainty() * scale);
                }
            }
        }

    }


    /**
     * Scales every entry so the percents total 100: a total of 80 gives a scale of 1.25. It is
     * skipped for a zero total, which gives an infinite or NaN scale, or when the scale is within
     * 1e-4 of 1. The normalization line is logged even when no scaling is applied, and entries
     * must be ChemInfo instances.
     */
    public static void renormalize(List<IChemInfo> chemInfoList, StringBuilder logMsgs)
    {
        double overallPercent = 0;


        for (IChemInfo chemInfo : chemInfoList) {
            overallPercent += chemInfo.getPercent();
        }

        double scale = 100 / overallPercent;

        if (logMsgs != null)
        {
            logMsgs.append("Normalization Value: 100 / " + overallPercent + " -> " + scale);
            logMsgs.append("\n");
        }


        if (!Double.isInfinite(scale) && !Double.isNaN(scale) && Math.abs(scale - 1) > 1.0e-4f) {

            for (IChemInfo chemInfo : chemInfoList) {

                AtomicElement element = AtomicElement.getElementByAtomicNum(chemInfo.getAtomicNumber());

                double currentPercentVal = chemInfo.getPercent();
                double newPercentVal = currentPercentVal * scale;
                if (logMsgs != null) {
                    logMsgs.append(element.symbol + ": " + currentPercentVal + " x " + scale + " -> " + newPercentVal);
                    logMsgs.append("\n");
                }

                ChemInfo ci = (ChemInfo)chemInfo;
                ci.setPercent(newPercentVal);
                ci.setUncertainty(chemInfo.getUncertainty() * scale);
            }
        }
    }



    /**
     * For each configured line j, looks for rows in ratesTable with the same atomic number and a
     * beam equal to conditionCode. Index j gets 0 unless a matching row passes the threshold, and
     * when several rows qualify the last one wins. A rate of 9 with uncertainty 3 is kept, while 8
     * with the same uncertainty leaves 0. Output arrays must be at least as long as
     * xrfLinesFromFPConfig.
     */
    private static void fillFPRates(ArrayTable ratesTable, float[] fpRates, float[] fpUncertainities, XRFLine[] xrfLinesFromFPConfig, int conditionCode) {

        final int[] beams = (int[]) ratesTable.getColumn(0);
        XRFLine[] xrfLines  = (XRFLine[]) ratesTable.getColumn(1);
        float[] rates  = (float[]) ratesTable.getColumn(2);
        float[] uncertainities  = (float[]) ratesTable.getColumn(3);
        int j = 0;
        for (XRFLine line : xrfLinesFromFPConfig) {

            fpRates[j] = 0;
            fpUncertainities[j] = 0;

            for (int i = 0; i < xrfLines.length; ++i) {
                if (line.atomicNum == xrfLines[i].atomicNum && beams[i] == conditionCode)
                {
                    if (rates[i] >= 3.0*uncertainities[i]) // keep only rates at least three times their uncertainty
                    {

                        fpRates[j] = rates[i];
                        fpUncertainities[j] = uncertainities[i];

                    }
                }
            }
            ++j;

        }
    }

    /**
     * Builds a debug quant result from the collected rates and, for each atomic number, the
     * chemistry percent and uncertainty with the same Z. Percents and uncertainties default to 0
     * when the element is absent or NaN, and each assay value comes from the standard.
     */
    private static XRFQuantResult convertFPChemResultToXRFQuantResult(ArrayList<Integer> debugAtomicNumsList, ArrayList<Float> debugRatesList, ArrayList<Float> debugRateUncertaintiesList, FPChemResult chemResult, IStandard std) {
        int numElements = debugAtomicNumsList.size();
        int[] atomicNums = new int[numElements];
        float[] rates = new float[numElements];
        float[] rateUncertainties = new float[numElements];
        float[] percents = new float[numElements];
        float[] percentUncertainties = new float[numElements];
        float[] assays = new float[numElements];


        for (int i = 0; i < numElements; i++) {
            atomicNums[i] = debugAtomicNumsList.get(i);
            rates[i] = debugRatesList.get(i);
            rateUncertainties[i] = debugRateUncertaintiesList.get(i);

            for (int j = 0; j < chemResult.atomicNums.length; j++) {
                if (chemResult.atomicNums[j] == atomicNums[i]) {
                    percents[i] = Double.isNaN(chemResult.percents[j])? 0 : chemResult.percents[j];
                    percentUncertainties[i] = Double.isNaN(chemResult.percentUncertaintys[j]) ? 0 : chemResult.percentUncertaintys[j];
                }
            }
            assays[i] = (float) com.jalradex.ngdata.utils.StandardUtils.getAssayByAtomicNumber(std, atomicNums[i]);


        }
        XRFQuantResult debugChemResult = new XRFQuantResult(atomicNums, percents, percentUncertainties);
        debugChemResult.setAssays(assays);
        debugChemResult.setDeconvolveIntensities(rates);
        debugChemResult.setDeconvolveIntensityStdUncertainties(rateUncertainties);
        return debugChemResult;
    }

}
