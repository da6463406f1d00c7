/*
 * Acts as the controller behind the calibration-curve views. It adapts the empirical curves,
 * intensity-ratio regions and standards of an NGXModel, or of a DerivativeCalModel that wraps one,
 * to a view interface whose methods pass curves and regions as Object. populateCurveData runs the
 * curve fit and turns the result into chart data. It also caches the fitted function and records
 * every plotted point in mCurveIRPoints and mTestDataPoints. refreshCurveDataset, chart clicks and
 * curve splitting then read those caches, so they depend on a prior populateCurveData, and
 * resetCurveData clears them. Changed models are written back through SqliteDbObjLoader. Spectrum
 * wrappers for region editing use the acquisition requirement and preprocessing filter that
 * initializeRequirements and initPreprocessingFilterIfNeeded store first.
 */
package com.jalradex.controllers;

import com.jalradex.ApplicationType;
import com.jalradex.ArrayTable;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.EmpiricalModelFunction;
import com.jalradex.Main;
import com.jalradex.PolynomialFunctionUtils;
import com.jalradex.PreprocessRegionCalc;
import com.jalradex.RegionCalc;
import com.jalradex.RegionCalcUtils;
import com.jalradex.SavitzkyGolayFilter;
import com.jalradex.Spectrum;
import com.jalradex.StringUtils;
import com.jalradex.Unit;
import com.jalradex.XRFLine;
import com.jalradex.common.BaseSpectrumXYDataset;
import com.jalradex.common.CalCurveData;
import com.jalradex.common.CurveIRPoint;
import com.jalradex.common.CurvePointRenderer;
import com.jalradex.common.FilterSpectrumWrapper;
import com.jalradex.common.IRCurveWrapper;
import com.jalradex.common.LabeledXYDataset;
import com.jalradex.common.ModelFittingRenderer;
import com.jalradex.common.NgxSpectrumXYDataset;
import com.jalradex.common.SpectrumWrapper;
import com.jalradex.components.ChooseCurvesPanel;
import com.jalradex.components.CurveSettingsPanel;
import com.jalradex.components.FPElementsControl;
import com.jalradex.components.PBComboBox;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.CalCurvesControllerInterface;
import com.jalradex.interfaces.RegionManagementControllerInterface;
import com.jalradex.math.Point;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.DerivativeCalModel;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.PVCFactor;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IModeConfiguration;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.serialize.XRFLineCSVReader;
import com.jalradex.utils.AcquisitionParamsUtil;
import com.jalradex.utils.DatabaseUtils;
import com.jalradex.utils.DialogManager;
import com.jalradex.utils.EmpiricalCurveUtils;
import com.jalradex.utils.InstanceManager;
import com.jalradex.utils.LinesUtils;
import com.jalradex.utils.ModeConfigUtils;
import com.jalradex.utils.ModelUtils;
import com.jalradex.utils.PBEmpiricalCurveCreator;
import com.jalradex.utils.RegionUtil;
import com.jalradex.utils.RegionUtils;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.utils.Utils;
import com.jalradex.view.calibrations.CalCurvePanel;
import com.jalradex.view.calibrations.CalMiniCurvePanel;
import com.jalradex.view.calibrations.CalMiniCurvesPanel;
import com.jalradex.view.calibrations.DerivativeCalCalculator;
import com.jalradex.view.calibrations.DerivativeCalMiniCurvePanel;
import com.jalradex.view.calibrations.NgxCalCurveData;
import com.jalradex.view.regions.RegionEditPanel;
import com.jalradex.view.regions.RegionManagementPanel;

import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.math.DoubleRange;
import org.apache.commons.lang3.Range;
import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.apache.commons.math3.util.Pair;
import org.apache.commons.math3.util.Precision;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.UnknownKeyException;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Every interface method here casts its Object arguments to EmpiricalCurve, EmpiricalCurveRegion
 * or Spectrum, so callers must pass those types or get a ClassCastException. Several methods also
 * cast mControllerInterface to a specific view (CalMiniCurvesPanel, CalCurvePanel,
 * CurveSettingsPanel), which ties each call to the view it is made from.
 */
public class CalCurvesController extends BaseController implements  CalCurvesControllerInterface {
    /**
     * Lazily filled by getXRFLines. A null or zero-length array counts as not loaded, so after a
     * failed load the resource is read again on the next call.
     */
    private XRFLine[] mXRFLines;
    /**
     * Calibration points (point type 0) appended by populateCurveData. doSplittingCurve reads them
     * to rebuild exclusion lists, and isAllEnabledDisabled reads them too. Only resetCurveData
     * empties them, so points accumulate if populateCurveData runs twice without a reset.
     */
    protected List<CurveIRPoint> mCurveIRPoints = new ArrayList<CurveIRPoint>();
    /**
     * Per-acquisition test points (point type 1). populateCurveData adds them when
     * one-test-one-data-point display is on; handleChartClick toggles them and clearTestDataPoints
     * or resetCurveData empties them.
     */
    private List<CurveIRPoint> mTestDataPoints = new ArrayList<>();
    /**
     * Fitted function from the last non-derivative populateCurveData. While it is null,
     * doOtherConditionsMeet is false and refreshCurveDataset draws no curve line.
     */
    private EmpiricalModelFunction mEmpiricalModelFunction;
    /**
     * Built by getModelFittingComboBox. checkAndSetCurveFitting and doModelFittingChanged
     * dereference it, so the combo must be created before either is called.
     */
    private PBComboBox<EmpiricalCurve.ModelFitting> mModelFittingCombo;
    /**
     * Set by getChooseCurvesPanel; until then getSelectCurves returns an empty list.
     */
    private ChooseCurvesPanel mChooseCurvesPanel;
    /**
     * Beam voltage, current and filter set by initializeRequirements. While null, getSpectrum
     * returns null and both populateSpectrumWrappers overloads add no wrappers.
     */
    private AcquisitionParamsUtil.Requirement mRequirements;
    /**
     * Set by initPreprocessingFilterIfNeeded and handed to each FilterSpectrumWrapper in the
     * six-argument populateSpectrumWrappers; null when the region has no preprocessing calc.
     */
    private SavitzkyGolayFilter mPreprocessingFilter;

    /**
     * Only EXPORT_ALL_PVC_FACTORS is acted on; any other event falls through the switch and does
     * nothing.
     */
    @Override
    public void onActionEvent(ActionEvent actionEvent, Object data) {
        switch (actionEvent) {
            case EXPORT_ALL_PVC_FACTORS:
                exportAllPVCFactors();
                break;
        }
    }

    /**
     * For each curve, compares the slope of the PVC standards' points with the curve's stored
     * slope and records factorA = ln(pvcSlope / nonPVCSlope). Factors for all curves are saved in
     * one batch at the end. For example, a stored slope of 2.0 and a PVC slope of 1.0 give
     * ln(0.5), about -0.693.
     */
    private void exportAllPVCFactors() {
        NGXModel ngxModel = (NGXModel) getModel();
        // Without a model or with no curves the export ends silently, with no dialog.
        if (ngxModel == null) return;
        Collection<EmpiricalCurve> irCurves = ngxModel.getEmpiricalCurves();
        if (irCurves == null || irCurves.isEmpty()) return;
        List<PVCFactor> pvcFactorList = new ArrayList<PVCFactor>();

        for (EmpiricalCurve irCurve : irCurves) {
            AtomicElement atomicElement = AtomicElement.getElementByAtomicNum(irCurve.getAtomicElement());
            int beamIndex = irCurve.getBeamIndex();
            final NgxCalCurveData cd = new NgxCalCurveData();
            cd.setShowOneTestOneDataPoint(false);
            // Runs the fit against the model's mode configuration with one-test-one-data-point
            // display off. The sample lists and point arrays read below come from this status.
            cd.setCurveFitStatus(EmpiricalCurveUtils.fitCurve(ngxModel.getModeConfiguration(), ngxModel, irCurve, true, cd.getShowOneTEstOneDataPoint(), true));
            List<PBEmpiricalCurveCreator.StandardSample> enabledSamples = cd.getCurveFitStatus().enabledSamples;
            List<PBEmpiricalCurveCreator.StandardSample> disabledSamples = cd.getCurveFitStatus().disabledSamples;
            if (enabledSamples != null && !enabledSamples.isEmpty()) {
                // With intercept disabled, SimpleRegression fits y = b·x through the origin, so
                // the PVC slope is a single ratio-like number.
                SimpleRegression simpleRegression = new SimpleRegression(false);
                // Row 0 holds the x values and row 1 the y values. Columns run in the same order
                // as enabledSamples and disabledSamples, which is why index i is shared between
                // sample and point.
                double[][] enabledPoints = cd.getCurveFitStatus().enabledPoints;
                double[][] disabledPoints = cd.getCurveFitStatus().disabledPoints;
                ArrayList<Point> pvcPoints = new ArrayList<>();
                double nonPVCSlope = 0, pvcSlope = 0;
                double avgCl = 0;
                // Only standards whose name contains "pvc" in any letter case take part. Their
                // chlorine assay percent is summed for the average stored with the factor.
                for (int i = 0; i < enabledSamples.size(); i++) {
                    NGXStandard standard = enabledSamples.get(i).ngxStandard;
                    String label = standard.getName();
                    if (label.toLowerCase().contains("pvc")) {
                        double x = enabledPoints[0][i];
                        double y = enabledPoints[1][i];
                        Point point = new Point(x, y);
                        pvcPoints.add(point);
                        simpleRegression.addData(x, y);
                        if (standard.getAssayFor(AtomicElement.Chlorine.atomicNumber) != null)
                            avgCl += standard.getAssayFor(AtomicElement.Chlorine.atomicNumber).getPercent();

                    }
                }
                // Disabled PVC standards also feed the regression and the chlorine average, so
                // excluding a PVC standard from the curve does not remove it from the factor.
                if (disabledSamples != null && disabledSamples.size() > 0) {
                    for (int i = 0; i < disabledSamples.size(); i++) {
                        NGXStandard standard = disabledSamples.get(i).ngxStandard;
                        String label = standard.getName();
                        if (label.toLowerCase().contains("pvc")) {
                            double x = disabledPoints[0][i];
                            double y = disabledPoints[1][i];
                            Point point = new Point(x, y);
                            pvcPoints.add(point);
                            simpleRegression.addData(x, y);
                            if (standard.getAssayFor(AtomicElement.Chlorine.atomicNumber) != null)
                                avgCl += standard.getAssayFor(AtomicElement.Chlorine.atomicNumber).getPercent();
                            // Logs only for disabled PVC standards, printing null when a standard
                            // has no chlorine assay.
                            LOGGER.info("PVC Standard = {} Cl = {}", standard.getName(), standard.getAssayFor(AtomicElement.Chlorine.atomicNumber) != null ? standard.getAssayFor(AtomicElement.Chlorine.atomicNumber).getPercent() : null);
                        }
                    }
                }
                // Divides by the number of PVC points, not by the number with a chlorine assay, so
                // unassayed standards count as 0. For example, PVC standards with Cl 50 and with
                // no assay average to 25.
                if (pvcPoints.size() != 0) {
                    avgCl = avgCl / pvcPoints.size();
                } else
                    avgCl = 0;
                // The second stored coefficient is taken as the curve's own slope. With fewer than
                // two coefficients nonPVCSlope stays 0 and factorA below becomes 0.
                double[] coefficients = irCurve.getCoefficients();
                if (coefficients != null && coefficients.length > 1) {
                    nonPVCSlope = irCurve.getCoefficients()[1];
                }
                // SimpleRegression gives NaN for fewer than two points, so a single PVC point uses
                // y/x directly: (0.5, 2.0) gives 4.0. When the list is empty, getN() is 0 and the
                // short-circuit keeps get(0) from running.
                if (simpleRegression.getN() == 1 && pvcPoints.get(0).x != 0)
                    pvcSlope = pvcPoints.get(0).y / pvcPoints.get(0).x;
                else
                    pvcSlope = simpleRegression.getSlope();
                // A zero slope on either side yields 0 instead of an infinite log. Slopes of
                // opposite sign give a negative ratio and NaN. Both outcomes are filtered out
                // below.
                double factorA = (nonPVCSlope != 0 && pvcSlope != 0) ? Math.log(pvcSlope / nonPVCSlope) : 0;
                if (pvcPoints.size() > 0) {
                    PVCFactor pvcFactor = new PVCFactor();
                    pvcFactor.setBeamIndex(beamIndex);
                    pvcFactor.setElement(atomicElement.atomicNumber);
                    pvcFactor.setClExpFactor(factorA);
                    pvcFactor.setStdClContent(avgCl);
                    // Only finite, non-zero factors are kept, and never for atomic numbers 17
                    // (chlorine) and 20 (calcium).
                    if (!Double.isNaN(factorA) && !Double.isInfinite(factorA) && factorA != 0 && atomicElement.atomicNumber != 17 && atomicElement.atomicNumber != 20) {
                        LOGGER.info("Factor Generate [" + atomicElement.symbol + "]" +
                                ", beam[ " + (beamIndex + 1) + " ] " +
                                "||  slope = " + nonPVCSlope +
                                " ||  pvc slope = " + simpleRegression.getSlope() +
                                " ||  factor A = " + factorA);
                        pvcFactorList.add(pvcFactor);
                    }
                }
            } else {
                // A single curve with no enabled samples aborts the whole export after its
                // message, so factors gathered from earlier curves are not saved.
                BaseFrame.showMessageDialog("No samples enabled for curve " + atomicElement.symbol + " on beam " + (irCurve.getBeamIndex() + 1));
                return;
            }
        }
        // The batch is handed to setPvcFactors only when at least one factor passed the filter;
        // otherwise the user is told there is nothing to export.
        if (pvcFactorList.size() > 0) {
            SqliteDbObjLoader.getInstance().setPvcFactors(pvcFactorList);
            JOptionPane.showMessageDialog(BaseFrame.mLayeredPane, "PVC Factors Saved Successfully");
        } else {
            JOptionPane.showMessageDialog(BaseFrame.mLayeredPane, "No PVC Factors to export!");
        }
    }

