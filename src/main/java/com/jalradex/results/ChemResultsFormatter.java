/*
 * Turns a list of raw chemistry readings into display-ready results. format() first builds one
 * FormattedChemResult per reading. It then runs fixed steps in order: add nominal grade values,
 * mark or drop the LE entry, convert mapped elements to oxides, append computed formula entries,
 * filter, evaluate pass/fail against active formulas, and sort. Last, it renders the value,
 * uncertainty and grade-range strings. Every setting arrives through a setter and is kept in a
 * field, and mResultDisplayChemData is the working list that each step mutates or replaces. The
 * setters must be called before format(); setApplicationType also resets the threshold used for
 * Auto unit selection.
 */
package com.jalradex.results;

import com.jalradex.ActionLevelResult;
import com.jalradex.ApplicationType;
import com.jalradex.ArrayTable;
import com.jalradex.AtomicElement;
import com.jalradex.ElementSortOrder;
import com.jalradex.GenericConstants;
import com.jalradex.OxideCompound;
import com.jalradex.Unit;
import com.jalradex.displayutils.UnitTypeFormatter;
import com.jalradex.ngdata.model.IChemInfo;
import com.jalradex.ngdata.model.IChemResultsFormatter;
import com.jalradex.ngdata.model.IFormattedChemResult;
import com.jalradex.ngdata.model.IFormula;
import com.jalradex.ngdata.model.IGrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The instance is stateful and nothing is reset between format() calls. The returned list holds
 * the same objects as the internal working list.
 */
