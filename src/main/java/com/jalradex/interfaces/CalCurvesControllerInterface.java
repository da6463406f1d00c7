/*
 * Contract for a controller that lists, edits and plots calibration curves. It finds curves inside
 * an ICalibrationModel by element, order and beam index, and edits their regions, numerator and
 * denominator, fitting, degree, force-through-zero and IR range. It also builds spectrum datasets
 * and chart settings. Curves, regions and spectra are passed as untyped Object, so the compiler
 * cannot check that an argument is the kind of value the implementation expects.
 */
package com.jalradex.interfaces;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.common.BaseSpectrumXYDataset;
import com.jalradex.common.CalCurveData;
import com.jalradex.common.CurveIRPoint;
import com.jalradex.common.CurvePointRenderer;
import com.jalradex.common.IRCurveWrapper;
import com.jalradex.common.LabeledXYDataset;
import com.jalradex.common.SpectrumWrapper;
import com.jalradex.components.PBComboBox;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.view.calibrations.CalMiniCurvePanel;
import com.jalradex.view.regions.RegionEditPanel;
import com.jalradex.view.regions.RegionManagementPanel;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.apache.commons.lang.math.DoubleRange;
import org.apache.commons.lang3.Range;
import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.util.Pair;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeriesCollection;

public interface CalCurvesControllerInterface extends BaseControllerInterface {
    /**
     * Curves come back as Object, and later calls such as getCurveName, deleteCurve or
     * getBeamIndex take them in the same untyped form.
     */
    List<Object> getEmpiricalCurves(ICalibrationModel model);
    JPanel getChooseCurvesPanel(JDialog dialog, ICalibrationModel model, Object skipCurve);

    List<Object> getSelectCurves();
    boolean enableMultiCurvesButton(Object curve, ICalibrationModel model);
    /**
     * Takes the same key as getCurve (model, element, curve order, beamIndex), so both resolve the
     * same curve.
     */
    int getCurveIndex(ICalibrationModel model, AtomicElement element, int subCurveOrder, int beamIndex);
    Object getCurve(ICalibrationModel model, AtomicElement element, int curveOrder, int beamIndex);
    int getNumCurves(ICalibrationModel model, int beamIndex);

    /**
     * Returns an element paired with an Integer for a given curve index and beam; read the two
     * parts with getFirst and getSecond of the commons-math Pair.
     */
    Pair<AtomicElement, Integer> updateObjectsForNextCurve(ICalibrationModel model, int curveIndex, int beamIndex);
    Object getTotalCountRateRegion();

    boolean showStandardInCurveSettings(IStandard standard);

    void doShowFPElementSettings(ICalibrationModel model, int beamIndex, boolean isDerivative);

    /**
     * Identifies a model by three keys at once: application type, mode configuration name and base
     * name. It also takes the isDerivative flag that appears on many other calls here.
     */
    ICalibrationModel readModel(ApplicationType appType, String modeCfgName, String baseName, boolean isDerivative);

    List<String> getBeamNames(ApplicationType appType, String modelName);

    /**
     * Returns nothing, so any result reaches the caller only through the callback, whose type is
     * nested in CalMiniCurvePanel.
     */
    void loadCurves(int index, boolean isDerivative, ICalibrationModel model, CalMiniCurvePanel.CalMiniCurvePanelCallback callback);

    ICalibrationModel getModel();

    void deleteCurve(ICalibrationModel model, Object irCurve, int index);

    String getChartTitle(ICalibrationModel model, Object irCurve, AtomicElement selectedElement, int index);

    String getCurveName(Object curve);

    /**
     * Returns the element as an int rather than as an AtomicElement, matching getAtomicElement in
     * RegionManagementControllerInterface.
     */
    int getAtomicElement(Object curve);

    String getCurveDeleteConfirmationMessage(ICalibrationModel model, Object irCurve, int index);

    RegionEditPanel getRegionEditPanel();

    double[] getCurveCoefficients(Object irCurve);

    List<CurveIRPoint> getCurveIRPoints();

    void doSplittingCurve(ICalibrationModel model, Object irCurveObj);

    void resetCurveData();

    void refreshModel(ICalibrationModel model);

    CalCurveData getCalCurveData();

    boolean checkForceToZero(Object irCurve);