    /**
     * Shows a modal element picker for one beam and turns each newly chosen element into a linear
     * curve on that beam. In derivative mode it also adds matching slope/offset rows to the
     * derivative model and recalculates it. The model is written and the mini-curve view refreshed
     * only if the dialog was saved and produced at least one curve.
     */
    @Override
    public void doShowFPElementSettings(ICalibrationModel model, int beamIndex, boolean isDerivative) {
        if(model == null) return;
        NGXModel ngxModel = (NGXModel) model;
        Collection<EmpiricalCurve> empiricalCurves = ngxModel.getEmpiricalCurves();
        ArrayList<AtomicElement> currentFPElement = new ArrayList<>();
        FPElementsControl fpElementsControl = new FPElementsControl();

        // The derivative path needs the view to be a CalMiniCurvesPanel. If isDerivative is true
        // with another view, the per-beam branch below is used instead.
        if (isDerivative && mControllerInterface instanceof CalMiniCurvesPanel) {
            // Get list of all available elements for this mining calibration
            int[] availableElements = empiricalCurves.stream().mapToInt(EmpiricalCurve::getAtomicElement).toArray();
            fpElementsControl.setAvailableElements(availableElements);

            // This is a mining cal, make sure each beam has the same list of elements available as in the mining cal model
            DerivativeCalModel derivModel = (DerivativeCalModel)((CalMiniCurvesPanel) mControllerInterface).getModel();
            if (derivModel != null) {
                int[] selectedElements = derivModel.getAtomicNums();
                for (int selectedElement : selectedElements) {
                    currentFPElement.add(AtomicElement.getElementByAtomicNum(selectedElement));
                }
            }
        } else {
            // Outside derivative mode, the elements preselected are those that already have a
            // curve on this beam.
            for (EmpiricalCurve irCurve : empiricalCurves) {
                int bindex = irCurve.getBeamIndex();
                if (bindex == beamIndex) {
                    int num = irCurve.getAtomicElement();
                    currentFPElement.add(AtomicElement.getElementByAtomicNum(num));
                }
            }
        }

        fpElementsControl.setElements(currentFPElement);

        JDialog dialog = DialogManager.borrowAModalDialog();
        dialog.setTitle(String.format("Select Elements For Beam %d", beamIndex));
        dialog.setResizable(true);
        dialog.setModal(true);
        fpElementsControl.setDialog(dialog);
        dialog.getContentPane().removeAll();
        dialog.getContentPane().add(fpElementsControl);

        dialog.pack();
        dialog.setLocationRelativeTo(BaseFrame.mLayeredPane);

        // The dialog is modal, so this call blocks until the user closes it; isSaved is read
        // afterwards.
        dialog.setVisible(true);
        if (fpElementsControl.isSaved()) {
            int[] atomicLists = fpElementsControl.getSeletecAtomicNums();
            List<EmpiricalCurve> newIRCurves = new ArrayList<>(atomicLists.length);
            for (int atomicNum : atomicLists) {
                // If we are not doing mining, then we don't allow users to add curves that already exist
                // for the current beam
                if(!isDerivative && currentFPElement.contains(AtomicElement.getElementByAtomicNum(atomicNum))) continue;
                EmpiricalCurve newCurve = new EmpiricalCurve();
                newCurve.setBeamIndex(beamIndex);
                newCurve.setAutoIrRange(true);
                // New curves start as degree 1 with an auto IR range of 0..0. populateCurveData
                // reports that as "IR Range not set" until a real range is established.
                newCurve.setDegree(1);
                newCurve.setIrRange(Range.between(0d, 0d));
                newCurve.setAtomicElement(atomicNum);
                // The display name uses a one-based beam number, e.g. "Fe (Beam 2)" for beamIndex
                // 1. doesCurveExist compares this same name.
                String name = String.format("%s (Beam %d)", AtomicElement.getElementByAtomicNum(atomicNum).symbol, beamIndex + 1);
                newCurve.setName(name);
                newIRCurves.add(newCurve);
            }
            if (!newIRCurves.isEmpty()) {
                if (isDerivative) {
                    DerivativeCalModel dcm = (DerivativeCalModel) ((CalMiniCurvesPanel) mControllerInterface).getModel();
                    // Columns are, in order: atomic numbers, beams, slopes, offsets. The
                    // getColumn(0..3) calls below rely on that order to copy the arrays back into
                    // the model.
                    ArrayTable derivativeCalArrayTable = ArrayTable.createWithColumns(
                            dcm.getAtomicNums(), dcm.getBeams(),
                            dcm.getCoefficientSlopes(), dcm.getCoefficientOffsets());

                    // Adds a row with slope 1 and offset 0 for each selected element that has no
                    // row for this beam yet.
                    configDerivativeCalModelForBeam(derivativeCalArrayTable, atomicLists, beamIndex);

                    dcm.setAtomicNums((int[]) derivativeCalArrayTable.getColumn(0));
                    dcm.setBeams((int[]) derivativeCalArrayTable.getColumn(1));
                    dcm.setCoefficientSlopes((double[]) derivativeCalArrayTable.getColumn(2));
                    dcm.setCoefficientOffsets((double[]) derivativeCalArrayTable.getColumn(3));
                    // The calculator is recalculated after updateModel so its slopes and point
                    // lists match the enlarged table.
                    ModelUtils.updateModel(dcm);
                    DerivativeCalCalculator dcc = (DerivativeCalCalculator) InstanceManager.getInstance().get(DerivativeCalCalculator.class);
                    dcc.calculate(dcm);
                }
                for (EmpiricalCurve newCurve : newIRCurves) {
                    // Skips a curve already present with the same beam, element and name. The
                    // additions go straight into the collection the model returned, which is then
                    // set back on the model.
                    if (!doesCurveExist(ngxModel.getEmpiricalCurves(), newCurve.getBeamIndex(), newCurve.getAtomicElement(), newCurve.getName())) {
                        empiricalCurves.add(newCurve);
                    }
                }
                ngxModel.setEmpiricalCurves(empiricalCurves);
                SqliteDbObjLoader.getInstance().writeModel(ngxModel);

                ((CalMiniCurvesPanel) mControllerInterface).doRefresh();
            }
        }
        // The control's dialog reference is cleared before the pooled dialog is returned, so a
        // later borrower does not stay linked to this control.
        fpElementsControl.setDialog(null);
        DialogManager.returnsADialog(dialog);
    }

    /**
     * Derivative models are looked up by base name alone. Others are resolved through the mode
     * configuration for the application type.
     */
    @Override
    public ICalibrationModel readModel(ApplicationType appType, String modeCfgName, String baseName, boolean isDerivative) {
        ICalibrationModel model;
        if (isDerivative) {
            model = SqliteDbObjLoader.getInstance().readDerivativeCalModel(baseName);
        } else {
            ModeConfiguration modeConfig = SqliteDbObjLoader.getInstance().getModeConfiguration(appType, modeCfgName);
            model = ModeConfigUtils.getModeConfigModel(modeConfig, baseName);
        }
        return model;
    }

    /**
     * Returns an empty list when the mode configuration is missing or has no beam settings.
     */
    @Override
    public List<String> getBeamNames(ApplicationType appType, String modelName) {
        ModeConfiguration modeConfiguration = SqliteDbObjLoader.getInstance().getModeConfiguration(appType, modelName);
        Collection<BeamSettings> beamSettings = modeConfiguration != null ? modeConfiguration.getBeamSettings() : null;
        List<String> beamNames = new ArrayList<>();
        if (beamSettings != null) {
            for (BeamSettings beamSetting : beamSettings) {
                beamNames.add(beamSetting.getName());
            }
        }
        return beamNames;
    }

    /**
     * Rebuilds the mini-curve panels for one beam. The view is first told to drop all panels, then
     * gets one panel per curve, then a done event. Any exception is logged and reported as
     * ON_CURVE_PANEL_ADDED_ERROR, and no done event follows.
     */
    @Override
    public void loadCurves(int index, boolean isDerivative, ICalibrationModel model, CalMiniCurvePanel.CalMiniCurvePanelCallback callback) {
        NGXModel ngxModel;
        if (isDerivative) ngxModel = (NGXModel) ((DerivativeCalModel) getModel()).getModel();
        else ngxModel = (NGXModel) getModel();

        // Sent before the null-model check, so the view is cleared even when there is no model to
        // load.
        mControllerInterface.onDataProvided(ActionEvent.REMOVE_ALL_CURVES, null);


        if (ngxModel == null) return;
        try {
            // In mining derivative mode, panels follow the derivative model's rows for this beam.
            // A row is shown only if the base model has a curve for that element on this beam.
            if (BaseFrame.isMining() && isDerivative) {
                DerivativeCalModel derivativeCalModel = (DerivativeCalModel) model;
                int[] beams = derivativeCalModel.getBeams();
                int[] atomicNums = derivativeCalModel.getAtomicNums();
                Collection<EmpiricalCurve> ngxCurves = ngxModel.getEmpiricalCurves();
                for (int i = 0; i < beams.length; i++) {
                    if (beams[i] == index) {
                        int atomicNumber = atomicNums[i];
                        if (doesCurveExist(ngxCurves, index, atomicNumber, null)) {
                            AtomicElement ae = AtomicElement.getElementByAtomicNum(atomicNumber);
                            if (ae != null) {
                                DerivativeCalMiniCurvePanel dcmcp = new DerivativeCalMiniCurvePanel(model, ae, String.format("%s", ae.symbol), callback);
                                // Each panel gets its own controller, so fitted functions and
                                // point lists are never shared between panels.
                                dcmcp.setController(new CalCurvesController());
                                mControllerInterface.onDataProvided(ActionEvent.ON_CURVE_PANEL_ADDED, dcmcp);
                            }
                        }
                    }
                }
            } else {
                // Copied before sorting by atomic number so the model's own collection order is
                // left as it is.
                List<EmpiricalCurve> irCurves = new ArrayList<EmpiricalCurve>(ngxModel.getEmpiricalCurves());
                Utils.sortIRCurveByZOrder(irCurves);
                for (EmpiricalCurve curve : irCurves) {
                    if (curve.getBeamIndex() == index) {
                        CalMiniCurvePanel cmcp = new CalMiniCurvePanel(ngxModel, curve, AtomicElement.getElementByAtomicNum(curve.getAtomicElement()), getChartTitle(ngxModel, curve), 0, callback);
                        cmcp.setController(new CalCurvesController());
                        mControllerInterface.onDataProvided(ActionEvent.ON_CURVE_PANEL_ADDED, cmcp);
                    }
                }
            }
            mControllerInterface.onDataProvided(ActionEvent.ON_CURVES_ADDING_DONE, null);
        } catch (Exception e) {
            LOGGER.error("", e);
            mControllerInterface.onDataProvided(ActionEvent.ON_CURVE_PANEL_ADDED_ERROR, null);
        }
    }

