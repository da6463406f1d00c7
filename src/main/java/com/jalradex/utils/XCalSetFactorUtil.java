/*
 * Calibrates measured element percentages against the certified assays of a model's standards and
 * builds per-element slope and offset factors. doSetFactor loads each standard's results through
 * getStandardsAndClonedResults, which keeps only entries that pass a detection filter and puts
 * them in new ChemInfo and AnalysisResult objects. Each iteration then builds (measured, assay)
 * points with getPoints and fits them with getSlope, using the model that
 * getOptimizationProblemModel picks. It composes the fit into the running factors, applies it to
 * the new chemistry and renormalizes by the mining or alloy rule. All steps append to the shared
 * static logs list, which doSetFactor clears first, and MainFrame.isMining() switches the element
 * set, the early return and the renormalization rule.
 */
package com.jalradex.utils;

import com.jalradex.ArrayTable;
import com.jalradex.AtomicElement;
import com.jalradex.FPConfigFile;
import com.jalradex.MainFrame;
import com.jalradex.StringUtils;
import com.jalradex.common.SlopeOffsetObj;
import com.jalradex.common.XYPoint;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.ChemInfo;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.model.IChemInfo;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.optimization.OptimizationProblem;
import com.jalradex.optimization.models.LinearModel;
import com.jalradex.optimization.models.OptimizationProblemModel;
import com.jalradex.optimization.models.SlopeModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XCalSetFactorUtil {
    static Logger logger = LoggerFactory.getLogger(XCalSetFactorUtil.class);
    /**
     * Multiplier on a result's uncertainty; getFilteredChemInfo drops percentages not above
     * uncertainty times this value, and doSetFactor passes it when loading standards.
     */
    public static final int SIGMA = 3;
    public static final int NUM_FACTOR_ITERATION = 10;
    public static final int NUM_FACTOR_ITERATION_MINING = 1;

    /**
     * Shared text trace of the last doSetFactor run, cleared at its start and filled only through
     * addToLog; it is static, so overlapping runs write into the same list.
     */
    public static final ArrayList<String> logs = new ArrayList<String>();

    /**
     * Returns the union of atomic numbers that have an empirical curve in the model and those
     * present in the result's chemistry; either source may be null and is then skipped.
     */
    private static Set<Integer> getElementInUsedSet(NGXModel model, AnalysisResult result) {
        Set<Integer> elementInUsedSet = new HashSet<Integer>();

        // add elements with empirical curve to this set
        Collection<EmpiricalCurve> irCurves = model.getEmpiricalCurves();
        if (irCurves != null) {
            for (EmpiricalCurve irCurve : irCurves) {
                elementInUsedSet.add(irCurve.getAtomicElement());
            }
        }

        // add elements with chemistry to this set
        List<IChemInfo> chemInfos = result.getChemistry();
        if (chemInfos != null) {
            for (IChemInfo chemInfo : chemInfos) {
                elementInUsedSet.add(chemInfo.getAtomicNumber());
            }
        }

        return elementInUsedSet;
    }

    /**
     * Linear scan of the result's chemistry by atomic number; a null chemistry list counts as
     * absent.
     */
    private static boolean isExistInChemistry(AnalysisResult result, AtomicElement element) {
        List<IChemInfo> chemInfos = result.getChemistry();
        if (chemInfos != null) {
            for (IChemInfo chemInfo : chemInfos) {
                if (chemInfo.getAtomicNumber() == element.atomicNumber) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts from 100 and subtracts the assay of each of the seven listed light elements that the
     * standard certifies (assay above 0) but the result does not report. For example, C assay 0.5
     * and Si assay 1.2 with only Si in the chemistry gives 100 - 0.5 = 99.5. The double assay is
     * narrowed to float by the compound subtraction.
     */
    private static float getAssayNormalizationSum(IStandard standard, AnalysisResult result) {

        StringBuilder omittedStringBuilder = new StringBuilder();
        AtomicElement[] elements = {
                AtomicElement.Carbon,
                AtomicElement.Oxygen,
                AtomicElement.Magnesium,
                AtomicElement.Aluminum,
                AtomicElement.Silicon,
                AtomicElement.Phosphorus,
                AtomicElement.Sulfur};

        float sum = 100f;
        for (AtomicElement atomicElement : elements) {
            double assay = com.jalradex.ngdata.utils.StandardUtils.getAssayByAtomicNumber(standard, atomicElement.atomicNumber);
            if (assay > 0 && !isExistInChemistry(result, atomicElement)) {
                sum -= assay;

                // add log
                omittedStringBuilder.append(atomicElement.symbol).append(" ").append(assay).append(" ");
            }
        }
        addToLog("Omitted Assay: ");
        addToLog(omittedStringBuilder.toString());
        addToLog("");

        return sum;
    }

    /**
     * Sums the percentages of chemistry entries whose element is in getElementInUsedSet and logs
     * which were used or omitted; a null chemistry list yields 0.
     */
    private static float getChemistryNormalizationSum(NGXModel model, AnalysisResult result) {
        StringBuilder inUsedStringBuilder = new StringBuilder();
        StringBuilder omittedStringBuilder = new StringBuilder();

        float sum = 0;
        Set<Integer> elementInUsedSet = getElementInUsedSet(model, result);
        List<IChemInfo> chemInfos = result.getChemistry();
        int assayElement;
        double percentVal;
        if (chemInfos != null) {
            for (IChemInfo chemInfo : chemInfos) {
                assayElement = chemInfo.getAtomicNumber();
                percentVal = chemInfo.getPercent();
                // The sum is added before the symbol lookup, so an atomic number that
                // AtomicElement cannot resolve still counts toward the sum; only its log text is
                // lost, and a warning is written.
                try {
                    if (elementInUsedSet.contains(assayElement)) {
                        sum += percentVal;

                        // add log
                        inUsedStringBuilder.append(AtomicElement.getElementByAtomicNum(assayElement).symbol).append(" ").append(percentVal).append(" ");
                    } else {
                        // add log
                        omittedStringBuilder.append(AtomicElement.getElementByAtomicNum(assayElement).symbol).append(" ").append(percentVal).append(" ");
                    }
                } catch (Exception ignore) {
                    logger.warn("unknown atomic number: {}", assayElement);
                }

            }
        }
        addToLog("Omitted Chemistry: ");
        addToLog(omittedStringBuilder.toString());
        addToLog("");

        addToLog("Used Chemistry: ");
        addToLog(inUsedStringBuilder.toString());

        return sum;
    }

    /**
     * Fits y against x with one solve pass and falls back to slope 1 and offset 0 when the list is
     * empty or the solver returns null. A one-value result is read as slope only, and a two-value
     * result as offset then slope. getPoints makes x the measured percentage and y the assay, so
     * the fit maps measured values onto certified ones.
     */
    public static SlopeOffsetObj getSlope(List<XYPoint> points, OptimizationProblemModel optimizationProblemModel) {
        double slope = 1, offset = 0;
        int numPoints = points.size();
        int numIteration = 1;
        if (numPoints > 0) {
            OptimizationProblem problem = new OptimizationProblem();
            problem.init(optimizationProblemModel, numPoints);

            double xPoints[] = new double[numPoints];
            double yPoints[] = new double[numPoints];
            for (int i = 0; i < numPoints; i++) {
                xPoints[i] = points.get(i).x;
                yPoints[i] = points.get(i).y;
            }

            double[] result = problem.solve(numIteration, 1.0, xPoints, yPoints);
            if (result != null) {
                if (result.length == 1) {
                    slope = result[0];
                } else if (result.length == 2) {
                    offset = result[0];
                    slope = result[1];
                }
            }
        }

        return new SlopeOffsetObj(slope, offset);
    }

    /**
     * Result of doSetFactor: rows of (AtomicElement, slope, offset) built up across all
     * iterations, and per atomic number the points recomputed from the corrected chemistry.
     */
    public static class FactorSetResult {
        public ArrayTable factoredSlopeArrayTable;
        public Map<Integer, List<XYPoint>> updatedPoints;
    }

    /**
     * Returns null when the model is null, has no empirical curves, or in mining mode has no FP
     * config. Every curve element starts with an identity row (1, 0), so an element that is never
     * fitted keeps that row. If the mining and table-factor flags are both set, it returns after
     * the first iteration's factoring, with no chemistry correction and with the empty point
     * lists. An iteration count of 0 leaves the identity factors and returns points from the
     * filtered, uncorrected data.
     */
    public static FactorSetResult doSetFactor(NGXModel model, int iteration, int conditionCode, boolean isApplyingTableFactor) {
        logs.clear();
        final Collection<EmpiricalCurve> irCurves = model != null ? model.getEmpiricalCurves() : null;
        if ((irCurves != null) && !irCurves.isEmpty()) {

            FPConfigFile fpConfig = null;
            if (MainFrame.isMining()) {
                fpConfig = MiningFPUtils.getFpCfgFile(model);
                if (fpConfig == null) {
                    return null;
                }
            }

            FactorSetResult factorSetResult = new FactorSetResult();
            factorSetResult.factoredSlopeArrayTable = ArrayTable.createWithColumnTypes(AtomicElement.class, double.class, double.class);
            factorSetResult.updatedPoints = new HashMap<Integer, List<XYPoint>>();

            AtomicElement baseElement;
            // The model name picks the base element by prefix, otherwise by symbol;
            // getElementBySymbol may give null, which the checks below allow. The base element is
            // neither fitted nor corrected.
            if (model.getName().startsWith("Stainless")) {
                addToLog("Stainless Model, switching base to Fe");
                baseElement = AtomicElement.Iron;
            } else if (model.getName().startsWith("NiFeCo")) {
                addToLog("NiFeCo Model, switching base to Fe");
                baseElement = AtomicElement.Iron;
            } else if (model.getName().startsWith("Pb-Sn")) {
                addToLog("Pb-Sn Model, switching base to Sn");
                baseElement = AtomicElement.Tin;
            } else {
                baseElement = AtomicElement.getElementBySymbol(model.getName());
                addToLog("Base element: " + baseElement);
            }

            // Maps each curve element to the ids of standards excluded from its fit; exclusions
            // are honoured only when isApplyingTableFactor is set, otherwise each set is empty.
            final Map<Integer, Set<Integer>> elementAndExcludedStandardsMap = new HashMap<Integer, Set<Integer>>();
            for (EmpiricalCurve irCurve : irCurves) {
                final Set<Integer> disabledStandardIds = isApplyingTableFactor ?
                        irCurve.getStandardsToExclude().stream().flatMap(ngxStandard -> Stream.of(ngxStandard.getId())).collect(Collectors.toSet()) :
                        new HashSet<>();
                elementAndExcludedStandardsMap.put(irCurve.getAtomicElement(), disabledStandardIds);

                // Identity row so that the first composition step multiplies by slope 1 and adds
                // offset 0.
                factorSetResult.factoredSlopeArrayTable.addRow(AtomicElement.getElementByAtomicNum(irCurve.getAtomicElement()), 1, 0);
                factorSetResult.updatedPoints.put(irCurve.getAtomicElement(), new ArrayList<XYPoint>());
            }

            // mining uses all elements, otherwise only the elements with curves
            final Set<Integer> elementSet = MainFrame.isMining() ? EnumSet.allOf(AtomicElement.class).stream().flatMap(element -> Stream.of(element.atomicNumber)).collect(Collectors.toSet()) : elementAndExcludedStandardsMap.keySet();
            // The returned map holds new result objects, so the corrections below change them and
            // never the loaded acquisition results. Each iteration therefore fits the residual
            // error left by earlier ones.
            final Map<IStandard, List<AnalysisResult>> stdsToClonedResults = getStandardsAndClonedResults(model, SIGMA, elementSet, conditionCode);
            if (stdsToClonedResults == null) {
                return factorSetResult;
            }
            for (int i = 0; i < iteration; i++) {
                addToLog("");
                addToLog("******************** " + (i + 1) + " ********************");

                final ArrayTable slopeArrayTable = ArrayTable.createWithColumnTypes(AtomicElement.class, double.class, double.class);
                addToLog("");
                addToLog("Element Slope Before Factor:");
                addToLog("");

                //1. Get Slope and offset for each element
                final Map<Integer, List<XYPoint>> pointsMap = getPoints(stdsToClonedResults, elementAndExcludedStandardsMap);
                for (Integer atomicNumber : elementAndExcludedStandardsMap.keySet()) {
                    final AtomicElement element = AtomicElement.getElementByAtomicNum(atomicNumber);
                    // Skips the element named like the model and the base element; with no row in
                    // slopeArrayTable, getSlopeFromSlopeArrayTable later gives them (1, 0), which
                    // leaves their running factors unchanged.
                    if (element != null && element.symbol.compareTo(model.getName()) != 0 && (baseElement == null || element != baseElement)) {
                        // getPoints creates a list for every key of
                        // elementAndExcludedStandardsMap, so this lookup is never null here; an
                        // empty list makes getSlope return the identity.
                        List<XYPoint> points = pointsMap.get(atomicNumber);

                        // a single point is not enough for a fit, so add a point at the origin
                        if (points.size() == 1) {
                            NGXStandard standard = new NGXStandard();
                            standard.setName("");
                            XYPoint point = new XYPoint(standard, 0, 0);
                            points.add(point);
                        }

                        // get slope and offset for this element
                        final SlopeOffsetObj slopeOffsetObj = getSlope(points, getOptimizationProblemModel(model, atomicNumber, conditionCode));
                        slopeArrayTable.addRow(element, slopeOffsetObj.slope, slopeOffsetObj.offset);

                        addToLog(element.symbol + " " + slopeOffsetObj.slope + " " + slopeOffsetObj.offset);
                        addToLog("");
                    }
                }

                //2. factor slope and offset
                StringBuilder factoredSlopeStringBuilder = new StringBuilder();
                // Copies this iteration's fits as the running table if it has no rows; otherwise
                // each running row is composed with the new fit below.
                if (factorSetResult.factoredSlopeArrayTable.rows() == 0) {
                    factorSetResult.factoredSlopeArrayTable = ArrayTable.createWithColumns(
                            slopeArrayTable.getColumn(0),
                            slopeArrayTable.getColumn(1),
                            slopeArrayTable.getColumn(2));
                } else {
                    for (int r = 0; r < factorSetResult.factoredSlopeArrayTable.rows(); r++) {
                        AtomicElement element = (AtomicElement) factorSetResult.factoredSlopeArrayTable.getObject(r, 0);

                        SlopeOffsetObj currentSlopeOffsetObj = getSlopeFromSlopeArrayTable(element, factorSetResult.factoredSlopeArrayTable);
                        SlopeOffsetObj newSlopeOffsetObj = getSlopeFromSlopeArrayTable(element, slopeArrayTable);

                        // If earlier factors map x to a·x + b and this iteration maps y to c·y +
                        // d, the total is (a·c)·x + (c·b + d). For example, a running (1.1, 0.2)
                        // and a new (0.9, 0.05) give slope 0.99 and offset 0.9·0.2 + 0.05 = 0.23.
                        double factoredSlopeValue = currentSlopeOffsetObj.slope * newSlopeOffsetObj.slope;
                        double factoredOffsetValue = newSlopeOffsetObj.slope * currentSlopeOffsetObj.offset + newSlopeOffsetObj.offset;

                        // If storing a boxed double in the column throws ClassCastException,
                        // setDouble writes the same values instead.
                        try {
                            factorSetResult.factoredSlopeArrayTable.setObject(r, 1, factoredSlopeValue);
                            factorSetResult.factoredSlopeArrayTable.setObject(r, 2, factoredOffsetValue);
                        } catch (ClassCastException e) {
                            factorSetResult.factoredSlopeArrayTable.setDouble(r, 1, factoredSlopeValue);
                            factorSetResult.factoredSlopeArrayTable.setDouble(r, 2, factoredOffsetValue);
                        }

                        factoredSlopeStringBuilder.append(element.symbol).append(" ").append(currentSlopeOffsetObj.slope).append(" x ").append(newSlopeOffsetObj.slope).append(" -> ").append(factoredSlopeValue)
                                .append("\t").append(newSlopeOffsetObj.slope).append("x").append(currentSlopeOffsetObj.offset).append("+").append(newSlopeOffsetObj.offset).append(" -> ").append(factoredOffsetValue).append("\n");
                    }
                }
                // In mining mode with table factors applied, only the factors are wanted, so the
                // run ends before any chemistry correction.
                if (MainFrame.isMining() && isApplyingTableFactor) {
                    return factorSetResult;
                }

                //3. renormalize chem to asssay
                addToLog("");
                addToLog("Element Slope After Factor: ");
                addToLog("");
                addToLog(factoredSlopeStringBuilder.toString());
                // Only this iteration's fit (slopeArrayTable) is applied, not the running product,
                // because the chemistry being corrected already carries every earlier correction.
                for (IStandard standard : stdsToClonedResults.keySet()) {
                    addToLog("");
                    addToLog("---------------------------------");

                    addToLog("");
                    addToLog("Standard: " + standard.getName());
                    addToLog("");

                    for (AnalysisResult result : stdsToClonedResults.get(standard)) {
                        List<IChemInfo> chemInfos = result.getChemistry();
                        if (chemInfos != null) {
                            StringBuilder correctedStringBuilder = new StringBuilder();
                            for (IChemInfo chemInfo : chemInfos) {
                                final AtomicElement ae = AtomicElement.getElementByAtomicNum(chemInfo.getAtomicNumber());
                                addToLog(ae.symbol + " " + chemInfo.getPercent());
                                addToLog("");
                                try {

                                    // The base element keeps its measured value here; only the
                                    // alloy renormalization below rescales it with everything
                                    // else.
                                    if (baseElement != null && baseElement.atomicNumber == chemInfo.getAtomicNumber())
                                        continue;

                                    // Only curve elements are corrected; other loaded elements,
                                    // present in mining mode, stay as measured and are changed
                                    // only by renormalization.
                                    if (elementAndExcludedStandardsMap.containsKey(chemInfo.getAtomicNumber())) {
                                        double percent = chemInfo.getPercent();
                                        SlopeOffsetObj slopeOffsetObj = getSlopeFromSlopeArrayTable(ae, slopeArrayTable);

                                        // For example, percent 10 with slope 1.05 and offset -0.1
                                        // gives 10.4.
                                        double correctedPercent = percent * slopeOffsetObj.slope + slopeOffsetObj.offset;
                                        correctedStringBuilder.append(ae.symbol).append(" ").append(percent).append(" x ").append(slopeOffsetObj.slope).append("+").append(slopeOffsetObj.offset).append(" -> ").append(correctedPercent).append("\n");

                                        // The cast holds because getStandardsAndClonedResults
                                        // fills these lists only with ChemInfo objects.
                                        if (percent != correctedPercent)
                                            ((ChemInfo) chemInfo).setPercent(correctedPercent);
                                    }
                                } catch (Exception ignore) {
                                    logger.warn("unknown atomic number: {}", chemInfo.getAtomicNumber());
                                }
                            }

                            addToLog("");
                            addToLog("Corrected: ");
                            addToLog("");
                            addToLog(correctedStringBuilder.toString());
                            addToLog("");

                            // Mining results are renormalized only when the standard's beams call
                            // for it; alloy results are always scaled to the assay sum.
                            if (MainFrame.isMining()) {
                                boolean renormalizeThisResult = doRenormalizationOnThisStandard(fpConfig, standard);

                                if (renormalizeThisResult) {
                                    doMiningRenormalization(chemInfos);
                                }
                            } else {
                                doAlloyRenormalization(result, standard, model, chemInfos);
                            }
                        }
                    }
                }
            }
            // Final points come from the chemistry after every iteration's correction and
            // renormalization, with the same per-element standard exclusions.
            factorSetResult.updatedPoints = getPoints(stdsToClonedResults, elementAndExcludedStandardsMap);
            return factorSetResult;
        }

        return null;
    }

    /**
     * Returns true when no beam times can be parsed from the standard. Otherwise it returns true
     * only if some beam with a positive time does not use Compton normalization, with the array
     * index taken as the beam index. Example: times [30, 0, 60] where beam 0 uses Compton and beam
     * 2 does not gives true; if no beam time is positive, it gives false.
     */
    private static boolean doRenormalizationOnThisStandard(FPConfigFile fpConfig, IStandard standard) {
        // find out if at least one used beam does not use Compton normalization
        boolean doRenormalization = false;
        int[] customBeamTimes = ModelUtils.getBeamTestTimeFromString(standard.getBeamTimes());
        if (customBeamTimes == null) {
            return true;
        } else {
            for (int i = 0; i < customBeamTimes.length; i++) {
                if (customBeamTimes[i] > 0) {
                    if (fpConfig.getBeamUsesComptonNormalization(i)) {
                        doRenormalization = false;
                    } else {
                        doRenormalization = true;
                        break;
                    }
                }
            }
        }

        return doRenormalization;
    }

    /**
     * Collects the entries whose type has bit 0x20 set as light elements, then runs renormalizeLE
     * and then renormalize on the same list. Both write into one log builder, which is copied into
     * logs afterwards.
     */
    private static void doMiningRenormalization(List<IChemInfo> chemInfos) {
        Set<AtomicElement> lightElements = EnumSet.noneOf(AtomicElement.class);

        // populate the lightElements set
        for (IChemInfo chemInfo : chemInfos) {
            // 0x20 marks a light element
            final boolean isLEElement = (chemInfo.getType() & 0x20) > 0;
            if (isLEElement) {
                final AtomicElement element = AtomicElement.getElementByAtomicNum(chemInfo.getAtomicNumber());
                lightElements.add(element);
            }
        }

        addToLog("");
        addToLog("Normalized Values: (#LE=" + lightElements.size() + ")");
        addToLog("");
        StringBuilder renormalizeLogs = new StringBuilder();
        MiningFPUtils.renormalizeLE(chemInfos, lightElements, renormalizeLogs);
        MiningFPUtils.renormalize(chemInfos, renormalizeLogs);
        addToLog(renormalizeLogs.toString());
        addToLog("");
    }

    /**
     * Scales every chemistry entry, the base element included, by the ratio of the assay sum to
     * the chemistry sum. For example, 99.5 / 101 gives about 0.985, so a percentage of 20 becomes
     * about 19.7. A chemistry sum of 0 makes the float division give Infinity or NaN rather than
     * throw.
     */
    private static void doAlloyRenormalization(AnalysisResult result, IStandard standard, NGXModel model, List<IChemInfo> chemInfos) {
        addToLog("");
        float assaySum = getAssayNormalizationSum(standard, result);
        addToLog("");
        addToLog("Assay Sum: " + assaySum);
        addToLog("");

        addToLog("");
        float chemistrySum = getChemistryNormalizationSum(model, result);
        addToLog("");
        addToLog("Chemistry Sum: " + chemistrySum);
        addToLog("");

        float normalizePercentVal = assaySum / chemistrySum;
        double currentPercentVal;
        double newPercentVal;
        addToLog("");
        addToLog("Normalization Value: " + assaySum + " / " + chemistrySum + " -> " + normalizePercentVal);
        addToLog("");
        for (IChemInfo chemInfo : chemInfos) {
            try {
                currentPercentVal = chemInfo.getPercent();
                newPercentVal = currentPercentVal * normalizePercentVal;
                // The symbol lookup comes before setPercent, so an entry whose atomic number
                // cannot be resolved is caught, logged and left unscaled.
                addToLog(AtomicElement.getElementByAtomicNum(chemInfo.getAtomicNumber()).symbol + ": " + currentPercentVal + " x " + normalizePercentVal + " -> " + newPercentVal);
                addToLog("");
                if (currentPercentVal != newPercentVal) {
                    ((ChemInfo) chemInfo).setPercent(newPercentVal);
                }
            } catch (Exception ignore) {
                logger.warn("unknown atomic number: {}", chemInfo.getAtomicNumber());
            }
        }
    }

    /**
     * Finds the first row whose element is the same enum constant and returns its slope and
     * offset; a missing element gives the identity (1, 0), which both the composition and the
     * correction rely on.
     */
    private static SlopeOffsetObj getSlopeFromSlopeArrayTable(AtomicElement atomicElement, ArrayTable slopeArrayTable) {
        double slope = 1, offset = 0;
        for (int r = 0; r < slopeArrayTable.rows(); r++) {
            if (slopeArrayTable.getObject(r, 0) == atomicElement) {
                return new SlopeOffsetObj(slopeArrayTable.getDouble(r, 1), slopeArrayTable.getDouble(r, 2));
            }
        }
        return new SlopeOffsetObj(slope, offset);
    }

    /**
     * An empty message is stored as a newline, so blank separator lines survive in logs.
     */
    private static void addToLog(String message) {
        if (StringUtils.isEmptyString(message)) {
            message = "\n";
        }

        logs.add(message);
    }

    /**
     * Returns null only when the element set or the model is null. For each standard with
     * acquisitions, it loads each acquisition's result under conditionCode + 1 and keeps only the
     * requested elements that pass getFilteredChemInfo, each as a new ChemInfo in a new
     * AnalysisResult. Acquisitions with no surviving entries are dropped, and so are standards
     * with no surviving results. The HashMap key order is unspecified, so the order of standards
     * in the log may vary.
     */
    private static Map<IStandard, List<AnalysisResult>> getStandardsAndClonedResults(NGXModel model, int sigma, Set<Integer> atomicNumbers, int conditionCode) {
        if (atomicNumbers == null || model == null) {
            return null;
        }

        Map<IStandard, List<AnalysisResult>> stdsAndClonedResults = new HashMap<IStandard, List<AnalysisResult>>();
        if (model.getStandards() != null) {
            SqliteDbObjLoader dbObjLoader = SqliteDbObjLoader.getInstance();
            for (IStandard standard : model.getStandards()) {
                List<NGXAcquisition> acquisitions = dbObjLoader.getAcquisitionsForStandard(standard.getId());
                if (acquisitions == null || acquisitions.isEmpty()) {
                    continue;
                }

                List<AnalysisResult> clonedResults = new ArrayList<>();
                for (NGXAcquisition acquisition : acquisitions) {
                    AnalysisResult result = dbObjLoader.getResultForAcquisition(acquisition, conditionCode + 1);
                    List<IChemInfo> chemInfos = new ArrayList<IChemInfo>();
                    for (Integer atomicNumber : atomicNumbers) {
                        ChemInfo chemInfo = getFilteredChemInfo(result, standard, atomicNumber, sigma);
                        if (chemInfo != null) {
                            chemInfos.add(chemInfo);
                        }
                    }
                    if (!chemInfos.isEmpty()) {
                        AnalysisResult clonedResult = new AnalysisResult();
                        clonedResult.setChemistry(chemInfos);
                        clonedResults.add(clonedResult);
                    }
                }
                if (!clonedResults.isEmpty()) {
                    stdsAndClonedResults.put(standard, clonedResults);
                }
            }
        }

        return stdsAndClonedResults;
    }

    /**
     * Returns the first matching percentage, or -1 if the element is absent; getPoints treats any
     * value of 0 or less as missing.
     */
    private static double getChemistryFor(List<IChemInfo> chemInfos, int element) {
        double chem = -1;
        for (IChemInfo chemInfo : chemInfos) {
            if (chemInfo.getAtomicNumber() == element) {
                chem = chemInfo.getPercent();
                break;
            }
        }

        return chem;
    }

    /**
     * Builds, for every key of the exclusion map, a possibly empty list with one point per kept
     * result: x is the measured percentage and y the standard's assay. A standard with three
     * acquisitions can thus add three points. Standards excluded for that element, those without a
     * positive assay and results without a positive percentage are skipped. A null standards map
     * gives null.
     */
    private static Map<Integer, List<XYPoint>> getPoints(Map<IStandard, List<AnalysisResult>> stdsAndClonedResults, Map<Integer, Set<Integer>> elementAndExcludedStandardsMap) {
        if (stdsAndClonedResults == null) {
            return null;
        }
        Map<Integer, List<XYPoint>> points = new HashMap<Integer, List<XYPoint>>();
        for (Integer atomicNumber : elementAndExcludedStandardsMap.keySet()) {
            List<XYPoint> pointsPerElements = new ArrayList<XYPoint>();
            points.put(atomicNumber, pointsPerElements);

            Set<Integer> excludedStandards = elementAndExcludedStandardsMap.get(atomicNumber);

            for (IStandard std : stdsAndClonedResults.keySet()) {

                if (excludedStandards != null && excludedStandards.contains(std.getId())) {
                    //skip this standard because it is excluded for this element
                    continue;
                }

                double assay = com.jalradex.ngdata.utils.StandardUtils.getAssayByAtomicNumber(std, atomicNumber);
                if (assay > 0) {
                    for (AnalysisResult result : stdsAndClonedResults.get(std)) {
                        double chemistry = getChemistryFor(result.getChemistry(), atomicNumber);
                        if (chemistry > 0) {
                            XYPoint point = new XYPoint(std, chemistry, assay);
                            pointsPerElements.add(point);
                        }
                    }
                }
            }
        }
        return points;
    }

    /**
     * Public variant with no standard exclusions: each requested element maps to an empty
     * exclusion set before the shared point builder runs.
     */
    public static Map<Integer, List<XYPoint>> getPoints(NGXModel model, int sigma, Set<Integer> atomicElements, int conditionCode) {
        Map<IStandard, List<AnalysisResult>> stdsAndClonedResults = getStandardsAndClonedResults(model, sigma, atomicElements, conditionCode);
        final Map<Integer, Set<Integer>> elementMap = atomicElements.stream().collect(Collectors.toMap(Function.identity(), element -> Collections.emptySet()));
        return getPoints(stdsAndClonedResults, elementMap);
    }

    /**
     * Returns a new ChemInfo built from the first entry for the element that has a non-negative
     * percentage above sigma times its uncertainty and either a positive assay or the 0x20
     * light-element flag. Example: percent 0.5, uncertainty 0.1 and sigma 3 give a threshold of
     * 0.3, so the entry is kept if assayed; 0.25 is dropped. An entry that fails does not stop the
     * scan, so a later entry for the same element can still pass; null means none passed.
     */
    private static ChemInfo getFilteredChemInfo(AnalysisResult result, IStandard standard, int atomicElement, int sigma) {
        ChemInfo chemInfo = null;
        List<IChemInfo> chemInfos;
        if (result != null) {
            chemInfos = result.getChemistry();
            if (chemInfos != null) {
                for (IChemInfo ci : chemInfos) {
                    if (ci.getAtomicNumber() == atomicElement) {
                        double percent = ci.getPercent();
                        double levelOfDetection = ci.getUncertainty() * sigma;
                        double assay = com.jalradex.ngdata.utils.StandardUtils.getAssayByAtomicNumber(standard, atomicElement);

                        // 0x20 marks a light element
                        final boolean isLEElement = (ci.getType() & 0x20) > 0;

                        if (percent >= 0 && percent > levelOfDetection && (assay > 0 || isLEElement)) {
                            chemInfo = new ChemInfo(ci);
                            return chemInfo;
                        }
                    }
                }
            }
        }

        return chemInfo;
    }

    /**
     * Uses the model's offset-element row for this condition code: an element listed there gets a
     * LinearModel, and anything else gets a SlopeModel. That includes a null model, a null table
     * and an out-of-range code.
     */
    public static OptimizationProblemModel getOptimizationProblemModel(NGXModel model, int atomicElement, int conditionCode) {
        final int[][] offsetElements = model != null ? model.getXcalOffsetElements() : null;
        OptimizationProblemModel optimizationProblemModel = null;
        if (offsetElements != null &&
                conditionCode >= 0 && conditionCode < offsetElements.length) {
            for (int element : offsetElements[conditionCode]) {
                if (element == atomicElement) {
                    optimizationProblemModel = new LinearModel();
                    break;
                }
            }
        }

        if (optimizationProblemModel == null) {
            optimizationProblemModel = new SlopeModel();
        }

        return optimizationProblemModel;
    }


}
