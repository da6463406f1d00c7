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

/**
 * Curves, regions and spectra are passed as Object throughout. Callers must supply the concrete
 * types the implementation expects, because a wrong type compiles and fails only when it runs.
 */
public interface CalCurvesControllerInterface extends BaseControllerInterface {
    List<Object> getEmpiricalCurves(ICalibrationModel model);
    JPanel getChooseCurvesPanel(JDialog chooseCurvesDlg, ICalibrationModel newModel, Object totalCountRateCurve);

    List<Object> getSelectCurves();
    boolean enableMultiCurvesButton(Object oldCurve, ICalibrationModel model);
    /**
     * Takes the same key as getCurve (model, element, recipeIndex, curveNum), so both resolve the
     * same curve.
     */
    int getCurveIndex(ICalibrationModel model, AtomicElement selectedElement, int recipeIndex, int curveNum);
    Object getCurve(ICalibrationModel model, AtomicElement selectedElement, int recipeIndex, int curveNum);
    int getNumCurves(ICalibrationModel model, int recipeIndex);

    Pair<AtomicElement, Integer> updateObjectsForNextCurve(ICalibrationModel model, int recipeIndex, int numCurves);
    Object getTotalCountRateRegion();

    boolean showStandardInCurveSettings(IStandard standard);

    void doShowFPElementSettings(ICalibrationModel model, int recipeIndex, boolean show);

    ICalibrationModel readModel(ApplicationType type, String name, String beamConfigName, boolean isLoadModelOnly);

    List<String> getBeamNames(ApplicationType type, String name);

    /**
     * Returns void, so loaded curves come back only through the callback.
     */
    void loadCurves(int recipeIndex, boolean inHouseFPSupported, ICalibrationModel model, CalMiniCurvePanel.CalMiniCurvePanelCallback callback);

    ICalibrationModel getModel();

    void deleteCurve(ICalibrationModel model, Object curve, int recipeIndex);

    String getChartTitle(ICalibrationModel model, Object curve, AtomicElement selectedElement, int recipeIndex);

    String getCurveName(Object curve);

    int getAtomicElement(Object curve);

    String getCurveDeleteConfirmationMessage(ICalibrationModel model, Object curve, int recipeIndex);

    RegionEditPanel getRegionEditPanel();

    double[] getCurveCoefficients(Object curve);

    List<CurveIRPoint> getCurveIRPoints();

    void doSplittingCurve(ICalibrationModel model, Object curve);

    void resetCurveData();

    void refreshModel(ICalibrationModel model);

    CalCurveData getCalCurveData();

    boolean checkForceToZero(Object curve);

    String populateCurveData(CalCurveData calCurveData, ICalibrationModel model, Object curve, AtomicElement selectedElement);

    boolean doOtherConditionsMeet();

    /**
     * Returns nothing, so any result must land in the passed collection, the arguments or
     * controller state.
     */
    void refreshCurveDataset(ICalibrationModel model, Object curve, double minY, double maxY, XYSeriesCollection dataSeries, boolean zeroRunAdded);

    boolean isMultiCurve(ICalibrationModel model, Object curve);

    void refreshCurvePanel(ICalibrationModel model, Object curve, Object region);

    void updateCurveInModel(ICalibrationModel model, Object curve, boolean enabled);

    boolean isAllEnabledDisabled(boolean enabled);

    /**
     * Takes the same three arguments as isCustomRegionSuccessfullyCopied, so both can be called
     * with one set of values.
     */
    void doPasteRegionsFromClipboard(Object region, List<Object> regions, List<Object> excludedregions);

    boolean isCustomRegionSuccessfullyCopied(Object region, List<Object> regions, List<Object> excludedregions);

    boolean couldCurveBeApplied(ICalibrationModel model);

    int getBeamIndex(Object curve);

    void applyCurveToOthers(ICalibrationModel model, Object curve, List<Object> curves, String title);

    void setIRRatioType(ICalibrationModel model, Object curve, String ratioName);

    void checkIfRegionWasDeleted(Object deletedRegion, Object curve);

    void addRegion(ICalibrationModel model, Object region, List<Object> curves, boolean curveNameInc);

    void setRange(Object region, double lower, double upper);

    void addDisabledStandardPoint(Object curve, IStandard standard);

    void removeDisabledStandardPoint(Object curve, IStandard standard);

    void handleChartClick(ICalibrationModel model, Object curve, List<CurveIRPoint> irPoints, Object curvePoint, boolean nonStudDragging);

    void clearTestDataPoints();

    void setRegionName(Object curve, String name);

    String getRegionName(Object curve);

    boolean isRegionDisabled(Object curve);

    void setRegionDisabled(Object curve, boolean disabled);