    /**
     * Returns null unless this controller is attached to a CalMiniCurvesPanel.
     */
    @Override
    public ICalibrationModel getModel() {
        if (mControllerInterface instanceof CalMiniCurvesPanel) {
            return ((CalMiniCurvesPanel)mControllerInterface).getModel();
        }
        return null;
    }

    /**
     * Removes the first curve with the same element and beam, whatever its name, and writes the
     * model. If none matches, nothing is written.
     */
    @Override
    public void deleteCurve(ICalibrationModel model, Object irCurve, int index) {
        EmpiricalCurve empiricalCurve = (EmpiricalCurve) irCurve;
        NGXModel ngxModel = (NGXModel) model;
        Collection<EmpiricalCurve> empiricalCurves = ngxModel.getEmpiricalCurves();
        for (Iterator<EmpiricalCurve> iterator = empiricalCurves.iterator(); iterator.hasNext(); ) {
            EmpiricalCurve curve = iterator.next();
            if (curve.getAtomicElement() == empiricalCurve.getAtomicElement()
                    && curve.getBeamIndex() == empiricalCurve.getBeamIndex()){
                iterator.remove();
                ngxModel.setEmpiricalCurves(empiricalCurves);
                SqliteDbObjLoader.getInstance().writeModel(ngxModel);
                break;
            }
        }
    }

    /**
     * Derivative titles show just the symbol, e.g. "Fe". Others look like "Model: Fe (Beam 2)",
     * with the beam number one-based.
     */
    @Override
    public String getChartTitle(ICalibrationModel model, Object irCurve, AtomicElement ae, int index) {
        if (model instanceof DerivativeCalModel) {
            return String.format("%s", AtomicElement.getElementByAtomicNum(ae.atomicNumber).symbol);
        } else {
            String modelName = model.getName();
            EmpiricalCurve irc = (EmpiricalCurve) irCurve;
            AtomicElement element = AtomicElement.getElementByAtomicNum(irc.getAtomicElement());
            return String.format("%s: %s (Beam %d)", modelName, element.symbol, irc.getBeamIndex() + 1);
        }
    }

    private String getChartTitle(ICalibrationModel model, Object irCurve) {
        return getChartTitle(model, irCurve, AtomicElement.getElementByAtomicNum(getAtomicElement(irCurve)), -1);
    }

    @Override
    public String getCurveName(Object curve) {
        return ((EmpiricalCurve) curve).getName();
    }

    @Override
    public int getAtomicElement(Object curve) {
        return ((EmpiricalCurve) curve).getAtomicElement();
    }

    /**
     * Produces text such as "…delete the Fe 2 curve from the Model calibration?", where 2 is the
     * one-based beam.
     */
    @Override
    public String getCurveDeleteConfirmationMessage(ICalibrationModel model, Object irCurve, int index) {
        String name = String.format("%s %d",
                AtomicElement.getElementByAtomicNum(((EmpiricalCurve) irCurve).getAtomicElement()).symbol,
                ((EmpiricalCurve) irCurve).getBeamIndex() + 1);
        return String.format("Are you sure you want to delete the %s curve from the %s calibration?", name, model.getName());
    }

    @Override
    public RegionEditPanel getRegionEditPanel() {
        return Main.mInjector.getInstance(RegionEditPanel.class);
    }

    @Override
    public double[] getCurveCoefficients(Object irCurve) {
        return ((EmpiricalCurve) irCurve).getCoefficients();
    }

    @Override
    public List<CurveIRPoint> getCurveIRPoints() {
        return mCurveIRPoints;
    }

    /**
     * Splits a curve at a user-chosen IR value. The beam index acts as the curve's priority. The
     * clone takes the lower part [min, split] at the next priority, the original keeps [split,
     * max], and same-element curves at higher priorities move up by one. Exclusion lists are then
     * rebuilt from mCurveIRPoints, so populateCurveData must have run for this curve. The model is
     * changed in memory here but not written.
     */
    @Override
    public void doSplittingCurve(ICalibrationModel model, Object irCurveObj) {
        EmpiricalCurve irCurve = (EmpiricalCurve) irCurveObj;
        NGXModel ngxModel = (NGXModel) model;
        int currentPriority = irCurve.getBeamIndex();
        int currentBeamNum = currentPriority + 1;
        // A beam must exist for the clone's index. With 3 beams, a curve at index 1 can split (3 >
        // 2), but a curve at index 2 cannot and reports "No Beam 4".
        if(ngxModel.getModeConfiguration().getBeamSettings().size() <= currentBeamNum) {
            JOptionPane.showMessageDialog(BaseFrame.mLayeredPane, "No Beam " + (currentBeamNum + 1) + " Found In Calibration.", "Beam", JOptionPane.ERROR_MESSAGE);
            return;
        }
        double minX = (double) irCurve.getIrRange().getMinimum();
        double maxX = (double) irCurve.getIrRange().getMaximum();
        String msg = String.format("Enter IR Range between [%.4f - %.4f] for splitting this curve.", minX, maxX);
        // Locale.ROOT keeps a dot as the decimal separator so parseDouble accepts the default
        // text. A range of 0.2..0.6 proposes "0.4000".
        String initialValue = String.format(Locale.ROOT, "%.4f", minX + (maxX - minX) / 2);
        double splitValue = 0;
        boolean validValue = false;
        // Keeps asking until the value is valid; an empty answer leaves the method with nothing
        // changed.
        do {
            String splitValueStr = JOptionPane.showInputDialog(BaseFrame.mLayeredPane, msg, initialValue);
            if(StringUtils.isEmptyString(splitValueStr)) return;
            try {
                splitValue = Double.parseDouble(splitValueStr);
                // Bounds are strict: entering exactly min or max is rejected, since either would
                // leave one side with a zero-width range.
                if(splitValue > minX && splitValue < maxX) validValue = true;
                else {
                    BaseFrame.showMessageDialog("Invalid value, must between [" + minX + "-" + maxX +"]");
                }
            }
            catch (Exception ex) {
                BaseFrame.showMessageDialog("Invalid value.");
                LOGGER.warn("User entered invalid IR range valid for sub-curve: " + splitValueStr);
            }
        } while (validValue == false);

        EmpiricalCurve newIrCurve = DatabaseUtils.cloneIRCurve(irCurve);
        newIrCurve.setBeamIndex(currentPriority + 1);
        newIrCurve.setIrRange(Range.between(minX, splitValue));

        irCurve.setIrRange(Range.between(splitValue, irCurve.getIrRange().getMaximum()));
        // Force-through-zero is switched off for the upper part only; the clone is left with
        // whatever value it was given.
        irCurve.setForceZero(false);

        ArrayList<EmpiricalCurve> newIRCurveList = new ArrayList<EmpiricalCurve>(ngxModel.getEmpiricalCurves());
        newIRCurveList.add(newIrCurve);
        ngxModel.setEmpiricalCurves(newIRCurveList);

        // Example: curves of one element at priorities 0, 1 and 2, split at 0. The clone takes 1,
        // and the old 1 and 2 become 2 and 3. The clone is skipped by identity because it already
        // sits at currentPriority + 1.
        List<EmpiricalCurve> irCurves = ModelUtils.getIRCurvesByAtomicNum(ngxModel.getEmpiricalCurves(), irCurve.getAtomicElement());
        for(EmpiricalCurve curve : irCurves) {
            int curvePriority = curve.getBeamIndex();
            if(curvePriority > currentPriority && curve != newIrCurve) {
                curve.setBeamIndex(curvePriority + 1);
            }
        }

        //Update standards that should be included or excluded
        irCurve.setStandardsToExclude(new ArrayList<>());
        // A standard is excluded from the upper curve when one of its plotted points lies outside
        // [split, max]. The break stops after the first such point for that standard.
        for(IStandard standard : ngxModel.getStandards()) {
            for(CurveIRPoint curveIRPoint : mCurveIRPoints) {
                if (curveIRPoint.mStandard == standard
                        && (curveIRPoint.mIRValue < irCurve.getIrRange().getMinimum() || curveIRPoint.mIRValue > irCurve.getIrRange().getMaximum())) {
                    Collection<NGXStandard> excludedStandardList = irCurve.getStandardsToExclude();
                    excludedStandardList.add((NGXStandard) standard);
                    irCurve.setStandardsToExclude(excludedStandardList);
                    break;
                }
            }
        }

        // Same rule for the clone against its [min, split] range, starting from an empty exclusion
        // list.
        newIrCurve.setStandardsToExclude(new ArrayList<>());
        for(IStandard standard : ngxModel.getStandards()) {
            for(CurveIRPoint curveIRPoint : mCurveIRPoints) {
                if (curveIRPoint.mStandard == standard
                        && (curveIRPoint.mIRValue < newIrCurve.getIrRange().getMinimum() || curveIRPoint.mIRValue > newIrCurve.getIrRange().getMaximum())) {
                    Collection<NGXStandard> excludedStandardList = newIrCurve.getStandardsToExclude();
                    excludedStandardList.add((NGXStandard) standard);
                    newIrCurve.setStandardsToExclude(excludedStandardList);
                    break;
                }
            }
        }
    }

    /**
     * Must run before repopulating a reused controller; otherwise point lists keep the previous
     * curve's points.
     */
    @Override
    public void resetCurveData() {
        mTestDataPoints.clear();
        mCurveIRPoints.clear();
        mEmpiricalModelFunction = null;
    }

    /**
     * Always refreshes the underlying NGXModel, unwrapping a derivative model first.
     */
    @Override
    public void refreshModel(ICalibrationModel model) {
        SqliteDbObjLoader.getInstance().refreshModel(getNgxModel(model));
    }

    @Override
    public CalCurveData getCalCurveData() {
        return new NgxCalCurveData();
    }

    /**
     * A null curve counts as not forced through zero.
     */
    @Override
    public boolean checkForceToZero(Object irCurve) {
        return irCurve != null && ((EmpiricalCurve) irCurve).isForceZero();
    }