    /**
     * Writes into the CalCurveData the caller supplies instead of returning a new one, and also
     * returns a String.
     */
    String populateCurveData(CalCurveData calCurveData, ICalibrationModel model, Object irCurveObj, AtomicElement selectedElement);

    boolean doOtherConditionsMeet();

    /**
     * The caller owns the XYSeriesCollection, and because the method returns void any change
     * happens in place. min and max are bare doubles, so nothing in the signature enforces their
     * order.
     */
    void refreshCurveDataset(ICalibrationModel model, Object irCurveObj, double min, double max, XYSeriesCollection dataset, boolean showErrorMessage);

    boolean isMultiCurve(ICalibrationModel model, Object curve);

    void refreshCurvePanel(ICalibrationModel model, Object irCurveObj, Object regionObj);

    void updateCurveInModel(ICalibrationModel model, Object irCurveObj, boolean saveModel);

    boolean isAllEnabledDisabled(boolean enabled);

    /**
     * Takes the same three arguments as isCustomRegionSuccessfullyCopied, so a caller can pass one
     * curve and one pair of lists to both.
     */
    void doPasteRegionsFromClipboard(Object irCurveObj, List<Object> customNumRegions, List<Object> customDemRegions);

    boolean isCustomRegionSuccessfullyCopied(Object irCurveObj, List<Object> customNumRegions, List<Object> customDemRegions);

    boolean couldCurveBeApplied(ICalibrationModel model);

    int getBeamIndex(Object irCurve);

    void applyCurveToOthers(ICalibrationModel model, Object irCurveObj, List<Object> curves, String selectedType);

    void setIRRatioType(ICalibrationModel model, Object irCurveObj, String selectedType);

    void checkIfRegionWasDeleted(Object irCurveObj, Object regionObj);

    /**
     * isNumerator chooses between the two region sets that getNumerator and getDenominator expose.
     */
    void addRegion(ICalibrationModel model, Object irCurveObj, List<Object> selectedRegions, boolean isNumerator);

    /**
     * Bounds go in as two doubles here, while getRange reads a region's bounds back as a
     * commons-lang3 Range<Double>.
     */
    void setRange(Object regionObj, double min, double max);

    void addDisabledStandardPoint(Object irCurve, IStandard standardToExclude);

    void removeDisabledStandardPoint(Object irCurve, IStandard standardToExclude);

    void handleChartClick(ICalibrationModel model, Object irCurve, List<CurveIRPoint> points, Object theClosestMatchPoint, boolean isOneTestOneSampleEnabled);

    void clearTestDataPoints();

    void setRegionName(Object region, String name);

    String getRegionName(Object region);

    boolean isRegionDisabled(Object region);

    void setRegionDisabled(Object region, boolean isDisabled);

    /**
     * The getters return Collection but the setters require List, so a value read here cannot be
     * handed straight back to its setter without converting it to a List.
     */
    Collection<Object> getDenominator(Object irCurve);
    void setDenominator(Object irCurve, List<Object> denominatorObj);
    Collection<Object> getNumerator(Object irCurve);
    void setNumerator(Object irCurve, List<Object> numeratorObj);

    /**
     * Identifies the standard only by its name, whereas isStandardIncluded,
     * addDisabledStandardPoint and removeDisabledStandardPoint take an IStandard object.
     */
    void doStandardEnabledDisabled(ICalibrationModel model, Object irCurveObj, boolean isDerivativeCal, AtomicElement atomicElement, String standardName, boolean enabled);

    boolean isStandardIncluded(IStandard standard, Object irCurve, AtomicElement atomicElement, boolean isDerivative);

    PBComboBox getModelFittingComboBox();

    void setFittingModel(Object irCurve, Object fittingModel);

    /**
     * Needs the element and the isDerivative flag besides the curve, whereas isForceZero reads the
     * setting from the curve alone.
     */
    void setForceZero(Object curve, AtomicElement atomicElement, boolean isDerivative, boolean isForceThroughZero);

    boolean isForceZero(Object irCurve);

    void setAutoIrRange(Object irCurve, boolean autoIrRange);

    /**
     * Takes a raw Range, while getIrRange returns Range<Double>, so the compiler does not check
     * the element type of what is set.
     */
    void setIrRange(Object irCurve, Range range);

    boolean isAutoIrRange(Object irCurve);

    boolean checkForceThroughZeroForDerivative(AtomicElement atomicElement);

    Range<Double> getIrRange(Object curve);

    int getDegree(Object curve);