public class ChemResultsFormatter implements IChemResultsFormatter {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChemResultsFormatter.class.getSimpleName());
    private static final int CORRECT_PRECISION_INDEX = 1;
    private static final int AUTO_PRECISION = 0;
    /**
     * Used by adjustRaPrecision for RA values above 10. getStringForValue forwards one less than
     * this to the formatter.
     */
    private static final int PRECISION_TWO_SIGNS = 2;
    private static final int PRECISION_THREE_SIGNS = 3;
    /**
     * Shown in place of large soil values. createFormattedResults also compares the rendered text
     * against it to blank out the uncertainty.
     */
    private static final String SOIL_PERCENT_GREATERTHAN_TEN = ">10%";
    private static final double SOIL_TEN_PERCENT_THRESHOLD = 10.0;
    /**
     * Shown in place of large lead readings in lead paint mode. The uncertainty check in
     * createFormattedResults does not compare against this text.
     */
    private static final String LEADPAINT_GREATERTHAN_TEN = ">10";
    private static final double LEADPAINT_TEN_MGCM2_THRESHOLD = 10.0;
    /**
     * Returned for infinite values, and shown for non-detected entries when mShowChemLessLODAsND
     * is set.
     */
    private static final String NON_DETECT = "ND";
    private static final String LESS_THAN = "<";
    private static final String PLUS_MINUS = "\u00b1 ";
    private static final String NAN = "NaN";
    public static final String UNIT_AUTO = "Auto";
    public static final String UNIT_PPM = "PPM";
    private static final String LE_NAME = "LE";
    private static final String NOM = "nom";
    /**
     * Auto unit selection switches to PPM below mThreshold. initThreshold picks this value when
     * the application type does not support grade matching, and the alloy value otherwise.
     */
    private static final float DEFAULT_PPM_THRESHOLD = 1f;
    private static final float DEFAULT_ALLOY_BASED_THRESHOLD = 0.001f;

    private boolean mIsAdvancedLoggingEnabled;

    private boolean mIsAvg;
    // The data for display. Once created by reading results, we do the rest of calculations based on this.
    private List<FormattedChemResult> mResultDisplayChemData;
    /**
     * Source readings. Read by makeInitialDisplayData, hasLE, getLeElements and adjustForNominal.
     */
    private List<IChemInfo> mChemResults;
    /**
     * A null list disables filtering by element. The list also defines the Custom sort order.
     */
    private List<AtomicElement> mPreferredAtomicElements;
    /**
     * Passed to every comparator in sortResults.
     */
    private List<AtomicElement> mFixedElements;
    private Map<AtomicElement, OxideCompound> mMappedOxides;
    /**
     * Keyed by formula name; a duplicate name keeps the last formula. evaluatePFCriteria looks
     * results up here by their display name.
     */
    private Map<String, IFormula> mActiveFormulasMap;
    //user defined names for elements
    private Map<AtomicElement, String> mElementDisplayNames;
    private Map<AtomicElement, String> mElementDescriptions;

    /**
     * -1 means unset. adjustForNominal stops its nominal fill at sodium when this is 1, or when it
     * is -1 and there are exactly 2 spectra.
     */
    private int mConditionCode = -1;
    private int mNumSpectra = 0;

    //user settings
    private String mDisplayUnit;
    /**
     * Multiplier applied to a reading's uncertainty to give the displayed uncertainty.
     */
    private float mDisplaySigma;
    /**
     * Multiplier applied to a reading's uncertainty to give the LOD used for the non-detect test.
     */
    private float mLodSigma;
    private IGrade mGrade;
    private ApplicationType mType;
    private boolean mShowNonDetectedElements;
    private boolean mShowChemLessLODAsND;
    private boolean mIsLeEstimationEnabled;
    private boolean mIsPercentMaskingEnabled;
    private boolean mDisplayNominalChem;
    private boolean mRenormalize;
    /**
     * 0 selects automatic precision in getStringForValue.
     */
    private int mPrecision;
    private boolean mShowUnits;
    private boolean mShowUncertaintyPlusMinus;

    //If true, values are shown as they are, without the ">10" masking
    private boolean mShowActualValue = false;
    private ElementSortOrder mSortOrder;

    private boolean mPrecisionCalculation = false;

    /**
     * Stays at the alloy value until setApplicationType calls initThreshold.
     */
    private float mThreshold = DEFAULT_ALLOY_BASED_THRESHOLD;
    /**
     * Passed to each pass/fail evaluator.
     */
    private double mNSigma;

    private boolean mLeadPaintAdvancedMode = false;

    /**
     * Starts with an empty list so the later format steps can run even when no chemistry results
     * were set.
     */
    public ChemResultsFormatter() {
        mResultDisplayChemData = new ArrayList<>();

    }

    @Override
    public void setIsAdvancedLoggingEnabled(boolean isAdvancedLoggingEnabled) {
        this.mIsAdvancedLoggingEnabled = isAdvancedLoggingEnabled;
    }

    @Override
    public void setApplicationType(ApplicationType appType) {
        this.mType = appType;
        // The Auto unit threshold depends on the application type, so it is recomputed whenever
        // the type changes.
        initThreshold();
    }

    @Override
    public void setChemistryResults(List<IChemInfo> chemResults) {
        this.mChemResults = chemResults;
    }

    @Override
    public void setGrade(IGrade grade) {
        this.mGrade = grade;
    }

    public IGrade getGrade() {
        return mGrade;
    }

    @Override
    public void setIsAverage(boolean isAverage) {
        mIsAvg = isAverage;
        // Averages force non-detected elements to be shown. A later call to
        // setShowNonDetectedElements(false) still overrides this, so call order matters.
        if (isAverage)
            mShowNonDetectedElements = true;
    }

    @Override
    public void setShowNonDetectedElements(boolean showNonDetectedElements) {
        this.mShowNonDetectedElements = showNonDetectedElements;
    }

    public void setLeadPaintAdvancedMode(boolean leadPaintAdvancedMode) {
        mLeadPaintAdvancedMode = leadPaintAdvancedMode;
    }

    @Override
    public void setShowChemLessLODAsND(boolean showChemLessLODAsND) {
        this.mShowChemLessLODAsND = showChemLessLODAsND;
    }


    @Override
    public void setDisplaySigma(float displaySigma) {
        this.mDisplaySigma = displaySigma;
    }

    @Override
    public void setLodSigma(float lodSigma) {
        this.mLodSigma = lodSigma;
    }

    @Override
    public void setActiveFormulas(List<? extends IFormula> activeFormulas) {
        // A new map is built on every call, so passing null clears all formulas.
        mActiveFormulasMap = new HashMap<>();
        if (activeFormulas != null) {
            for (IFormula formula : activeFormulas) {
                mActiveFormulasMap.put(formula.getName(), formula);
            }
        }
    }

    @Override
    public void setOxides(Map<AtomicElement, OxideCompound> mappedOxides){
        this.mMappedOxides = mappedOxides;
    }
    @Override
    public void setPreferredElements(List<AtomicElement> preferredElements) {
        this.mPreferredAtomicElements = preferredElements;
    }

    public void setFixedElements(List<AtomicElement> fixedElements) {
        this.mFixedElements = fixedElements;
    }

    @Override
    public void setSortOrder(ElementSortOrder sortOrder) {
        this.mSortOrder = sortOrder;
    }

    @Override
    public void setDisplayUnit(String displayUnit) {
        this.mDisplayUnit = displayUnit;
    }

    @Override
    public void setPrecision(int precision) {
        this.mPrecision = precision;
    }

    @Override
    public void setShowUncertaintyPlusMinus(boolean showUncertaintyPlusMinus) {
        this.mShowUncertaintyPlusMinus = showUncertaintyPlusMinus;
    }

    @Override
    public void setShowUnits(boolean showUnits) {
        this.mShowUnits = showUnits;
    }

    @Override
    public void setBeamCondition(int conditionCode) {
        this.mConditionCode = conditionCode;
    }

    @Override
    public void setNumSpectra(int numSpectra) {
        this.mNumSpectra = numSpectra;
    }

    @Override
    public void setLeEstimationEnabled(boolean isLeEstimationEnabled) {
        this.mIsLeEstimationEnabled = isLeEstimationEnabled;
    }

    public void setPercentMaskingEnabled(boolean isEnabled) {
        this.mIsPercentMaskingEnabled = isEnabled;
    }

    @Override
    public void setDisplayNominalChemEnabled(boolean displayNominalChemEnabled) {
        this.mDisplayNominalChem = displayNominalChemEnabled;
    }

    @Override
    public void setRenormalize(boolean renormalize) {
        this.mRenormalize = renormalize;
    }

    @Override
    public void setUseSettingsInTest(boolean useSettingsInTest) {

    }

    @Override
    public void setNeedToShowActualValue(boolean needToShowActualValue) {
        this.mShowActualValue = needToShowActualValue;
    }

    public void setPrecisionCalculation(boolean precisionCalculationEnabled){
        this.mPrecisionCalculation = precisionCalculationEnabled;
    }

    public void setNSigma(double nSigma) {
        this.mNSigma = nSigma;
    }

    public void setElementDisplayNames(Map<AtomicElement, String> elementDisplayNames) {
        this.mElementDisplayNames = elementDisplayNames;
    }

    public void setElementDescriptions(Map<AtomicElement, String> elementDescriptions) {
        this.mElementDescriptions = elementDescriptions;
    }

    private void initThreshold() {
        // A null type counts as supporting grade match and keeps the alloy threshold.
        if (mType != null && !mType.isGradeMatchSupported()) {
            mThreshold = DEFAULT_PPM_THRESHOLD;
        } else {
            mThreshold = DEFAULT_ALLOY_BASED_THRESHOLD;
        }
    }

    @Override
    public List<IFormattedChemResult> format() {
        // The list is rebuilt only when chemistry results are set; otherwise the previous working
        // list is processed again.
        makeInitialDisplayData();
        adjustForNominal(); // NOTE: Call this before "filterChemistryElements" methods
        applyOrRemoveLe();
        applyOxides(); // NOTE: Call this before "filterChemistryElements" methods
        createCustomFormulas(); // NOTE: Call this before "filterChemistryElements" methods
        // Formula and LE entries survive this filter whatever the preferred element list says, so
        // they must already be in the list.
        filterChemistryElements();
        // Runs after filtering, so only entries that will be shown get an action level result.
        evaluatePFCriteria();
        sortResults();
        // Format results and return
        return createFormattedResults();
    }

    private void makeInitialDisplayData() {
        if (mChemResults != null) {
            mResultDisplayChemData = new ArrayList<>();
            for (IChemInfo chemInfo : mChemResults) {
                boolean isInvalid = false;
                // When bit 0x4000 of the type is set, the reading is taken as-is. Its raw
                // uncertainty is used, non-detect comes from bit 0x8000, no sigma scaling or LOD
                // test is applied, and it is never marked invalid.
                boolean isElementPro = (chemInfo.getType() & 0x4000)>0;
                double uncert;
                double displaySigmaDivergence;
                double lodSigmaDivergence;
                boolean isNonDetect;
                if (isElementPro)
                {
                    displaySigmaDivergence = 0;
                    lodSigmaDivergence = 0;
                    uncert = chemInfo.getUncertainty();
                    isNonDetect = (chemInfo.getType() & 0x8000)>0;
                }
                else
                {
                    // For example, uncertainty 0.02 with display sigma 3 gives a displayed
                    // uncertainty of 0.06.
                    displaySigmaDivergence = chemInfo.getUncertainty() * mDisplaySigma;
                    lodSigmaDivergence = calculateDisplayLOD(chemInfo);
                    // A reading is non-detect if bit 8 is set or its percent is below the LOD. For
                    // example, percent 0.05 with uncertainty 0.02 and LOD sigma 3 gives an LOD of
                    // 0.06, so it is non-detect.
                    isNonDetect = (chemInfo.getType() & 8)>0 || chemInfo.getPercent() < lodSigmaDivergence;
                    // The LOD replaces the displayed uncertainty only for non-detects that will be
                    // shown as ND. createFormattedResults then renders that LOD with a "<" prefix.
                    uncert = ((mShowChemLessLODAsND && mShowNonDetectedElements && isNonDetect) ? lodSigmaDivergence : displaySigmaDivergence);
                    isInvalid = (chemInfo.getType() & 1)>0;
                }
                AtomicElement element = AtomicElement.getElementByAtomicNum(chemInfo.getAtomicNumber());
                //  user display name by default, or element's symbol, if there is no display name is user defined
                String displayName = mElementDisplayNames != null && mElementDisplayNames.containsKey(element) ?
                        mElementDisplayNames.get(element) :
                        element.symbol;
                //  user description, or element's name
                String description = mElementDescriptions != null && mElementDescriptions.containsKey(element) ?
                        mElementDescriptions.get(element) :
                        element.name();

                // Element, display name, description, percent, and the uncertainty chosen above
                // (sigma-scaled, or the LOD).
                FormattedChemResult displayChemData = new FormattedChemResult(element, displayName, description, chemInfo.getPercent(), uncert);
                displayChemData.setInvalid(isInvalid);
                displayChemData.setDetected(!isNonDetect);
                // Null when no grade is set or the element has no row in the grade table.
                displayChemData.setGradeRange(getSpecRange(chemInfo.getAtomicNumber()));
                displayChemData.setRa(isElementPro);
                // The raw, unscaled uncertainty is also stored, and evaluatePFCriteria passes it
                // to the pass/fail evaluator.
                displayChemData.setUncertainty(chemInfo.getUncertainty());
                mResultDisplayChemData.add(displayChemData);
            }
        }
    }

    private double calculateDisplayLOD(IChemInfo chemInfo) {
        GenericConstants.AnalysisMode analysisMode = GenericConstants.getAnalysisModeByApplicationType(mType);
        double percent = chemInfo.getPercent();
        double uncertainty = chemInfo.getUncertainty();
        double displayLOD = uncertainty * mLodSigma;
        // Magnesium in alloy mode that is not flagged but falls below the LOD gets a 2-sigma LOD
        // instead. For example, uncertainty 0.1, LOD sigma 3 and percent 0.25: 0.25 is below 0.3,
        // so the LOD becomes 0.2 and the caller treats 0.25 as detected.
        boolean forceSigma2 = chemInfo.getAtomicNumber() == 12 //Magnesium
                && analysisMode == GenericConstants.AnalysisMode.Alloy // only in alloy mode
                && (chemInfo.getType() & 8) <= 0 //not flagged as non-detect
                && percent < uncertainty * mLodSigma; //still considered ND
        if (forceSigma2){
            displayLOD = uncertainty * 2d;
        }
        return displayLOD;
    }

    private Range<Double> getSpecRange(int atomicNumber) {
        ArrayTable gradeSpec = (mGrade != null) ? mGrade.getGradeTable() : null;
        // grade table columns: 0 = atomic number, 1 = min, 2 = max
        int i = gradeSpec != null ? gradeSpec.binarySearch(0, atomicNumber) : -1;
        return i >= 0 ? Range.between(gradeSpec.getDouble(i, 1), gradeSpec.getDouble(i, 2)) : null;
    }

    /**
     * True if any reading has bit 0x20 of its type set.
     */
    private boolean hasLE() {
        if (mChemResults != null) {
            for (IChemInfo chemInfo : mChemResults) {
                if ((chemInfo.getType() & 0x20) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the atomic numbers of readings with bit 0x20 set, which applyOrRemoveLe then
     * matches against the display entries.
     */
    private Set<Integer> getLeElements() { //return set of LE atomic numbers
        Set<Integer> retval = new HashSet<>();
        if (mChemResults != null) {
            for (IChemInfo chemInfo : mChemResults) {
                if ((chemInfo.getType() & 0x20) > 0) {
                    retval.add(chemInfo.getAtomicNumber());
                }
            }
        }
        return retval;

    }

    /**
     * Fills in grade midpoints for light elements that were never measured. When renormalization
     * is on, it scales the detected measured values so that they and the nominal values together
     * come to 100.
     */
    private void adjustForNominal() {
        ArrayTable gradeSpec = (mGrade != null) ? mGrade.getGradeTable() : null;
        if (mDisplayNominalChem) {
            if (mResultDisplayChemData.size() > 0 && gradeSpec != null) {
                List<FormattedChemResult> nominalResults = new ArrayList<>();

                float sumNominal = 0;
                float sumCalculated = 0;

                // The fill runs from atomic number 1 up to sodium under these conditions, and up
                // to scandium otherwise.
                int highestNominalAtomicNum = (mConditionCode == 1
                        || hasLE()
                        || (mConditionCode == -1 && mNumSpectra == 2))
                        ? AtomicElement.Sodium.atomicNumber
                        : AtomicElement.Scandium.atomicNumber;

                for (int i = 1; i <= highestNominalAtomicNum; i++) {
                    AtomicElement element = AtomicElement.getElementByAtomicNum(i);
                    int atomicNum = element.atomicNumber;

                    int gradeRow = gradeSpec.binarySearch(0, atomicNum);
                    if (gradeRow >= 0) {
                        double min = gradeSpec.getDouble(gradeRow, 1);
                        double max = gradeSpec.getDouble(gradeRow, 2);

                        // Midpoint of the grade range; for example, min 1.0 and max 2.0 give 1.5.
                        double nominalValue = min + ((max - min) / 2);
                        boolean found = false;
                        for (IChemInfo data : mChemResults) {
                            if (data.getAtomicNumber() == i) {
                                found = true;
                                break;
                            }
                        }
                        // An element is only added if its grade minimum is positive and no reading
                        // exists for it, whether detected or not.
                        if (min > 0 && !found) {
                            FormattedChemResult nominalElement = new FormattedChemResult(element, nominalValue, 0);
                            nominalElement.setNominal(true);
                            nominalResults.add(nominalElement);
                            sumNominal += nominalValue;
                        }
                    }
                }

                //Renormalize if needed
                if (mRenormalize) {
                    for (FormattedChemResult d : mResultDisplayChemData) {
                        if (d.isNominal() || d.isDetected()) {
                            sumCalculated += d.getValue();
                        }
                    }

                    // For example, nominal values summing to 20 and detected values summing to 90
                    // give (100 - 20) / 90 ≈ 0.889.
                    float factor = (100f - sumNominal) / sumCalculated;

                    for (FormattedChemResult d : mResultDisplayChemData) {
                        if (d.isNominal() || !d.isDetected()) {
                            continue;
                        }

                        double percent = d.getValue();
                        d.setValue(percent * factor);
                        // The uncertainty is scaled by the same factor so that it stays
                        // proportional to the value.
                        d.setPrecision(d.getPrecision() * factor);
                        LOGGER.debug("renormalize calc chem: {} {} ==> {}", d.getName(), percent, d.getValue());
                    }
                }
                // Nominal entries are appended only after renormalization, so their values are
                // never scaled.
                mResultDisplayChemData.addAll(nominalResults);
            }
        }
    }

    private void filterChemistryElements() {
        List<FormattedChemResult> filteredResult = new ArrayList<>();
        for (FormattedChemResult chemResult : mResultDisplayChemData) {
            // Non-detects are dropped unless they are to be shown; nominal entries stay whenever
            // nominal display is enabled.
            if (!mShowNonDetectedElements && !chemResult.isDetected() && !(mDisplayNominalChem && chemResult.isNominal())) {
                continue;
            } else {
                if (chemResult.isFormula() || chemResult.isLe()) {
                    filteredResult.add(chemResult);
                } else {
                    // Plain elements are kept only if no preferred list is set or the list
                    // contains them.
                    if (mPreferredAtomicElements == null || mPreferredAtomicElements.contains(chemResult.getElement())) {
                        filteredResult.add(chemResult);
                    }
                }
            }
        }
        mResultDisplayChemData = filteredResult;
    }

    private void applyOrRemoveLe() {
        Set<Integer> lelements = getLeElements();
        // only the first LE element found is handled
        if (!lelements.isEmpty())
            for (FormattedChemResult chemResult : mResultDisplayChemData) {
                // The break below also ends the loop right after remove, so the for-each never
                // steps over the changed list.
                if (lelements.contains(chemResult.getElement().atomicNumber)) {
                    if (mIsLeEstimationEnabled) {
                        // Renamed to LE, and kept by filterChemistryElements regardless of the
                        // preferred element list.
                        chemResult.setLe(true);
                        chemResult.setName(LE_NAME);
                    } else {
                        mResultDisplayChemData.remove(chemResult);
                    }
                    break;
                }
            }
    }


    private void applyOxides() {
        if (mMappedOxides != null) {
            for (FormattedChemResult chemResult : mResultDisplayChemData) {
                // Only raw elements are converted to their oxide compound
                if (chemResult.isRawElement() && mMappedOxides.containsKey(chemResult.getElement())) {
                    OxideCompound compound = mMappedOxides.get(chemResult.getElement());
                    // The element value is divided by the compound's conversion factor; for
                    // example, 10 with a factor of 0.5 becomes 20.
                    double oxideConversion = chemResult.getValue() / compound.conversion;
                    // Update display data
                    chemResult.setOxide(true);
                    chemResult.setName(compound.name());
                    chemResult.setValue(oxideConversion);
                }
            }
        }
    }

    private void createCustomFormulas() {
        if (mActiveFormulasMap != null && mActiveFormulasMap.size()>0) {
            List<IFormula> formulasToBeCalculated = new ArrayList<>();
            for (String key : mActiveFormulasMap.keySet()) {
                IFormula formula = mActiveFormulasMap.get(key);
                // A formula gets its own result row only if it is complex or its name differs from
                // its definition. Others are used only to look up pass/fail criteria.
                if (isFormulaConsideredAsSeparatedElement(formula)) {
                    formulasToBeCalculated.add(formula);
                }
            }
            if (formulasToBeCalculated.size() > 0) {
                List<FormattedChemResult> complexDisplayChemData = new ArrayList<>();
                for (IFormula formula : formulasToBeCalculated) {

                    // Computed from the current list, which already holds nominal values and
                    // oxides. New rows are collected separately and appended after the loop, so no
                    // formula sees another formula's result.
                    FormulaCalculator.CalculationResult calculationResult=FormulaCalculator.calculate(formula, mResultDisplayChemData, mPrecisionCalculation);
                    double result = calculationResult.getFormulaValue();
                    double precision= calculationResult.getPrecisionValue();
                    FormattedChemResult complexDisplayData = new FormattedChemResult(formula.getName(), formula.getDefinition(), result,precision);
                    complexDisplayData.setIsFormula(true);
                    complexDisplayData.setIsComplex(true);
                    // Marked detected so the non-detect filter never removes it.
                    complexDisplayData.setDetected(true);
                    complexDisplayChemData.add(complexDisplayData);
                }
                mResultDisplayChemData.addAll(complexDisplayChemData);
            }
        }
    }

    private void evaluatePFCriteria() {
        if (mActiveFormulasMap != null && mActiveFormulasMap.size()>0) {
            for (FormattedChemResult displayChemData : mResultDisplayChemData) {
                ActionLevelResult result;
                // Matched by display name, so formula rows and any entry whose name equals a
                // formula name are evaluated.
                IFormula formula = mActiveFormulasMap.get(displayChemData.getName());
                if (formula != null) {
                    BasePassFailEvaluator pfEvaluation = BasePassFailEvaluator.makeEvaluator(formula, mNSigma, mIsAdvancedLoggingEnabled);
                    double percent = displayChemData.getValue();
                    // Throws if the display unit is null. Values are zeroed when no unit is
                    // resolved, or when they fall below the PPM or PPB cutoffs, before evaluation.
                    Unit unit = getUnitType(mDisplayUnit, percent);
                    if (unit == null) {
                        percent = 0;
                    } else if (unit == Unit.PPM && percent < .0001) {
                        percent = 0;
                    } else if (unit == Unit.PPB && percent < 0.0000001) {
                        percent = 0;
                    }
                    result = pfEvaluation.evaluate(percent, displayChemData.getUncertainty());
                    displayChemData.setActionLevelResult(result);
                }
            }
        }
    }

    private void sortResults() {
        if (mSortOrder != null) {
            switch (mSortOrder) {
                case AtomicNumber:
                    // Every comparator receives mFixedElements.
                    Collections.sort(mResultDisplayChemData, new FormattedChemResult.AtomicNumberComparator(mFixedElements));
                    break;
                case Concentration:
                    Collections.sort(mResultDisplayChemData, new FormattedChemResult.ConcentrationComparator(mFixedElements));
                    break;
                case Symbol:
                    Collections.sort(mResultDisplayChemData, new FormattedChemResult.ElementSymbolComparator(mFixedElements));
                    break;
                case Name:
                    Collections.sort(mResultDisplayChemData, new FormattedChemResult.ElementNameComparator(mFixedElements));
                    break;
                case Custom:
                    // Without a preferred list, Custom order leaves the list unsorted.
                    if (mPreferredAtomicElements != null) {
                        Collections.sort(mResultDisplayChemData, new FormattedChemResult.CustomOrderComparator(mFixedElements, mPreferredAtomicElements));
                    }
                    break;
            }
        }
    }

    private String getStringForValue(int decimalPrecision, double number, Unit unit, boolean showUnit, boolean isUncertainty) {
        boolean isPrecisionAuto=false;
        // A precision of 0 means automatic; the formatter then gets -1 together with the auto
        // flag.
        if (decimalPrecision==0){
            isPrecisionAuto=true;
        }
        // Infinite values render as "ND" and NaN as "NaN" without calling the formatter.
        if (Double.isInfinite(number)) {
            return NON_DETECT;
        } else if (Double.isNaN(number)) {
            return NAN;

        } else {
            GenericConstants.AnalysisMode analysisMode = GenericConstants.getAnalysisModeByApplicationType(mType);
            // format mode 2 for empirical/mining, 0 otherwise
            int formatMode = (analysisMode == GenericConstants.AnalysisMode.Empirical || analysisMode == GenericConstants.AnalysisMode.Mining) ? 2 : 0;
            // The precision is passed minus one, so 3 becomes 2. Empirical and mining modes use
            // format mode 2, all other modes 0.
            return UnitTypeFormatter.formatValue(number, unit, formatMode, decimalPrecision-1, isPrecisionAuto, showUnit, isUncertainty);
        }
    }

    private String getStringForRange(Range<Double> range, Unit unit) {
        // The minimum is rendered without a unit, and the maximum carries the unit when mShowUnits
        // is set.
        return (range != null) ?
                String.format(Locale.getDefault(), "%s-%s", getStringForValue(mPrecision, range.getMinimum(), unit, false, false), getStringForValue(mPrecision, range.getMaximum(), unit, mShowUnits, false)) :
                "";
    }

    private Unit getUnitType(String displayUnit, double number) {
        if (displayUnit == null) {
            throw new RuntimeException("Invalid displayUnit!");
        }
        Unit unitType;

        if (displayUnit.equalsIgnoreCase(UNIT_AUTO)) {
            // Non-zero values whose magnitude is below mThreshold use PPM, and all others,
            // including zero, use Percent. For example, 0.0005 with the alloy threshold 0.001
            // becomes PPM.
            unitType = (Math.abs(number) < mThreshold && number != 0) ? Unit.PPM : Unit.Percent;
        } else {
            // evaluatePFCriteria treats a null unit from this lookup by zeroing the value.
            unitType = Unit.getUnitByName(displayUnit);

        }
        return unitType;
    }

    private List<IFormattedChemResult> createFormattedResults() {
        List<IFormattedChemResult> formattedChemResults = new ArrayList<>();
        for (FormattedChemResult chemResult : mResultDisplayChemData) {
            // The unit is chosen per entry from its own value, so Auto can mix PPM and Percent in
            // one list.
            Unit unit = getUnitType(mDisplayUnit, chemResult.getValue());

            double percentage = chemResult.getValue();
            String percentTxt;

            // Soil values above 10 are masked only when masking is enabled and actual values are
            // not requested.
            if (!mShowActualValue && mType == ApplicationType.Soil && percentage > SOIL_TEN_PERCENT_THRESHOLD
                    && mIsPercentMaskingEnabled) {
                percentTxt = SOIL_PERCENT_GREATERTHAN_TEN;
            } else if (!mShowActualValue && mType == ApplicationType.LeadPaint
                    && chemResult.getElement() != null && chemResult.getElement().equals(AtomicElement.Lead)
                    && !mLeadPaintAdvancedMode && percentage > LEADPAINT_TEN_MGCM2_THRESHOLD) {
                percentTxt = LEADPAINT_GREATERTHAN_TEN;
            } else {
                // RA entries get precision 2 above 10 and 3 otherwise, in place of the user
                // setting.
                int precision = (chemResult.isRa() ? adjustRaPrecision(percentage) : mPrecision);
                percentTxt = getStringForValue(precision, percentage, unit, mShowUnits, false);
            }

            // Non-detects shown as ND replace the value text. The uncertainty decision below still
            // uses percentTxt.
            String percentToShow = (!chemResult.isDetected() && mShowChemLessLODAsND) ? NON_DETECT : percentTxt;
            chemResult.setValueString(percentToShow);

            String uncertToShow;
            // Soil-masked, ND and NaN value texts get no uncertainty.
            if (!percentTxt.equals(SOIL_PERCENT_GREATERTHAN_TEN)
                    && !percentTxt.equals(NON_DETECT)
                    && !percentTxt.equals(NAN)) {

                int precision = (chemResult.isRa() ? adjustRaPrecision(chemResult.getPrecision()) : mPrecision);

                String uncertTxt = getStringForValue(precision, chemResult.getPrecision(), unit, false, true);
                // Nominal entries show "nom". Non-detects shown as ND get "< " plus the LOD text
                // unless the text already has "<". NaN or ND uncertainty becomes empty. Otherwise
                // the optional ± prefix is added when the text has no "<".
                uncertToShow = chemResult.isNominal() ? NOM :
                        (!chemResult.isDetected() && mShowChemLessLODAsND && !uncertTxt.equals(NAN)) ?
                                uncertTxt.contains(LESS_THAN) ? uncertTxt : LESS_THAN + " " + uncertTxt :
                                (uncertTxt.equals(NAN) || uncertTxt.equals(NON_DETECT)) ? "" : (mShowUncertaintyPlusMinus && !uncertTxt.contains(LESS_THAN) ? PLUS_MINUS : "") + uncertTxt;
            } else {
                uncertToShow = "";
            }

            chemResult.setPrecisionString(uncertToShow);
            // The grade range uses the unit picked for this entry's value.
            chemResult.setGradeRangeString(getStringForRange(chemResult.getGradeRange(), unit));

            // The same object is returned, now carrying its rendered strings.
            formattedChemResults.add(chemResult);
        }
        return formattedChemResults;
    }

    ///////////// utils /////////////
    private boolean isFormulaConsideredAsSeparatedElement(IFormula formula) {
        return formula != null
                && (formula.isComplex()||!formula.getName().equals(formula.getDefinition()));
    }

    private int adjustRaPrecision(double raValue) {
        // For example, 12.3 gives 2 and 5 gives 3; exactly 10 gives 3.
        return (raValue > 10) ? PRECISION_TWO_SIGNS : PRECISION_THREE_SIGNS;

    }
}