    /**
     * Fills chart data for one curve and returns the fit's error text, or null. The derivative
     * branch reads enabled and disabled points and slope/offset from the shared calculator. The
     * other branch fits the curve, converts concentrations to the model's display unit, and
     * collects error statistics, test points and the R²/RMSE header. Each plotted point is also
     * appended to mCurveIRPoints for later clicks and splits.
     */
    @Override
    public String populateCurveData(final CalCurveData cd, ICalibrationModel model, Object irCurveObj, AtomicElement ae) {
        if (model instanceof DerivativeCalModel) {
            DerivativeCalCalculator dcc = (DerivativeCalCalculator) InstanceManager.getInstance().get(DerivativeCalCalculator.class);
            // The shared calculator is recalculated only when it reports a pending change, so
            // repeated panel refreshes reuse its last result.
            if (dcc.needsRefresh()) {
                DerivativeCalModel dcm = (DerivativeCalModel) model;
                dcc.calculate(dcm);
            }
            List<DerivativeCalCalculator.LabeledXYPoint> enabledStandardPoints = dcc.getEnabledPoints(ae);
            List<DerivativeCalCalculator.LabeledXYPoint> disabledStandardPoints = dcc.getDisabledPoints(ae);
            for (DerivativeCalCalculator.LabeledXYPoint lxyp : enabledStandardPoints) {
                // Derivative points carry zero standard error.
                cd.addEnabledPoint(lxyp.x, 0d, lxyp.y, lxyp.label);
                CurveIRPoint curveIRPoint = new CurveIRPoint(lxyp.standard, -1, true, lxyp.x, lxyp.y, 0);
                getCurveIRPoints().add(curveIRPoint);
            }
            for (DerivativeCalCalculator.LabeledXYPoint lxyp : disabledStandardPoints) {
                cd.addDisabledPoint(lxyp.x, 0d, lxyp.y, lxyp.label);
                CurveIRPoint curveIRPoint = new CurveIRPoint(lxyp.standard, -1, false, lxyp.x, lxyp.y, 0);
                getCurveIRPoints().add(curveIRPoint);
            }
            double slope = dcc.getSlope(ae);
            double offset = dcc.getOffset(ae);
            // The line is drawn through x = minX, 0 and maxX. Slope 2, offset 1, minX 0.5 and maxX
            // 3 give (0.5, 2), (0, 1) and (3, 7).
            cd.addCurvePoint(cd.getMinX(), (cd.getMinX() * slope) + offset);
            cd.addCurvePoint(0, offset);
            cd.addCurvePoint(cd.getMaxX(), (cd.getMaxX() * slope) + offset);
            String formulaText = "y = " + PolynomialFunctionUtils.getCoefficientString(slope) + "x";
            // The offset term is left out only when it is exactly zero.
            if (offset != 0d) {
                formulaText += " + ";
                formulaText += PolynomialFunctionUtils.getCoefficientString(offset);
            }
            cd.setFormulaText(formulaText);
            return null;
        } else {
            EmpiricalCurve irCurve = (EmpiricalCurve) irCurveObj;
            Unit displayUnit = Unit.getUnitByName(model.getUnit());

            NgxCalCurveData calCurveData = (NgxCalCurveData) cd;
            NGXModel ngxModel = getNgxModel(model);

            // The last argument is false only when the view is a CalCurvePanel, so the full curve
            // view and the mini panels run the fit with different settings.
            calCurveData.setCurveFitStatus(EmpiricalCurveUtils.fitCurve(ngxModel.getModeConfiguration(),
                    ngxModel, irCurve, true, calCurveData.getShowOneTEstOneDataPoint(), !(mControllerInterface instanceof CalCurvePanel)));
            List<PBEmpiricalCurveCreator.StandardSample> enabledSamples = calCurveData.getCurveFitStatus().enabledSamples;
            List<PBEmpiricalCurveCreator.StandardSample> disabledSamples = calCurveData.getCurveFitStatus().disabledSamples;
            double[][] enabledPoints = calCurveData.getCurveFitStatus().enabledPoints;
            double[][] disabledPoints = calCurveData.getCurveFitStatus().disabledPoints;
            mEmpiricalModelFunction = calCurveData.getCurveFitStatus().empiricalModelFunction;

            // Any missing list or array sends the method to the "No Samples Found" branch instead
            // of plotting partial data.
            if (enabledSamples != null && disabledSamples != null && enabledPoints != null && disabledPoints != null) {
                // The count is added to what cd already holds, so a reused data object accumulates
                // across calls.
                calCurveData.setNumPoints(calCurveData.getNumPoints() + enabledPoints[0].length);

                // The linear coefficient is used when there are at least two coefficients, else
                // the only one. With no coefficients it is NaN, which makes the logged LOD NaN
                // too.
                double factor = irCurve.getCoefficients() == null ? Double.NaN : irCurve.getCoefficients().length > 1 ? irCurve.getCoefficients()[1] : irCurve.getCoefficients()[0];

                SummaryStatistics statsSio2 = new SummaryStatistics();

                for (int i = 0; i < enabledSamples.size(); i++) {
                    NGXStandard standard = enabledSamples.get(i).ngxStandard;
                    String label = standard.getName();
                    double x = enabledPoints[0][i];
                    double y = enabledPoints[1][i];
                    // Row 3 of the point arrays carries each point's standard error, shown as the
                    // point's error value.
                    double stErr = enabledPoints[3][i];

                    // The name match is case-sensitive: only standards whose name contains "SiO2"
                    // feed the IR spread used for the detection limit.
                    if (standard.getName().contains("SiO2")) {
                        statsSio2.addValue(x);
                    }

                    // The chart gets y scaled to the display unit, while the CurveIRPoint keeps
                    // the unscaled model value.
                    calCurveData.addEnabledPoint(x, stErr, y * displayUnit.mConversionFactor, label);
                    CurveIRPoint curveIRPoint = new CurveIRPoint(standard, -1, true, x, y, 0);
                    mCurveIRPoints.add(curveIRPoint);

                    if (mEmpiricalModelFunction != null) {
                        // Residual is model(x) minus measured y, converted to display units. Its
                        // square goes into the error stats, whose sum becomes the RMSE below.
                        double error = mEmpiricalModelFunction.value(x) - enabledPoints[1][i];
                        error *= displayUnit.mConversionFactor;
                        SummaryStatistics stats = calCurveData.getErrorStats();
                        stats.addValue(error * error);
                        calCurveData.setErrorStats(stats);
                    }
                }

                // LOD = 3 × standard deviation of SiO2 IR values × slope × 1e4, and is only
                // logged. A std dev of 0.002 with slope 5 gives 300. With one SiO2 standard the
                // deviation is 0; with none it is NaN.
                double stDevIR = statsSio2.getStandardDeviation();
                double lod =  3 * stDevIR * factor * 1e4;
                LOGGER.info("{} LOD: {}",
                        AtomicElement.getElementByAtomicNum(irCurve.getAtomicElement()).symbol,
                        lod);

                if (disabledSamples.size() > 0) {
                    for (int i = 0; i < disabledSamples.size(); i++) {
                        NGXStandard standard = disabledSamples.get(i).ngxStandard;
                        String label = standard.getName();
                        double x = disabledPoints[0][i];
                        double y = disabledPoints[1][i];
                        double stErr = disabledPoints[3][i];
                        calCurveData.addDisabledPoint(x, stErr, y * displayUnit.mConversionFactor, label);
                        CurveIRPoint curveIRPoint = new CurveIRPoint(disabledSamples.get(i).ngxStandard, -1, false, x, y, 0);
                        mCurveIRPoints.add(curveIRPoint);
                    }
                }

                if (mEmpiricalModelFunction != null) {
                    calCurveData.setFormulaText(mEmpiricalModelFunction.getFormula());
                }

                // Each test point is enabled unless its acquisition id, as a string, appears in
                // the fit's disabled set. All of them go into mTestDataPoints with point type 1.
                if (calCurveData.getShowOneTEstOneDataPoint()) {
                    Set<String> disabledAcquisitions = calCurveData.getCurveFitStatus().disabledAcquisitions;
                    Collection<PBEmpiricalCurveCreator.TestDataPoint> testDataPoints = calCurveData.getCurveFitStatus().testDataPoints;
                    for (PBEmpiricalCurveCreator.TestDataPoint testDataPoint : testDataPoints) {
                        int acquisitionID = testDataPoint.ngxAcquisition.getId();
                        CurveIRPoint curveIRPoint = new CurveIRPoint(testDataPoint.ngStandard, acquisitionID, true, testDataPoint.x, testDataPoint.y * displayUnit.mConversionFactor, 1);

                        if (disabledAcquisitions.contains(String.valueOf(acquisitionID)) == false) {
                            LabeledXYDataset.LabeledXYSeries enabledTestDataPointDataset = calCurveData.getEnabledTestDataPointXYDataset();
                            enabledTestDataPointDataset.add(curveIRPoint.mIRValue, curveIRPoint.mConcentrationValue * displayUnit.mConversionFactor, "");
                            calCurveData.setEnabledTestDataPointXYDataset(enabledTestDataPointDataset);
                            curveIRPoint.mEnabled = true;
                        } else {
                            LabeledXYDataset.LabeledXYSeries disabledTestDataPointDataset = calCurveData.getDisabledTestDataPointXYDataset();
                            disabledTestDataPointDataset.add(curveIRPoint.mIRValue, curveIRPoint.mConcentrationValue * displayUnit.mConversionFactor, "");
                            calCurveData.setDisabledTestDataPointXYDataset(disabledTestDataPointDataset);
                        }
                        mTestDataPoints.add(curveIRPoint);
                    }
                }

                // Because && binds tighter than ||, this fires when there are no coefficients or
                // when the IR range is exactly 0..0.
                if (irCurve.getCoefficients() == null || irCurve.getIrRange().getMinimum() == 0d && irCurve.getIrRange().getMaximum() == 0d) {
                    calCurveData.getCurveFitStatus().errMsg.append("IR Range not set. \n");
                }

                // RMSE = sqrt(sum of squared residuals / count). Squares 0.04 and 0.09 give
                // sqrt(0.13 / 2) ≈ 0.255; with no residuals it is 0/0, i.e. NaN.
                double rmse = Math.sqrt(calCurveData.getErrorStats().getSum() / calCurveData.getErrorStats().getN());
                // A curve forced through zero counts the origin as one more point.
                if (irCurve.isForceZero()) {
                    int numpoints = calCurveData.getNumPoints();
                    numpoints++;
                    calCurveData.setNumPoints(numpoints);
                }
                // With no spare points beyond the degree, RMSE is shown as 0. For example, 2
                // points with degree 1 gives 2 - 1 ≤ 1.
                if (calCurveData.getNumPoints() - 1 <= irCurve.getDegree()) {
                    rmse = 0;
                }
                // Prefixes the R² and RMSE to the formula text set above, e.g. "R^2: 0.9981   RMS
                // Error: 0.2550    <formula>".
                calCurveData.setFormulaText(String.format("R^2: %.4f   RMS Error: %.4f    %s", calCurveData.getCurveFitStatus().rSquare, rmse, cd.getFormulaText()));
            } else {
                calCurveData.getCurveFitStatus().errMsg.insert(0, "No Samples Found. \n");
            }
            if (mControllerInterface instanceof CalCurvePanel) {
                // Deferred to the event thread so the settings panel updates after this method
                // returns.
                SwingUtilities.invokeLater(() -> ((CalCurvePanel) mControllerInterface).getCurveSettingsPanel().setCurve(model, irCurve));
            }
            // show error message if needed
            return calCurveData.getCurveFitStatus() != null ? calCurveData.getCurveFitStatus().errMsg.toString() : null;
        }
    }

    @Override
    public boolean doOtherConditionsMeet() {
        return mEmpiricalModelFunction != null;
    }

    /**
     * Samples the fitted function at 201 evenly spaced x values across [min, max] and adds only
     * those inside the curve's IR range, scaled to the display unit. Without a fitted function no
     * series is added.
     */
    @Override
    public void refreshCurveDataset(ICalibrationModel model, Object irCurveObj, double min, double max, XYSeriesCollection dataset, boolean showErrorMessage) {
        EmpiricalCurve irCurve = (EmpiricalCurve) irCurveObj;
        Unit displayUnit = Unit.getUnitByName(model.getUnit());

        double width = Math.abs(max - min);
        // Widths below 1e-8 are refused and the dataset is left untouched; the message appears
        // only if the caller asks for it.
        if (width < 1.0e-8) {
            if(showErrorMessage){
                BaseFrame.showMessageDialog("Zoom area is smaller than allowed.");
            }
            return;
        }
        // An infinite view range falls back to [-1, 1] so the step size stays finite.
        if (Double.isInfinite(width)) {
            min = -1;
            max = +1;
            width = 2;
        }
        if (!Double.isNaN(width) && doOtherConditionsMeet()
                && (min >= irCurve.getIrRange().getMinimum() || min <= irCurve.getIrRange().getMaximum()
                && (max >= irCurve.getIrRange().getMinimum() || max <= irCurve.getIrRange().getMaximum()))) {
            XYSeries curveXYSeries = new XYSeries("Calibration Curve");
            // 200 steps give 201 samples. Min 0 and max 1 give a step of 0.005 and x = 0, 0.005,
            // …, 1.0.
            double stepSize = width / 200.0;
            double x = min;
            for (int i = 0; i <= 200; ++i) {
                if (x >= irCurve.getIrRange().getMinimum() &&
                        x <= irCurve.getIrRange().getMaximum() &&
                        Precision.equals(x, min + (stepSize * (i+1))) != true) {
                    double y = mEmpiricalModelFunction.value(x) * displayUnit.mConversionFactor;
                    curveXYSeries.add(x, y);
                }
                // x is recomputed from min each time instead of being accumulated, so rounding
                // does not drift over 200 steps.
                x = min + (stepSize * (i + 1));
            }
            dataset.addSeries(curveXYSeries);
        }
    }

    /**
     * True whenever the model holds more than one curve, counting all elements and beams.
     */
    @Override
    public boolean isMultiCurve(ICalibrationModel model, Object curve) {
        NGXModel ngxModel = getNgxModel(model);
        return ngxModel.getEmpiricalCurves().size() > 1;
    }