    void setDegree(Object curve, int degree);

    void checkAndSetCurveFitting(Object irCurve);

    boolean standardContainsAssays(AtomicElement atomicElement, IStandard standard);

    boolean isRegionEditable(Object region);

    /**
     * Turns a clicked x, y chart point plus a y threshold into a standard name, using the dataset
     * and wrapper list passed in.
     */
    String getStandardNameY(double thresholdY, double clickedXVal, double clickedYVal, BaseSpectrumXYDataset spectrumDataSet, List<SpectrumWrapper> listOfWrappers);

    Object getSimpleBaselineRegion();

    RegionManagementPanel getRegionManagementPanel();

    RegionManagementControllerInterface getRegionManagementController();

    void optimizePlotSetting(XYPlot plot, BaseSpectrumXYDataset spectrumXYDataset, int seriesCnt, boolean setMinMax);

    /**
     * The chartXMin and chartXMax values are plain ints.
     */
    void handleAvgSpectrum(List<SpectrumWrapper> listOfSpectrumWrappers, List<String> enabledStandardName, int chartXMin, int chartXMax, boolean backgroundRemoval, List<SpectrumWrapper> spectrums);


    void setDefaulValuesIfNeeded(Object regionObj);

    void setItemLabelPaint(LabeledXYDataset.LabeledXYSeries series, LabeledXYDataset.LabeledXYSeries otherSeries, CurvePointRenderer renderer, Object curve);

    Object getComptonRegion(double min, double max);

    void setFactor(Object region, double factor);

    /**
     * Uses the commons-lang 2 DoubleRange, while the other range methods here use the
     * commons-lang3 Range<Double>; the two types are not interchangeable without converting.
     */
    DoubleRange getSpectrumValidRange(Object spectrum);

    Object getOneRegion();
    Object cloneNonPersistRegion(Object region);
    Range<Double> getRange(Object region);
    void showLinesForElement(String symbol, boolean isNISTLine, boolean isLIBSLine);
    /**
     * Returns a commons-math UnivariateFunction, whose value(double) maps one x to one double for
     * the given spectrum.
     */
    UnivariateFunction getIntensityFunction(Object spectrum);
    BaseSpectrumXYDataset getSpectrumXYDataset();

    List<Object> getAllRegionsFromLineFile(AtomicElement selectedElement, boolean isNISTLine, boolean isLIBSLine);

    Object initDeconvolutionRegion(DoubleRange spectrumRange, AtomicElement element);

    /**
     * Overloaded with the six-argument form below; the two differ in argument count, so a call is
     * never ambiguous. This form accepts a Collection of any IStandard subtype.
     */
    void populateSpectrumWrappers(Collection<? extends IStandard> standards, Object irCurve, List<SpectrumWrapper> listOfWrappers);

    void initializeRequirements(IStandard standardObj, Object irCurveObj);

    double getMaxKeV(BaseSpectrumXYDataset dataset);

    /**
     * Unlike the three-argument overload, standards must be exactly Collection<IStandard>, so a
     * collection of a subtype does not compile here.
     */
    void populateSpectrumWrappers(Collection<IStandard> standards, Collection<SpectrumWrapper> spectrumWrappers, Object regionObj, boolean preProcess, boolean backgroundRemoval, boolean refreshSpectra);

    void initPreprocessingFilterIfNeeded(Object region);

    /**
     * Parameters travel as String-to-String maps, so any numeric setting is carried as text, and
     * setRegionParams takes the same map shape back.
     */
    Map<String, String> getRegionParams(Object region);

    void setRegionParams(Object region, Map<String, String> params);

    void updateRegionOnSgolaySettingsChanged(Object region, String key, int[] values);

    int[] getSgolayParams(Object region);

    String getRegionNameFromUtil(Object region);

    String getDetailedRegionName(Object region);

    /**
     * elementModel is a Swing DefaultComboBoxModel of IRCurveWrapper supplied by the caller. The
     * method returns void, so any change to it happens in place.
     */
    void handleCurvesForSelectedModel(ICalibrationModel model, List<Object> irCurves, DefaultComboBoxModel<IRCurveWrapper> elementModel);

    List<ICalibrationModel> getModelsByApplicationType(ApplicationType appType);

    /**
     * Yields another object of this interface; whether it shares state with this one depends on
     * the implementation.
     */
    CalCurvesControllerInterface getNewInstance();
}