    /**
     * The getters return Collection, while the setters require List. A value read back may
     * therefore need copying into a List before it is set again.
     */
    Collection<Object> getDenominator(Object curve);
    void setDenominator(Object curve, List<Object> curves);
    Collection<Object> getNumerator(Object curve);
    void setNumerator(Object curve, List<Object> curves);

    void doStandardEnabledDisabled(ICalibrationModel model, Object curve, boolean enabled, AtomicElement selectedElement, String element, boolean standard);

    boolean isStandardIncluded(IStandard standard, Object curve, AtomicElement selectedElement, boolean constant);

    PBComboBox getModelFittingComboBox();

    void setFittingModel(Object curve, Object item);

    void setForceZero(Object curve, AtomicElement selectedElement, boolean value, boolean forceRecalculate);

    boolean isForceZero(Object curve);

    void setAutoIrRange(Object curve, boolean value);

    /**
     * Takes a raw Range while getIrRange returns Range<Double>. With a raw type, a range of any
     * element type compiles here.
     */
    void setIrRange(Object curve, Range range);

    boolean isAutoIrRange(Object curve);

    boolean checkForceThroughZeroForDerivative(AtomicElement selectedElement);

    Range<Double> getIrRange(Object curve);

    int getDegree(Object curve);

    void setDegree(Object curve, int selectedDegree);

    void checkAndSetCurveFitting(Object curve);

    boolean standardContainsAssays(AtomicElement element, IStandard std);

    boolean isRegionEditable(Object curve);

    String getStandardNameY(double startWave, double endWave, double k, BaseSpectrumXYDataset xyDataset, List<SpectrumWrapper> spectrumWrappers);

    Object getSimpleBaselineRegion();

    RegionManagementPanel getRegionManagementPanel();

    RegionManagementControllerInterface getRegionManagementController();

    void optimizePlotSetting(XYPlot plot, BaseSpectrumXYDataset xyDataset, int height, boolean isRatio);

    /**
     * The two "avgWas" values are plain ints whose meaning the signature does not fix.
     */
    void handleAvgSpectrum(List<SpectrumWrapper> selected, List<String> data, int avgWasHashCode, int avgWasWavelengthCorrected, boolean isCurrent, List<SpectrumWrapper> spectrums);


    void setDefaulValuesIfNeeded(Object curve);

    void setItemLabelPaint(LabeledXYDataset.LabeledXYSeries series, LabeledXYDataset.LabeledXYSeries otherSeries, CurvePointRenderer renderer, Object curve);

    Object getComptonRegion(double lower, double upper);

    void setFactor(Object region, double factor);

    /**
     * Returns a commons-lang 2 DoubleRange, whereas getRange and getIrRange use lang3
     * Range<Double>. Converting between the two types is the caller's job.
     */
    DoubleRange getSpectrumValidRange(Object spectrum);

    Object getOneRegion();
    Object cloneNonPersistRegion(Object region);
    Range<Double> getRange(Object region);
    void showLinesForElement(String selectedElementName, boolean showLines, boolean showLabels);
    UnivariateFunction getIntensityFunction(Object region);
    BaseSpectrumXYDataset getSpectrumXYDataset();

    List<Object> getAllRegionsFromLineFile(AtomicElement selectedElement, boolean firstOption, boolean secondOption);

    Object initDeconvolutionRegion(DoubleRange range, AtomicElement selectedElement);

    /**
     * Accepts Collection<? extends IStandard>, so lists of IStandard subtypes are allowed. The
     * six-argument overload below needs exactly Collection<IStandard>.
     */
    void populateSpectrumWrappers(Collection<? extends IStandard> standards, Object regularRegion, List<SpectrumWrapper> newReferenceWrappersList);

    void initializeRequirements(IStandard standard, Object regularRegion);

    double getMaxKeV(BaseSpectrumXYDataset xyDataset);

    /**
     * Differs in arity from the overload above, so calls never clash. A List of an IStandard
     * subtype will not compile here.
     */
    void populateSpectrumWrappers(Collection<IStandard> standards, Collection<SpectrumWrapper> spectrumWrappers, Object region, boolean removeExist, boolean option, boolean clearTestDataPoints);

    void initPreprocessingFilterIfNeeded(Object region);

    Map<String, String> getRegionParams(Object region);

    void setRegionParams(Object region, Map<String, String> regionParams);

    void updateRegionOnSgolaySettingsChanged(Object region, String typeRegion, int[] sgolByConc);

    int[] getSgolayParams(Object region);

    String getRegionNameFromUtil(Object region);

    String getDetailedRegionName(Object region);

    void handleCurvesForSelectedModel(ICalibrationModel selectedModel, List<Object> regions, DefaultComboBoxModel<IRCurveWrapper> irCurvesWrappersModel);

    List<ICalibrationModel> getModelsByApplicationType(ApplicationType applicationType);

    /**
     * Returns a controller of the same interface. Whether it shares state with this one is left to
     * the implementation.
     */
    CalCurvesControllerInterface getNewInstance();
}