    /**
     * Warns about regions with no name, points the IR ratio box at the curve, and, when the model
     * has standards, loads the region editor. The region shown is the first numerator region, else
     * the first denominator region, else the one passed in.
     */
    @Override
    public void refreshCurvePanel(ICalibrationModel model, Object irCurveObj, Object regionObj) {
        NGXModel ngxModel = getNgxModel(model);
        EmpiricalCurve irCurve = (EmpiricalCurve) irCurveObj;
        EmpiricalCurveRegion empiricalRegion = (EmpiricalCurveRegion) regionObj;
        StringBuilder errorRegionMsg = new StringBuilder();
        if (irCurve.getNumerator() != null) {
            for (EmpiricalCurveRegion region : irCurve.getNumerator()) {
                // Each unnamed region adds the text null to the message, so the warning shows how
                // many there are but not which ones.
                if (region.getName() == null) {
                    errorRegionMsg.append(region.getName()).append(" ");
                }
            }
        }
        if (irCurve.getDenominator() != null) {
            for (EmpiricalCurveRegion region : irCurve.getDenominator()) {
                if (region.getName() == null) {
                    errorRegionMsg.append(region.getName()).append(" ");
                }
            }
        }
        if (errorRegionMsg.length() > 0) {
            BaseFrame.showMessageDialog("Invalid Region(s): " + errorRegionMsg.toString());
        }
        mControllerInterface.onDataProvided(ActionEvent.SET_IR_BOX_RATIO, irCurve);
        List<IStandard> standards = new ArrayList<IStandard>(ngxModel.getStandards());
        if (standards.size() > 0) {
            ((CalCurvePanel) mControllerInterface).getRegionEditPanel().setData(irCurve, standards);
            if (irCurve.getNumerator() != null && irCurve.getNumerator().size() > 0) {
                empiricalRegion = new ArrayList<>(irCurve.getNumerator()).get(0);
            } else {
                if (irCurve.getDenominator() != null && irCurve.getDenominator().size() > 0) {
                    empiricalRegion = new ArrayList<>(irCurve.getDenominator()).get(0);
                }
            }
            mControllerInterface.onDataProvided(ActionEvent.SET_IR_BOX_REGION, empiricalRegion);
        }
    }

    /**
     * Replaces the first curve with the same beam and element by the given object and, if asked,
     * writes the model. The cast assumes the model holds its curves in a List. When no curve
     * matches, nothing is replaced but the model is still written if saveModel is true.
     */
    @Override
    public void updateCurveInModel(ICalibrationModel model, Object irCurveObj, boolean saveModel) {
        NGXModel ngxModel = getNgxModel(model);
        EmpiricalCurve irCurve = (EmpiricalCurve) irCurveObj;
        if(ngxModel == null || irCurve == null) return;
        int curveIndex = -1;
        List<EmpiricalCurve> curves = (List<EmpiricalCurve>)ngxModel.getEmpiricalCurves();
        for (int i = 0; i < curves.size(); i++) {
            EmpiricalCurve curve = curves.get(i);
            if (curve.getBeamIndex() == irCurve.getBeamIndex() &&
                    curve.getAtomicElement() == irCurve.getAtomicElement()) {
                curveIndex = i;
                break;
            }
        }

        if(curveIndex > -1){
            curves.set(curveIndex, irCurve);
            ngxModel.setEmpiricalCurves(curves);
        }
        if (saveModel) SqliteDbObjLoader.getInstance().writeModel(ngxModel);
    }

    /**
     * With no recorded points this returns true for either value.
     */
    @Override
    public boolean isAllEnabledDisabled(boolean val) {
        for (CurveIRPoint curveIRPoint : mCurveIRPoints) {
            if (curveIRPoint.mEnabled != val) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clones each clipboard region so the curve never shares region objects with the clipboard
     * lists. Both region sets are replaced, and nothing is written to the database here.
     */
    @Override
    public void doPasteRegionsFromClipboard(Object irCurveObj, List<Object> customNumRegions, List<Object> customDemRegions) {
        ArrayList<EmpiricalCurveRegion> newNumRegions = new ArrayList<>();
        ArrayList<EmpiricalCurveRegion> newDemRegions = new ArrayList<>();
        for (int i = 0; i < customNumRegions.size(); ++i){
            newNumRegions.add(Utils.cloneNonPersistRegion((EmpiricalCurveRegion) customNumRegions.get(i)));
        }
        for (int i = 0; i < customDemRegions.size(); ++i){
            newDemRegions.add(Utils.cloneNonPersistRegion((EmpiricalCurveRegion) customDemRegions.get(i)));

        }
        EmpiricalCurve irCurve = (EmpiricalCurve) irCurveObj;
        irCurve.setNumerator(newNumRegions);
        irCurve.setDenominator(newDemRegions);
        mControllerInterface.onDataProvided(ActionEvent.SET_IR_BOX_RATIO, irCurve);
    }

    /**
     * Copies the curve's regions into the caller's clipboard lists as clones. Both numerator and
     * denominator must be non-empty; otherwise the lists keep their old contents and the user is
     * warned.
     */
    @Override
    public boolean isCustomRegionSuccessfullyCopied(Object irCurveObj, List<Object> customNumRegions, List<Object> customDemRegions) {
        List<EmpiricalCurveRegion> currentNumRegions = new ArrayList<>(((EmpiricalCurve) irCurveObj).getNumerator());
        List<EmpiricalCurveRegion> currentDemRegions = new ArrayList<>(((EmpiricalCurve) irCurveObj).getDenominator());
        if (currentNumRegions.size() != 0 && currentDemRegions.size() != 0) {
            customNumRegions.clear();
            customDemRegions.clear();
            for (int i = 0; i < currentNumRegions.size(); ++i) {
                customNumRegions.add(Utils.cloneNonPersistRegion(currentNumRegions.get(i)));
            }
            for (int i = 0; i < currentDemRegions.size(); ++i) {
                customDemRegions.add(Utils.cloneNonPersistRegion(currentDemRegions.get(i)));
            }
            return true;
        } else {
            BaseFrame.showMessageDialog("Incomplete Intensity Ratio Setting");
            return false;
        }
    }

    /**
     * Applying a curve's settings to other curves is offered only for non-derivative models.
     */
    @Override
    public boolean couldCurveBeApplied(ICalibrationModel model) {
        return !(model instanceof DerivativeCalModel);
    }

    @Override
    public int getBeamIndex(Object irCurve) {
        return ((EmpiricalCurve) irCurve).getBeamIndex();
    }

    /**
     * Applies the chosen ratio preset only to target curves on the same beam as the source curve,
     * then writes the model. The write happens even when no target matched or the preset text was
     * unknown.
     */
    @Override
    public void applyCurveToOthers(ICalibrationModel model, Object irCurveObj, List<Object> curves, String selectedType) {
        EmpiricalCurve irCurve = (EmpiricalCurve) irCurveObj;
        for (Object curve : curves) {
            EmpiricalCurve empiricalCurve = (EmpiricalCurve) curve;
            if (empiricalCurve.getBeamIndex() == irCurve.getBeamIndex()) {
                switch (selectedType) {
                    // These labels must match the combo box text exactly; the numbers are the
                    // Compton window bounds passed to RegionUtil.
                    case "Compton Normalize 9-10 KeV":
                        RegionUtil.setComptonRegions(empiricalCurve, 9, 10);
                        break;

                    case "Compton Normalize 10-11 KeV":
                        RegionUtil.setComptonRegions(empiricalCurve, 10, 11);
                        break;

                    case "Compton Normalize 20-21 KeV":
                        RegionUtil.setComptonRegions(empiricalCurve, 20, 21);
                        break;

                    case "Compton Normalize 30-31 KeV":
                        RegionUtil.setComptonRegions(empiricalCurve, 30, 31);
                        break;

                    case "Compton Normalize 34-35 KeV":
                        RegionUtil.setComptonRegions(empiricalCurve, 34, 35);
                        break;

                    case "Raw Rate, no Normalization":
                        RegionUtil.setRawRateWithNoNormalization(empiricalCurve, getXRFLines());
                        break;

                    case "Deconvolved Rate, no Normalization":
                        RegionUtil.setDeconvoledRateWithNoNormalization(empiricalCurve);
                        break;
                    default:
                        break;
                }
            }
        }
        SqliteDbObjLoader.getInstance().writeModel(getNgxModel(model));
    }

    /**
     * Same presets as applyCurveToOthers but for one curve. An unknown label returns before any
     * write.
     */
    @Override
    public void setIRRatioType(ICalibrationModel model, Object irCurveObj, String selectedType) {
        EmpiricalCurve irCurve = (EmpiricalCurve) irCurveObj;
        switch (selectedType) {
            case "Compton Normalize 9-10 KeV":
                RegionUtil.setComptonRegions(irCurve, 9, 10);
                break;

            case "Compton Normalize 10-11 KeV":
                RegionUtil.setComptonRegions(irCurve, 10, 11);
                break;

            case "Compton Normalize 20-21 KeV":
                RegionUtil.setComptonRegions(irCurve, 20, 21);
                break;

            case "Compton Normalize 30-31 KeV":
                RegionUtil.setComptonRegions(irCurve, 30, 31);
                break;

            case "Compton Normalize 34-35 KeV":
                RegionUtil.setComptonRegions(irCurve, 34, 35);
                break;

            case "Raw Rate, no Normalization":
                RegionUtil.setRawRateWithNoNormalization(irCurve, getXRFLines());
                break;

            case "Deconvolved Rate, no Normalization":
                RegionUtil.setDeconvoledRateWithNoNormalization(irCurve);
                break;
            default:
                return;
        }
        SqliteDbObjLoader.getInstance().writeModel(getNgxModel(model));
    }

    /**
     * Checks by identity whether the selected region is still on the curve. If not, the editor
     * switches to the first numerator region, else the first denominator region, else it is
     * cleared.
     */
    @Override
    public void checkIfRegionWasDeleted(Object irCurveObj, Object regionObj) {
        EmpiricalCurve irCurve = (EmpiricalCurve) irCurveObj;
        EmpiricalCurveRegion region = (EmpiricalCurveRegion) regionObj;
        boolean selectedRegionDeleted = true;
        if (region.isNumerator()) {
            for (EmpiricalCurveRegion curveRegion : irCurve.getNumerator()) {
                if (region == curveRegion) {
                    selectedRegionDeleted = false;
                    break;
                }
            }
        } else {
            for (EmpiricalCurveRegion curveRegion : irCurve.getDenominator()) {
                if (region == curveRegion) {
                    selectedRegionDeleted = false;
                    break;
                }
            }
        }
        if (selectedRegionDeleted) {
            region = null;
            if (irCurve.getNumerator().size() > 0) {
                region = new ArrayList<>(irCurve.getNumerator()).get(0);
            }
            if (region == null && irCurve.getDenominator().size() > 0) {
                region = new ArrayList<>(irCurve.getDenominator()).get(0);
            }
            if (region != null) {
                mControllerInterface.onDataProvided(ActionEvent.SET_IR_BOX_REGION, region);
            } else {
                ((CalCurvePanel) mControllerInterface).getRegionEditPanel().doClearAll();
            }
        }
    }

    /**
     * Adds each selected region to the curve's numerator or denominator, then copies that side
     * into the model's matching curve and writes the model. A duplicate stops the whole loop, so
     * regions after it are not added.
     */
    @Override
    public void addRegion(ICalibrationModel model, Object irCurveObj, List<Object> selectedRegions, boolean isNumerator) {
        EmpiricalCurve irCurve = (EmpiricalCurve) irCurveObj;

        for (Object region : selectedRegions) {
            EmpiricalCurveRegion empiricalCurveRegion = (EmpiricalCurveRegion) region;
            if (isNumerator) {
                empiricalCurveRegion.setNumerator(true);
                Collection<EmpiricalCurveRegion> regionCollection = irCurve.getNumerator();
                // Regions are flagged as numerator or denominator before the duplicate test, so
                // that flag is set even on a rejected region.
                if (RegionUtils.isNewRegionDuplicate(regionCollection, empiricalCurveRegion, true)){
                    return;
                }
                regionCollection.add(empiricalCurveRegion);
                ArrayList<EmpiricalCurveRegion> newRegionList = new ArrayList<>(regionCollection);
                irCurve.setNumerator(newRegionList);
            } else {
                empiricalCurveRegion.setNumerator(false);
                Collection<EmpiricalCurveRegion> regionCollection = irCurve.getDenominator();
                if (RegionUtils.isNewRegionDuplicate(regionCollection, empiricalCurveRegion, true)){
                    return;
                }
                regionCollection.add(empiricalCurveRegion);
                ArrayList<EmpiricalCurveRegion> newRegionList = new ArrayList<>(regionCollection);
                irCurve.setDenominator(newRegionList);
            }

            NGXModel ngxModel = getNgxModel(model);

            ArrayList<EmpiricalCurve> irCurves = new ArrayList<>(ngxModel.getEmpiricalCurves());
            boolean isIRCurvesChanged = false;
            for (Iterator<EmpiricalCurve> iterator = irCurves.iterator(); iterator.hasNext(); ) {
                EmpiricalCurve curve = iterator.next();
                // The model's curve is matched by element, beam and name. If none matches, the
                // edited curve is appended to the model as a new one.
                if (curve.getAtomicElement() == irCurve.getAtomicElement() && curve.getBeamIndex() == irCurve.getBeamIndex()
                        && curve.getName().equals(irCurve.getName())) {
                    if (isNumerator) {
                        curve.setNumerator(irCurve.getNumerator());
                    } else {
                        curve.setDenominator(irCurve.getDenominator());
                    }
                    isIRCurvesChanged = true;
                    break;
                }
            }
            if (!isIRCurvesChanged) {
                irCurves.add(irCurve);
            }
            ngxModel.setEmpiricalCurves(irCurves);
            SqliteDbObjLoader.getInstance().writeModel(ngxModel);
        }
    }

    @Override
    public void setRange(Object regionObj, double min, double max) {
        ((EmpiricalCurveRegion) regionObj).setRange(Range.between(min, max));
    }

    /**
     * Works on a copy of the exclusion list and sets it back; a standard already excluded is not
     * added twice.
     */
    @Override
    public void addDisabledStandardPoint(Object irCurve, IStandard standardToExclude) {
        List<NGXStandard> newExcludedStandards = new ArrayList<>(((EmpiricalCurve) irCurve).getStandardsToExclude());
        if (!newExcludedStandards.contains((NGXStandard)standardToExclude)) {
            newExcludedStandards.add((NGXStandard) standardToExclude);
        }
        ((EmpiricalCurve) irCurve).setStandardsToExclude(newExcludedStandards);
    }

    @Override
    public void removeDisabledStandardPoint(Object irCurve, IStandard standardToExclude) {
        List<NGXStandard> newExcludedStandards = new ArrayList<>(((EmpiricalCurve) irCurve).getStandardsToExclude());
        newExcludedStandards.remove(standardToExclude);
        ((EmpiricalCurve) irCurve).setStandardsToExclude(newExcludedStandards);
    }

    /**
     * For a calibration point (type 0), a click toggles the standard's exclusion on the curve.
     * Re-enabling it also re-enables that standard's test points. For a test point (type 1), only
     * that point's flag flips. When one-test-one-sample is on, the test points are appended to the
     * caller's points list.
     */
    @Override
    public void handleChartClick(ICalibrationModel model, Object irCurve, List<CurveIRPoint> points, Object theClosestMatchPoint, boolean isOneTestOneSampleEnabled) {
        CurveIRPoint theClosestMatchIRPoint = (CurveIRPoint) theClosestMatchPoint;
        if (theClosestMatchIRPoint.mPointType == 0) {
            boolean enabledDisabledVal = true;
            if (theClosestMatchIRPoint.mEnabled) {
                // The point's own mEnabled is not changed here; it is rebuilt on the next
                // populateCurveData from the updated exclusion list.
                addDisabledStandardPoint(irCurve, theClosestMatchIRPoint.mStandard);
            } else {
                removeDisabledStandardPoint(irCurve, theClosestMatchIRPoint.mStandard);
            }
            enabledDisabledVal = !theClosestMatchIRPoint.mEnabled;
            if (enabledDisabledVal) {
                for (CurveIRPoint curveIRPoint : mTestDataPoints) {
                    if (curveIRPoint.mStandard == theClosestMatchIRPoint.mStandard) {
                        curveIRPoint.mEnabled = enabledDisabledVal;
                    }
                }
            }
        } else if (theClosestMatchIRPoint.mPointType == 1) {
            theClosestMatchIRPoint.mEnabled = !theClosestMatchIRPoint.mEnabled;
            ArrayList<CurveIRPoint> tmpCurveIRPoints = new ArrayList<>(mTestDataPoints);
            for (CurveIRPoint curveIRPoint : mTestDataPoints) {
                if (curveIRPoint.mStandard == theClosestMatchIRPoint.mStandard) {
                    tmpCurveIRPoints.add(curveIRPoint);
                }
            }
        }
        if (isOneTestOneSampleEnabled) {
            points.addAll(mTestDataPoints);
        }
        List<Integer> disabledList = new ArrayList<Integer>();
        for (Object curveIRPoint : points) {
            if (((CurveIRPoint) curveIRPoint).mEnabled == false && ((CurveIRPoint) curveIRPoint).mPointType == 1) { // disabled Test Data Point
                disabledList.add(((CurveIRPoint) curveIRPoint).mAcquisitionID);
            }
        }
    }

    @Override
    public void clearTestDataPoints() {
        mTestDataPoints.clear();
    }

    @Override
    public void setRegionName(Object region, String name) {
        ((EmpiricalCurveRegion) region).setName(name);
    }

    @Override
    public String getRegionName(Object region) {
        return ((EmpiricalCurveRegion) region).getName();
    }

    @Override
    public boolean isRegionDisabled(Object region) {
        return ((EmpiricalCurveRegion) region).isDisabled();
    }

    @Override
    public void setRegionDisabled(Object region, boolean isDisabled) {
        ((EmpiricalCurveRegion) region).setDisabled(isDisabled);
    }

    /**
     * Returns a copy, so adding to or removing from the result does not change the curve.
     */
    @Override
    public Collection<Object> getDenominator(Object irCurve) {
        Collection<EmpiricalCurveRegion> denominator = ((EmpiricalCurve) irCurve).getDenominator();
        return new ArrayList<Object>(denominator);
    }

    /**
     * Copies into a typed list before setting it, so later edits to the caller's list do not reach
     * the curve.
     */
    @Override
    public void setDenominator(Object irCurve, List<Object> denominatorObj) {
        List<EmpiricalCurveRegion> denominator = new ArrayList<>();
        for(Object region : denominatorObj){
            denominator.add((EmpiricalCurveRegion) region);
        }
        ((EmpiricalCurve) irCurve).setDenominator(denominator);
    }

    @Override
    public Collection<Object> getNumerator(Object irCurve) {
        Collection<EmpiricalCurveRegion> numerator = ((EmpiricalCurve) irCurve).getNumerator();
        return new ArrayList<Object>(numerator);
    }

    @Override
    public void setNumerator(Object irCurve, List<Object> numeratorObj) {
        List<EmpiricalCurveRegion> numerator = new ArrayList<>();
        for(Object region : numeratorObj){
            numerator.add((EmpiricalCurveRegion) region);
        }
        ((EmpiricalCurve) irCurve).setNumerator(numerator);
    }

    /**
     * Finds the standard by exact name and enables or disables it. Derivative models keep this per
     * element in the shared calculator; other models keep it in the curve's exclusion list. An
     * unknown name, or a null curve in the non-derivative case, changes nothing.
     */
    @Override
    public void doStandardEnabledDisabled(ICalibrationModel model, Object irCurveObj, boolean isDerivativeCal,
                                          AtomicElement atomicElement, String standardName, boolean enabled) {
        Collection<? extends IStandard> standards = model.getStandards();
        IStandard theStandard = null;
        for(IStandard standard : standards){
            if(standard.getName().compareTo(standardName)==0){
                theStandard = standard;
                break;
            }
        }
        if(theStandard == null) return;

        if (isDerivativeCal) {
            DerivativeCalCalculator dcc = (DerivativeCalCalculator) InstanceManager.getInstance().get(DerivativeCalCalculator.class);
            if (enabled) {
                dcc.doRemoveDisabledStandard(atomicElement, theStandard);
            } else {
                dcc.doAddDisabledStandard(atomicElement, theStandard);
            }
        } else {
            if (irCurveObj != null) {
                List<NGXStandard> standardList = new ArrayList<NGXStandard>(((EmpiricalCurve) irCurveObj).getStandardsToExclude());
                if (enabled) {
                    standardList.remove(theStandard);
                } else {
                    if (!standardList.contains(theStandard)){
                        standardList.add((NGXStandard)theStandard);
                    }
                }
                ((EmpiricalCurve) irCurveObj).setStandardsToExclude(standardList);
            }
        }
    }

    /**
     * Outside derivative mode, a null or empty exclusion list means every standard is included.
     */
    @Override
    public boolean isStandardIncluded(IStandard standard, Object irCurve, AtomicElement atomicElement, boolean isDerivative) {
        if (isDerivative) {
            DerivativeCalCalculator dcc = (DerivativeCalCalculator) InstanceManager.getInstance().get(DerivativeCalCalculator.class);
            return !dcc.getDisabledStandards(atomicElement).contains(standard);
        } else {
            Collection<NGXStandard> stdToExclude = ((EmpiricalCurve) irCurve).getStandardsToExclude();
            if (stdToExclude != null && !stdToExclude.isEmpty()){
                return !stdToExclude.contains(standard);
            }
        }
        return true;
    }

    @Override
    public boolean enableMultiCurvesButton(Object curve, ICalibrationModel model) {
        return false;
    }

    /**
     * Returns the element's position in the beam's curve list sorted by atomic number, or -1 when
     * the beam has no curve for it.
     */
    @Override
    public int getCurveIndex(ICalibrationModel model, AtomicElement element, int subCurveOrder, int beamIndex) {
        List<EmpiricalCurve> curvesForBeam = getCurvesForBeam(model, beamIndex);
        if (!curvesForBeam.isEmpty()) {
            for (int i = 0; i < curvesForBeam.size(); i++) {
                EmpiricalCurve curve = curvesForBeam.get(i);
                if (curve.getAtomicElement() == element.atomicNumber) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns a copy of the beam's curves sorted by atomic number. For derivative models, only
     * elements listed in the derivative model are kept, and an empty selection returns an empty
     * list. A missing base model also returns an empty list.
     */
    private List<EmpiricalCurve> getCurvesForBeam(ICalibrationModel model, int beamIndex) {
        boolean isDeriv = model instanceof DerivativeCalModel;
        NGXModel ngxModel = (NGXModel) (isDeriv ? ((DerivativeCalModel) model).getModel() : model);
        List<EmpiricalCurve> curveList = ngxModel != null ? new ArrayList<>(ngxModel.getEmpiricalCurves()) : null;
        List<EmpiricalCurve> curvesForBeam = new ArrayList<EmpiricalCurve>();

        if (curveList == null || curveList.isEmpty()) return curvesForBeam;

        if (isDeriv) {
            int[] selectedElements = ((DerivativeCalModel) model).getAtomicNums();
            if (selectedElements == null || selectedElements.length == 0) return curvesForBeam;
            // Remove all curves that do not have an element in the list of selected elements
            curveList.removeIf(empiricalCurve -> Arrays
                    .stream(selectedElements)
                    .noneMatch(value -> value == empiricalCurve.getAtomicElement()));
        }
        Utils.sortIRCurveByZOrder(curveList);
        for (EmpiricalCurve curve : curveList) {
            if (curve.getBeamIndex() == beamIndex) curvesForBeam.add(curve);
        }
        return curvesForBeam;
    }

    /**
     * Returns the first curve with this beam and element, or null. Models of any other type give
     * null.
     */
    @Override
    public Object getCurve(ICalibrationModel model, AtomicElement element, int curveOrder, int beamIndex) {
        List<EmpiricalCurve> curveList = null;
        if (model instanceof NGXModel) {
            curveList = new ArrayList<>(((NGXModel) model).getEmpiricalCurves());
        } else if (model instanceof DerivativeCalModel) {
            curveList = new ArrayList<>(((NGXModel) ((DerivativeCalModel) model).getModel()).getEmpiricalCurves());
        }
        if (curveList != null && !curveList.isEmpty()) {
            for (EmpiricalCurve curve : curveList) {
                if (curve.getBeamIndex() == beamIndex && curve.getAtomicElement() == element.atomicNumber)
                    return curve;
            }
        }
        return null;
    }

    @Override
    public int getNumCurves(ICalibrationModel model, int beamIndex) {
        return getCurvesForBeam(model, beamIndex).size();
    }

    /**
     * curveIndex must be a valid position in the beam's sorted list, or get throws. The second
     * value of the pair is always 0.
     */
    @Override
    public Pair<AtomicElement, Integer> updateObjectsForNextCurve(ICalibrationModel model, int curveIndex, int beamIndex) {
        List<EmpiricalCurve> curvesForBeam = getCurvesForBeam(model, beamIndex);
        if (!curvesForBeam.isEmpty()) {
            EmpiricalCurve curve = curvesForBeam.get(curveIndex);
            return new Pair<>(AtomicElement.getElementByAtomicNum(curve.getAtomicElement()), 0);
        }
        return null;
    }

    @Override
    public boolean showStandardInCurveSettings(IStandard standard) {
        return true;
    }

    @Override
    public void setItemLabelPaint(LabeledXYDataset.LabeledXYSeries dcEnabledXYDataset,
                                  LabeledXYDataset.LabeledXYSeries dcDisabledXYDataset,
                                  CurvePointRenderer mPointRenderer, Object curve) {

    }

    /**
     * Adds a (element, beam, slope 1, offset 0) row for each element not yet paired with this
     * beam, so existing slopes and offsets stay as they are.
     */
    private void configDerivativeCalModelForBeam(ArrayTable derivativeCalArrayTable, int[] atomicLists, int beamIndex) {
        for (int atomicNum : atomicLists) {
            if (!containsAtomicBeamCombo(derivativeCalArrayTable, atomicNum, beamIndex)) {
                derivativeCalArrayTable.addRow(atomicNum, beamIndex, 1d, 0d);
            }
        }
    }

    /**
     * Column 0 holds atomic numbers and column 1 beam indexes, matching the table built in
     * doShowFPElementSettings.
     */
    private boolean containsAtomicBeamCombo(ArrayTable atomicList, int newAtomic, int newBeam) {
        for (int i = 0; i < atomicList.rows(); ++i) {
            int atomicNumber = atomicList.getInt(i, 0);
            int existingBeam = atomicList.getInt(i, 1);
            if (atomicNumber == newAtomic && existingBeam == newBeam) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null name matches any name, so only beam and element count. The loop does not stop early,
     * but the answer is the same.
     */
    private boolean doesCurveExist(Collection<EmpiricalCurve> curves, int beamIndex, int atomicNumber, String curveName){
        boolean isCurveExisted = false;
        for (EmpiricalCurve curve : curves) {
            if (curve.getBeamIndex() == beamIndex && curve.getAtomicElement() == atomicNumber
                    && (curveName == null || curve.getName().equals(curveName))) {
                isCurveExisted = true;
            }
        }
        return isCurveExisted;
    }

    /**
     * Reads the bundled line table from the classpath once and keeps it. A load error is logged
     * and leaves an empty array, which the next call treats as not loaded.
     */
    public XRFLine[] getXRFLines() {
        if (mXRFLines != null && mXRFLines.length > 0) return mXRFLines;

        InputStream in = LinesUtils.class.getResourceAsStream("/data/XRFLINES.csv");
        XRFLineCSVReader reader = new XRFLineCSVReader();
        try {
            try {
                mXRFLines = reader.load(in);
            } catch (IOException e) {
                LOGGER.error(e.getMessage());
            }
        } finally {
            try {
                in.close();
            } catch (IOException e) { }
        }
        // Never returns null, so callers can iterate the result directly.
        if (mXRFLines == null) mXRFLines = new XRFLine[0];

        return mXRFLines;
    }

    /**
     * Unwraps a derivative model so curve operations always act on the underlying NGXModel.
     */
    private NGXModel getNgxModel(ICalibrationModel model) {
        if (model instanceof DerivativeCalModel) {
            return (NGXModel) ((DerivativeCalModel) model).getModel();
        }
        return (NGXModel) model;
    }

    /**
     * Builds a fresh combo with every ModelFitting value and stores it in mModelFittingCombo,
     * replacing any earlier one. Selection changes go to doModelFittingChanged.
     */
    @Override
    public PBComboBox getModelFittingComboBox() {
        DefaultComboBoxModel<EmpiricalCurve.ModelFitting> modelFittingDefaultComboBoxModel = new DefaultComboBoxModel<EmpiricalCurve.ModelFitting>();
        for (EmpiricalCurve.ModelFitting modelFitting : EmpiricalCurve.ModelFitting.values()){
            modelFittingDefaultComboBoxModel.addElement(modelFitting);
        }
        mModelFittingCombo = new PBComboBox<>(modelFittingDefaultComboBoxModel);
        mModelFittingCombo.addActionListener(e -> doModelFittingChanged());
        mModelFittingCombo.setRenderer(new ModelFittingRenderer());
        mModelFittingCombo.setFont(mModelFittingCombo.getFont().deriveFont(Font.PLAIN, 12f));
        return mModelFittingCombo;
    }

    @Override
    public void setFittingModel(Object irCurve, Object fittingModel) {
        ((EmpiricalCurve) irCurve).setFitting((EmpiricalCurve.ModelFitting) fittingModel);
    }

    /**
     * Derivative models keep force-through-zero per element in the shared calculator; other models
     * keep it on the curve.
     */
    @Override
    public void setForceZero(Object curve, AtomicElement atomicElement, boolean isDerivative, boolean isForceThroughZero) {
        if (isDerivative) {
            DerivativeCalCalculator dcc = (DerivativeCalCalculator) InstanceManager.getInstance().get(DerivativeCalCalculator.class);
            dcc.setForceThroughZero(atomicElement, isForceThroughZero);
        } else {
            ((EmpiricalCurve)curve).setForceZero(isForceThroughZero);
        }
    }

    @Override
    public boolean isForceZero(Object irCurve) {
        return ((EmpiricalCurve)irCurve).isForceZero();
    }

    @Override
    public void setAutoIrRange(Object irCurve, boolean autoIrRange) {
        ((EmpiricalCurve) irCurve).setAutoIrRange(autoIrRange);
    }

    @Override
    public void setIrRange(Object irCurve, Range range) {
        ((EmpiricalCurve) irCurve).setIrRange(range);
    }

    @Override
    public boolean isAutoIrRange(Object irCurve) {
        return ((EmpiricalCurve) irCurve).isAutoIrRange();
    }

    @Override
    public boolean checkForceThroughZeroForDerivative(AtomicElement atomicElement) {
        DerivativeCalCalculator dcc = (DerivativeCalCalculator) InstanceManager.getInstance().get(DerivativeCalCalculator.class);
        return dcc.isForceThroughZero(atomicElement);
    }

    @Override
    public Range<Double> getIrRange(Object curve) {
        return ((EmpiricalCurve) curve).getIrRange();
    }

    @Override
    public int getDegree(Object curve) {
        return ((EmpiricalCurve) curve).getDegree();
    }

    @Override
    public void setDegree(Object curve, int degree) {
        ((EmpiricalCurve) curve).setDegree(degree);
    }

    /**
     * A curve with no fitting method is given POLYNOMIAL and saved with it. The degree spinner is
     * hidden only for LOGARITHM fitting.
     */
    @Override
    public void checkAndSetCurveFitting(Object irCurve) {
        EmpiricalCurve.ModelFitting fittingModel = ((EmpiricalCurve) irCurve).getFitting();
        if (fittingModel == null) {
            fittingModel = EmpiricalCurve.ModelFitting.POLYNOMIAL;
            ((EmpiricalCurve) irCurve).setFitting(fittingModel);
        }
        mModelFittingCombo.setSelectedItem(fittingModel);
        mControllerInterface.onDataProvided(ActionEvent.SET_POLY_DEGREE_SPINNER_VISIBILITY, !fittingModel.equals(EmpiricalCurve.ModelFitting.LOGARITHM));
    }

    @Override
    public List<Object> getEmpiricalCurves(ICalibrationModel model) {
        Collection<EmpiricalCurve> curves = ((NGXModel) model).getEmpiricalCurves();
        return new ArrayList<Object>(curves);
    }

    /**
     * Sizes the panel to 400 px wide and half the main pane's height, e.g. 450 px for a 900 px
     * pane. The panel is kept so getSelectCurves can read it later.
     */
    @Override
    public JPanel getChooseCurvesPanel(JDialog dialog, ICalibrationModel model, Object skipCurve) {
        mChooseCurvesPanel = new ChooseCurvesPanel(dialog, (NGXModel) model, (EmpiricalCurve) skipCurve);
        int height = (int) (BaseFrame.mLayeredPane.getHeight() * 0.5);
        int width = 400;
        mChooseCurvesPanel.setPreferredSize(new Dimension(width, height));
        return mChooseCurvesPanel;
    }

    @Override
    public List<Object> getSelectCurves() {
        List<Object> res = new ArrayList<>();
        if(mChooseCurvesPanel != null) {
            List<EmpiricalCurve> curves = mChooseCurvesPanel.getSelectCurves();
            res.addAll(curves);
        }
        return res;
    }

    @Override
    public Object getComptonRegion(double min, double max) {
        return RegionUtil.getComptonRegion(min, max);
    }

    @Override
    public void setFactor(Object region, double factor) {
        ((EmpiricalCurveRegion)region).setFactor(factor);
    }

    @Override
    public Object getOneRegion() {
        return RegionUtil.getOneRegion();
    }

    @Override
    public Object getTotalCountRateRegion() {
        return RegionUtil.getTotalCountRateRegion();
    }

    @Override
    public DoubleRange getSpectrumValidRange(Object spectrum) {
        return ((Spectrum)spectrum).getValidRange();
    }

    @Override
    public Object cloneNonPersistRegion(Object region) {
        return Utils.cloneNonPersistRegion((EmpiricalCurveRegion) region);
    }

    @Override
    public Range<Double> getRange(Object region) {
        return ((EmpiricalCurveRegion)region).getRange();
    }

    /**
     * Adds a plot marker for every line whose element symbol matches, ignoring letter case.
     */
    @Override
    public void showLinesForElement(String symbol, boolean isNISTLine, boolean isLIBSLine) {
        for (XRFLine line : getXRFLines()) {
            if (line.element.symbol.compareToIgnoreCase(symbol) == 0) {
                ValueMarker marker = Utils.createValueMarker(line.keV, line.element.symbol + " " + line.lineType, BaseFrame.LIBZ_LINE_COLOR);
                mControllerInterface.onDataProvided(ActionEvent.ADD_MARKER_TO_PLOT, marker);
            }
        }
    }

    @Override
    public UnivariateFunction getIntensityFunction(Object spectrum) {
        return ((Spectrum)spectrum).getIntensityFunction();
    }

    @Override
    public BaseSpectrumXYDataset getSpectrumXYDataset() {
        return new NgxSpectrumXYDataset(true);
    }

    /**
     * Builds one integration region for each of the element's lines: ±0.25 around the line energy,
     * stored scaled by 1000. A line at 6.40 becomes 6150..6650. Each region gets factor 1,
     * Savitzky–Golay params {3, 2, 0} and sample rate 0.2. The result is sorted by midpoint.
     */
    @Override
    public List<Object> getAllRegionsFromLineFile(AtomicElement selectedElement, boolean isNISTLine, boolean isLIBSLine) {
        List<EmpiricalCurveRegion> tmpRegionList = new ArrayList<>();
        for (XRFLine line : getXRFLines()) {
            if(line.element.atomicNumber == selectedElement.atomicNumber){
                double min = line.keV - 0.25;
                double max = line.keV + 0.25;
                EmpiricalCurveRegion region = new EmpiricalCurveRegion();
                region.setName(String.format("%s(%s) %.4g", line.element.symbol, line.lineType, line.keV));
                region.setRange(Range.between(min*1000, max*1000));
                region.setRegionClass(EmpiricalCurveRegion.EmpiricalCurveRegionClass.INTEGRATION_REGION_V2);
                region.setFactor(1.0);
                region.setSgolayParams(new int[]{3,2,0});
                region.setSampleRate(0.2);
                tmpRegionList.add(region);
            }
        }
        Collections.sort(tmpRegionList, (region1, region2) -> {
            double region1Mid = (region1.getRange().getMinimum() + region1.getRange().getMaximum()) /2;
            double region2Mid = (region2.getRange().getMinimum() + region2.getRange().getMaximum()) /2;
            // The int cast applies before the multiplication, so midpoints closer than 1 scaled
            // unit compare equal. Mids 6400 and 7058 give -658000, putting the first one first.
            return  (int)(region1Mid - region2Mid)*1000;
        });
        return new ArrayList<Object>(tmpRegionList);
    }

    /**
     * Spans the spectrum's whole valid range, so the deconvolved rate covers every channel.
     */
    @Override
    public Object initDeconvolutionRegion(DoubleRange spectrumRange, AtomicElement element) {
        EmpiricalCurveRegion deconvolutionRegion = new EmpiricalCurveRegion();
        deconvolutionRegion.setName(element.symbol + " Deconvolved Rate");
        deconvolutionRegion.setRange(Range.between(spectrumRange.getMinimumDouble(), spectrumRange.getMaximumDouble()));
        deconvolutionRegion.setRegionClass(EmpiricalCurveRegion.EmpiricalCurveRegionClass.DECONVOLUTION_INTENSITY_VALUE);
        return deconvolutionRegion;
    }

    /**
     * Uses only the first acquisition of each standard and its first spectrum that meets
     * mRequirements. Standards without acquisitions, or without a matching spectrum, are left out.
     */
    @Override
    public void populateSpectrumWrappers(Collection<? extends IStandard> standards, Object irCurve, List<SpectrumWrapper> listOfWrappers) {
        for (IStandard standard : standards) {
            List<NGXAcquisition> acquisitions = SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(standard.getId());
            if(acquisitions.isEmpty()) continue;
            com.jalradex.ngdata.Spectrum spectrum = getSpectrum(mRequirements, acquisitions.get(0).getSpectra());
            if (spectrum != null) {
                listOfWrappers.add(new SpectrumWrapper(standard.getName(), spectrum));
            }
        }
    }

    /**
     * The curve's beam index selects the beam settings whose voltage, current and filter a
     * spectrum must match. An index outside the list leaves the previous mRequirements unchanged.
     */
    @Override
    public void initializeRequirements(IStandard standardObj, Object irCurveObj) {
        NGXStandard standard = (NGXStandard)standardObj;
        IModeConfiguration modeConfiguration = standard.getModel().getModeConfiguration();
        List<BeamSettings> settings = ((ModeConfiguration)modeConfiguration).getBeamSettings();
        int conditionCode = ((EmpiricalCurve)irCurveObj).getBeamIndex();

        if (settings != null && (conditionCode >= 0 && conditionCode < settings.size())) {
            BeamSettings setting = settings.get(conditionCode);
            double targetKeV = setting.getVoltage();
            double targetUA = setting.getCurrent();
            int targetFilterPos = setting.getFilterPosition();
            mRequirements = new AcquisitionParamsUtil.CompatibleAcquisitionParams(targetKeV, targetUA, targetFilterPos);
        }
    }

    @Override
    public double getMaxKeV(BaseSpectrumXYDataset dataset) {
        return ((NgxSpectrumXYDataset)dataset).getMaxKev();
    }

    /**
     * Empties the output collection first, then wraps each matching spectrum with the current
     * preprocessing filter, using the same spectrum choice as the other overload.
     */
    @Override
    public void populateSpectrumWrappers(Collection<IStandard> standards, Collection<SpectrumWrapper> spectrumWrappers, Object regionObj, boolean preProcess, boolean backgroundRemoval, boolean refreshSpectra) {
        spectrumWrappers.clear();
        for (IStandard standard : standards) {
            List<NGXAcquisition> acquisitions = SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(standard.getId());
            if (acquisitions.isEmpty()) {
                continue;
            }
            com.jalradex.ngdata.Spectrum spectrum = getSpectrum(mRequirements, acquisitions.get(0).getSpectra());
            if (spectrum != null) {
                spectrumWrappers.add(new SpectrumWrapper(standard.getName(), new FilterSpectrumWrapper(spectrum, mPreprocessingFilter)));
            }
        }
    }

    /**
     * A region class that needs a range but has no range, or min ≥ max, returns early and keeps
     * the previous filter. Otherwise the filter comes from the region's PreprocessRegionCalc, or
     * is cleared when the calc is of another kind.
     */
    @Override
    public void initPreprocessingFilterIfNeeded(Object region) {
        EmpiricalCurveRegion empiricalCurveRegion = (EmpiricalCurveRegion) region;
        if (RegionUtils.regionRequiresRange(empiricalCurveRegion.getRegionClass())) {
            Range<Double> regionRange = empiricalCurveRegion.getRange();
            if (regionRange == null || regionRange.getMinimum() >= regionRange.getMaximum()) {
                return;
            }
        }
        RegionCalc regionCalc = RegionCalcUtils.from(empiricalCurveRegion);
        if (regionCalc instanceof PreprocessRegionCalc) {
            mPreprocessingFilter = ((PreprocessRegionCalc) regionCalc).getFilter();
        } else {
            mPreprocessingFilter = null;
        }
    }

    @Override
    public Map<String, String> getRegionParams(Object region) {
        return RegionUtils.getRegionParams((EmpiricalCurveRegion) region);
    }

    @Override
    public void setRegionParams(Object region, Map<String, String> params) {
        RegionUtils.setRegionParams((EmpiricalCurveRegion)region, params);
    }

    /**
     * values holds smoothing, degree and derivative order. A derivative of 0 selects
     * INTEGRATION_REGION_V2; anything else selects ABS_INTEGRATION_REGION, so {3, 2, 0} gives V2
     * and {3, 2, 1} gives ABS. The class is always updated, but the params are stored only for key
     * "SGolayParams".
     */
    @Override
    public void updateRegionOnSgolaySettingsChanged(Object region, String key, int[] values) {
        int smoothing = values[0];
        int deg = values[1];
        int derivative = values[2];
        EmpiricalCurveRegion.EmpiricalCurveRegionClass regionClass;
        if (derivative == 0) {
            regionClass = EmpiricalCurveRegion.EmpiricalCurveRegionClass.INTEGRATION_REGION_V2;
        } else {
            regionClass = EmpiricalCurveRegion.EmpiricalCurveRegionClass.ABS_INTEGRATION_REGION;
        }
        if (key.equals("SGolayParams")) {
            ((EmpiricalCurveRegion) region).setSgolayParams(values);
        }
        ((EmpiricalCurveRegion) region).setRegionClass(regionClass);
    }

    @Override
    public int[] getSgolayParams(Object region) {
        return ((EmpiricalCurveRegion)region).getSgolayParams();
    }

    @Override
    public String getRegionNameFromUtil(Object region) {
        return RegionUtils.getShortName((EmpiricalCurveRegion)region);
    }

    @Override
    public String getDetailedRegionName(Object region) {
        return RegionUtils.getDetailedName((EmpiricalCurveRegion)region);
    }

    /**
     * Sorts curves by atomic number, then by beam, and wraps each for the element combo. All
     * wrappers share one RegionManagementController.
     */
    @Override
    public void handleCurvesForSelectedModel(ICalibrationModel model, List<Object> irCurves, DefaultComboBoxModel<IRCurveWrapper> elementModel) {
        Collections.sort(irCurves, (o1, o2) -> {
            if (((EmpiricalCurve) o1).getAtomicElement() == ((EmpiricalCurve) o2).getAtomicElement()) {
                return ((EmpiricalCurve) o1).getBeamIndex() - ((EmpiricalCurve) o2).getBeamIndex();
            }
            return ((EmpiricalCurve) o1).getAtomicElement() - ((EmpiricalCurve) o2).getAtomicElement();
        });
        RegionManagementController rgnMgmtController = new RegionManagementController();
        for (Object curve : irCurves) {
            IRCurveWrapper irCurveWrapper = new IRCurveWrapper(rgnMgmtController);
            irCurveWrapper.mElement = AtomicElement.getElementByAtomicNum(((EmpiricalCurve) curve).getAtomicElement());
            irCurveWrapper.mIRCurve = curve;
            elementModel.addElement(irCurveWrapper);
        }
    }

    @Override
    public List<ICalibrationModel> getModelsByApplicationType(ApplicationType appType) {
        return new ArrayList<ICalibrationModel>(SqliteDbObjLoader.getInstance().getModelsForMode(appType));
    }

    @Override
    public CalCurvesControllerInterface getNewInstance() {
        return new CalCurvesController();
    }

    @Override
    public boolean standardContainsAssays(AtomicElement atomicElement, IStandard standard) {
        DerivativeCalCalculator dcc = (DerivativeCalCalculator) InstanceManager.getInstance().get(DerivativeCalCalculator.class);
        return dcc.standardContainsAssays(atomicElement, standard);
    }

    /**
     * Editable only in factory mode and for region classes that need a range; a null region passes
     * a null class to that check.
     */
    @Override
    public boolean isRegionEditable(Object region) {
        EmpiricalCurveRegion.EmpiricalCurveRegionClass regionClass = region != null ? ((EmpiricalCurveRegion)region).getRegionClass() : null;
        return BaseFrame.mFactoryMode && RegionUtils.regionRequiresRange(regionClass);
    }

    /**
     * Finds the standard whose spectrum is closest in y to the click at the clicked x, within
     * thresholdY. The spectrum at wrapper position i is assumed to be dataset series i. Returns an
     * empty string when none is close enough; on ties the earlier wrapper wins.
     */
    @Override
    public String getStandardNameY(double thresholdY, double clickedXVal, double clickedYVal,
                                   BaseSpectrumXYDataset spectrumDataSet, List<SpectrumWrapper> listOfWrappers) {
        String standardNameY = "";
        double smallestDiffValY = Double.MAX_VALUE;
        for (int i = 0; i < listOfWrappers.size(); i++) {
            SpectrumWrapper wrapper = listOfWrappers.get(i);
            String name = wrapper.mName;
            com.jalradex.ngdata.Spectrum spectrum = (com.jalradex.ngdata.Spectrum) wrapper.mSpectrum;
            double[] coefficients = spectrum.getCoefficients();
            // Turns energy into a channel with the spectrum's linear calibration: bin = round((x −
            // c0) / c1). With c0 0 and c1 0.01, x 6.4 gives bin 640.
            int clickedXBinValue = (int) Math.round((clickedXVal - coefficients[0]) / coefficients[1]);
            if (spectrumDataSet.getSeriesCount() > 0) {
                try {
                    double y = spectrumDataSet.getYValue(i, clickedXBinValue);
                    double diff = Math.abs(y - clickedYVal);
                    if (diff < smallestDiffValY && (diff <= thresholdY)) {
                        smallestDiffValY = diff;
                        standardNameY = name;
                    }
                } catch (UnknownKeyException e) {
                }
            }
        }
        return standardNameY;
    }

    @Override
    public Object getSimpleBaselineRegion() {
        return null;
    }

    @Override
    public RegionManagementPanel getRegionManagementPanel() {
        return Main.mInjector.getInstance(RegionManagementPanel.class);
    }

    @Override
    public RegionManagementControllerInterface getRegionManagementController() {
        return new RegionManagementController();
    }

    @Override
    public void optimizePlotSetting(XYPlot plot, BaseSpectrumXYDataset spectrumXYDataset, int seriesCnt, boolean setMinMax) {

    }

    /**
     * Copies, under the same name and spectrum, each wrapper whose standard name is in the enabled
     * list into the caller's temporary list.
     */
    @Override
    public void handleAvgSpectrum(List<SpectrumWrapper> listOfSpectrumWrappers, List<String> enabledStandardName,
                                  int chartXMin, int chartXMax, boolean backgroundRemoval, List<SpectrumWrapper> tmpListOfSpectrumWrappers) {
        for (SpectrumWrapper spectrumWrapper : listOfSpectrumWrappers) {
            if (enabledStandardName.contains(spectrumWrapper.mName)) {
                Object spectrum = spectrumWrapper.mSpectrum;
                tmpListOfSpectrumWrappers.add(new SpectrumWrapper(spectrumWrapper.mName, spectrum));
            }
        }
    }

    @Override
    public void setDefaulValuesIfNeeded(Object regionObj) {

    }

    /**
     * Reports the selection to the settings panel with a flag telling whether it is LOGARITHM. The
     * view must be a CurveSettingsPanel or the cast fails.
     */
    private void doModelFittingChanged() {
        EmpiricalCurve.ModelFitting fittingModel = (EmpiricalCurve.ModelFitting) mModelFittingCombo.getSelectedItem();
        ((CurveSettingsPanel)mControllerInterface).doModelFittingChanged(fittingModel == EmpiricalCurve.ModelFitting.LOGARITHM,
                fittingModel);
    }

    /**
     * Returns the first spectrum that meets the requirement, or null when no requirement is set or
     * nothing matches.
     */
    private com.jalradex.ngdata.Spectrum getSpectrum(AcquisitionParamsUtil.Requirement requirement, Collection<com.jalradex.ngdata.Spectrum> spectrums) {
        if (requirement == null || spectrums == null || spectrums.isEmpty()) {
            return null;
        }
        for (com.jalradex.ngdata.Spectrum spectra : spectrums) {
            if (requirement.meets(spectra)) {
                return spectra;
            }
        }
        return null;
    }
}
