/*
 * Controls the calibration element-selection screen: it builds the beam configuration panel and a
 * colour legend, tracks the selected beam, and turns element selection and deselection into
 * changes to the selected base's model or derivative calibration model, which it then persists.
 * onCalibrationSelected and onBaseSelected store the application type, mode config name and base
 * name that getModeConfig and the model loading use. The base's model is loaded on a later Swing
 * pass, and until it is set onElementSelected does nothing. Beam panel callbacks (select, add,
 * delete, edit) update the selected beam fields, write the mode configuration and send a refresh
 * action through mControllerInterface. initCalBeamConfigPanel must run before setDerivative and
 * before any beam or refresh call, because those dereference the panel and labels it creates.
 */
package com.jalradex.controllers;

import com.google.common.collect.Collections2;
import com.jalradex.ApplicationType;
import com.jalradex.ArrayTable;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.MainFrame;
import com.jalradex.common.ThicknessRegionLine;
import com.jalradex.components.BeamConfigPanel;
import com.jalradex.components.PBLabel;
import com.jalradex.events.CalElementSelectedEvent;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.CalElementsControllerInterface;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.DerivativeCalModel;
import com.jalradex.ngdata.DerivativeCalModelMetadata;
import com.jalradex.ngdata.ElementBeamPriority;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.params.XRFAcquisitionParams;
import com.jalradex.uimodel.BeamTableModel;
import com.jalradex.utils.BeamSettingsUtils;
import com.jalradex.utils.FPComputeProcess;
import com.jalradex.utils.InstanceManager;
import com.jalradex.utils.ModeConfigUtils;
import com.jalradex.utils.ModelUtils;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.utils.TFRUtils;
import com.jalradex.view.calibrations.DerivativeCalCalculator;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.Range;

/**
 * Serves as the callback target for the BeamConfigPanel it creates, both for beam selection and
 * for beam configuration edits, so the panel's actions come back into the beam methods below.
 */
public class CalElementsController extends BaseController implements CalElementsControllerInterface, BeamConfigPanel.BeamSelectedInterface, BeamTableModel.BeamConfigFileChangedInterface {
    /**
     * Index into the mode configuration's beam settings list, or -1 when no beam is selected. It
     * becomes the beam index of new empirical curves and derivative rows, so a value of -1 is
     * stored as is.
     */
    private int mSelectedBeamIndex = -1;
    /**
     * When this is null, doRefreshConfig falls back to the first beam; resetToDefaultConfig clears
     * it to force that fallback.
     */
    private BeamSettings mSelectedBeamConfig;

    private PBLabel mBeamInfoLabel;
    private BeamConfigPanel mBeamConfigPanel;

    /**
     * Together with mModeConfigName, this is the key getModeConfig uses to look up the mode
     * configuration.
     */
    private ApplicationType mApplicationType;
    private String mModeConfigName;
    private String mBaseName;
    /**
     * Null until the deferred load in onBaseSelected runs, and cleared again when the base or
     * application type is unset.
     */
    private NGXModel mModel;

    private DerivativeCalModel mDerivativeModel;
    /**
     * Chooses between the derivative branch and the empirical-curve branch in onElementSelected
     * and refreshModel, and changes the legend text in setDerivative.
     */
    private boolean mIsDerivative;

    /**
     * Legend labels are created in createLegendPanel; setDerivative uses them, so it fails if the
     * legend has not been built yet.
     */
    private PBLabel mElementTypeLabel1;
    private PBLabel mElementTypeLabel2;

    private PBLabel mElementTypeLabel3;
    private PBLabel mElementTypeLabelColor1;
    private PBLabel mElementTypeLabelColor2;

    private PBLabel mElementTypeLabelColor3;

    @Override
    public void initCalBeamConfigPanel(JPanel calBeamConfigPanel, ApplicationType applicationType) {
        mBeamConfigPanel = new BeamConfigPanel();
        mBeamConfigPanel.setCallback(this);
        mBeamConfigPanel.setConfigFileChangedCallback(this);

        this.mBeamInfoLabel = new PBLabel("");
        // Keeps the label's current font name and style and only changes the size to 20.
        this.mBeamInfoLabel.setFont(new java.awt.Font(mBeamInfoLabel.getFont().getName(), mBeamInfoLabel.getFont().getStyle(), 20));

        // The beam panel grows horizontally but is capped at its preferred width, while the info
        // label takes the remaining space.
        calBeamConfigPanel.add(mBeamConfigPanel, "pushx, growx, wmax pref");
        calBeamConfigPanel.add(mBeamInfoLabel, "hidemode 1, push, grow");

        // V1 in house FP does not need beam count selection
        mBeamInfoLabel.setVisible(!FPComputeProcess.isV2FpSupported(applicationType) || applicationType == ApplicationType.RohsAlloy);

        // The legend also fills the fields that setDerivative relies on, so this call must come
        // before any setDerivative call.
        calBeamConfigPanel.add(createLegendPanel(), "wrap");
    }

    @Override
    public void setDerivative(boolean isDerivative) {
        mIsDerivative = isDerivative;
        // Derivative mode shows two legend entries, because the third ("Available") is folded into
        // the first.
        mElementTypeLabel3.setVisible(!mIsDerivative);
        mElementTypeLabelColor3.setVisible(!mIsDerivative);
        // The first swatch is repainted in place. Setting it opaque again keeps the background
        // colour visible.
        if (mIsDerivative) {
            mElementTypeLabel1.setText("Available");
            mElementTypeLabelColor1.setBackground(TFRUtils.getAvailableElementColor());
            mElementTypeLabelColor1.setOpaque(true);
        }
        else {
            mElementTypeLabel1.setText("High Performance");
            mElementTypeLabelColor1.setBackground(TFRUtils.getHighPerformanceElementColor());
            mElementTypeLabelColor1.setOpaque(true);
        }
    }

    @Override
    public void onCalibrationSelected(ApplicationType applicationType, String modeConfigName) {
        // Only records the selection; no model is loaded until a base is chosen.
        this.mApplicationType = applicationType;
        this.mModeConfigName = modeConfigName;
    }

    @Override
    public void onBaseSelected(ApplicationType applicationType, String baseName) {
        mBaseName = baseName;
        mApplicationType = applicationType;
        // Loading happens only when both values are present; otherwise the else branch clears any
        // previously loaded models.
        if (mBaseName != null && mApplicationType != null) {
            // The model is assigned on a later event-dispatch pass, and the
            // CAL_ELEMENTS_RESET_TO_DEFAULT notification is sent there once mModel and
            // mDerivativeModel hold the newly selected base.
            SwingUtilities.invokeLater(() -> {
                // mIsDerivative is read when the deferred task runs, not when the base was
                // selected, so a setDerivative call queued before this task changes which loader
                // is used.
                if (mIsDerivative) {
                    SqliteDbObjLoader sqliteDbObjLoader = SqliteDbObjLoader.getInstance();
                    mDerivativeModel = sqliteDbObjLoader.readDerivativeCalModel(mBaseName);
                    // The derivative model wraps an NGXModel, which becomes mModel so that later
                    // model writes and refreshes work on the same object.
                    mModel = (NGXModel) mDerivativeModel.getModel();
                }
                else {
                    mModel = ModeConfigUtils.getModeConfigModel(getModeConfig(), mBaseName);
                }
                mControllerInterface.onDataProvided(BaseControllerInterface.ActionEvent.CAL_ELEMENTS_RESET_TO_DEFAULT, null);
            });
        } else {
            // mIsDerivative is reset only when both the base and the application type are null; a
            // half-cleared selection keeps the current mode.
            mModel = null;
            mDerivativeModel = null;
            if (mBaseName == null && mApplicationType == null) {
                mIsDerivative = false;
            }
        }
    }

    @Override
    public void onElementSelected(AtomicElement element, boolean selected, ThicknessRegionLine[] thicknessRegionLines) {
        // Selections made before the deferred load in onBaseSelected has finished are ignored, and
        // no CalElementSelectedEvent is posted.
        if (null == mModel) return;

        if (mApplicationType == ApplicationType.Soil || mApplicationType == ApplicationType.DetectOre) {
            // The element is looked up again by its symbol before being handed to the panel.
            mBeamConfigPanel.handleElementSelected(AtomicElement.getElementBySymbol(element.symbol), selected);
        }

        // Derivative cal models keep per-element rows and metadata instead of empirical curves,
        // so they are handled separately
        if (mIsDerivative && mDerivativeModel != null) {
            // The model's four parallel arrays become the columns of a table with one row per
            // element: atomic number, beam index, slope and offset.
            ArrayTable derivativeCalArrayTable = ArrayTable.createWithColumns(mDerivativeModel.getAtomicNums(), mDerivativeModel.getBeams(), mDerivativeModel.getCoefficientSlopes(), mDerivativeModel.getCoefficientOffsets());

            Collection<DerivativeCalModelMetadata> modelMetadata = mDerivativeModel.getMetadata();
            // A missing metadata collection is replaced by an empty list so that add and remove
            // below work; the list is then stored back on the model.
            if (null == modelMetadata) {
                modelMetadata = new ArrayList<>();
            }

            // Deselection removes the first metadata entry and the first table row whose atomic
            // number matches; any further matches stay.
            if (!selected) {
                int[] atomicNums = mDerivativeModel.getAtomicNums();

                DerivativeCalModelMetadata metadataToRemove = null;
                for(DerivativeCalModelMetadata metadata : modelMetadata) {
                    if(metadata.getAtomicElement() == element.atomicNumber) {
                        // The row that is being deleted has metadata
                        metadataToRemove = metadata;
                        break;
                    }
                }
                if (metadataToRemove != null) {
                    modelMetadata.remove(metadataToRemove);
                    mDerivativeModel.setMetadata(modelMetadata);
                }

                // Row i of the table corresponds to index i of atomicNums because both were built
                // from the same arrays, so the matching index is also the row to delete.
                for (int i = 0; i < atomicNums.length; ++i) {
                    if (atomicNums[i] == element.atomicNumber) {
                        derivativeCalArrayTable.deleteRow(i);
                        break;
                    }
                }
            }
            else {
                // A new element starts on the selected beam with slope 1.0 and offset 0.0. For
                // example, selecting atomic number 26 on beam index 1 adds the row (26, 1, 1.0,
                // 0.0).
                derivativeCalArrayTable.addRow(element.atomicNumber, mSelectedBeamIndex, 1.0, 0.0);

                DerivativeCalModelMetadata metadata = new DerivativeCalModelMetadata();
                metadata.setAtomicElement(element.atomicNumber);
                modelMetadata.add(metadata);
                mDerivativeModel.setMetadata(modelMetadata);
            }

            // The edited columns are written back as whole arrays, replacing the model's previous
            // arrays.
            mDerivativeModel.setAtomicNums((int[]) derivativeCalArrayTable.getColumn(0));
            mDerivativeModel.setBeams((int[]) derivativeCalArrayTable.getColumn(1));
            mDerivativeModel.setCoefficientSlopes((double[]) derivativeCalArrayTable.getColumn(2));
            mDerivativeModel.setCoefficientOffsets((double[]) derivativeCalArrayTable.getColumn(3));

            // The change is saved through ModelUtils, and the shared DerivativeCalCalculator is
            // then flagged so it recomputes with the new rows.
            ModelUtils.updateModel(mDerivativeModel);

            final DerivativeCalCalculator dcc = (DerivativeCalCalculator) InstanceManager.getInstance().get(DerivativeCalCalculator.class);
            dcc.setNeedsRefresh();

        } else {

            if (selected) {
                // The curve is named after the element and the beam number counted from one, so
                // selecting Fe on beam index 1 gives "Fe (Beam 2)".
                EmpiricalCurve irCurve = new EmpiricalCurve();
                irCurve.setName(element.symbol + " (Beam " + (mSelectedBeamIndex + 1) + ")");
                irCurve.setBeamIndex(mSelectedBeamIndex);
                irCurve.setAtomicElement(element.atomicNumber);

                // The IR range starts as the empty range 0..0.
                irCurve.setIrRange(Range.between(0.0, 0.0));

                // Coatings curves use a logarithmic fit, with the numerator taken from the
                // thickness region lines of this element. thicknessRegionLines is iterated only
                // here, so a null array throws for Coatings alone.
                if (mApplicationType == ApplicationType.Coatings) {

                    irCurve.setFitting(EmpiricalCurve.ModelFitting.LOGARITHM);
                    for (ThicknessRegionLine thicknessRegionLine : thicknessRegionLines) {
                        // Each matching line replaces the numerator list with a new one-region
                        // list, so when there are several matches the last one wins.
                        if (thicknessRegionLine.element == element) {

                            // add numerator region
                            EmpiricalCurveRegion region = new EmpiricalCurveRegion();
                            // The name ends with the midpoint of the line's range printed to four
                            // significant digits; for example, min 1.0 and max 3.0 give 2.000.
                            region.setName(String.format("%s(%s) %.4g", thicknessRegionLine.element.symbol, thicknessRegionLine.lineType, (thicknessRegionLine.min + thicknessRegionLine.max) / 2.));
                            // The stored range is the line range multiplied by 1000, so 1.0..3.0
                            // becomes 1000..3000.
                            region.setRange(Range.between(thicknessRegionLine.min * 1000.0, thicknessRegionLine.max * 1000.0));
                            region.setRegionClass(EmpiricalCurveRegion.EmpiricalCurveRegionClass.INTEGRATION_REGION_V2);
                            region.setSampleRate(0.2);
                            region.setNumerator(true);
                            List<EmpiricalCurveRegion> numeratorRegions = new ArrayList<>();
                            numeratorRegions.add(region);
                            irCurve.setNumerator(numeratorRegions);
                        }
                    }

                    // add denominator region - a constant one
                    EmpiricalCurveRegion oneRegion = new EmpiricalCurveRegion();
                    oneRegion.setName("One");
                    oneRegion.setRange(Range.between(0.0, 1.0));
                    oneRegion.setRegionClass(EmpiricalCurveRegion.EmpiricalCurveRegionClass.ONE_INTENSITY_VALUE);

                    List<EmpiricalCurveRegion> denominatorRegions = new ArrayList<>();
                    denominatorRegions.add(oneRegion);
                    irCurve.setDenominator(denominatorRegions);
                }

                // The curve is only added to the in-memory model here; the database write comes
                // after the branch.
                mModel.addEmpiricalCurve(irCurve);
            } else {

                // Only the first priority entry that matches both this element and the selected
                // beam is removed; a null priority collection is skipped.
                Collection<ElementBeamPriority> priorities = mModel.getElementBeamPriorities();
                ElementBeamPriority priorityToRemove = null;
                if (priorities != null) {
                    for (ElementBeamPriority priority : priorities) {
                        if (priority.getAtomicElement() == element.atomicNumber && priority.getBeamIndex() == mSelectedBeamIndex) {
                            priorityToRemove = priority;
                            break;
                        }
                    }
                }
                if (priorityToRemove != null) {
                    priorities.remove(priorityToRemove);
                    mModel.setElementBeamPriorities(priorities);
                }

                // The curve list is rebuilt rather than edited in place, and it is stored even
                // when it ends up empty.
                List<EmpiricalCurve> irCurvesByElement = new ArrayList<>();
                Collection<EmpiricalCurve> allCurves = mModel.getEmpiricalCurves();
                if (!allCurves.isEmpty()) {

                    // This is the inverse of the beam-selection condition used in hasConfig and
                    // doRefreshConfig, so beam-independent removal goes with a hidden beam
                    // selection.
                    boolean inHouseFPSupported = (FPComputeProcess.isV2FpSupported(mApplicationType) && (mApplicationType != ApplicationType.RohsAlloy));

                    for (EmpiricalCurve curve : allCurves) {

                        // For IR based Fp, we should remove all curves of that element regardless of the beamIndex
                        // But for V1 Fp, we should remove only selected curve
                        boolean addCurve = (inHouseFPSupported && curve.getAtomicElement() != element.atomicNumber)
                                || ((curve.getAtomicElement() != element.atomicNumber || curve.getBeamIndex() != mSelectedBeamIndex)
                                    && !inHouseFPSupported);

                        if (addCurve) {
                            irCurvesByElement.add(curve);
                        }
                    }
                }
                mModel.setEmpiricalCurves(irCurvesByElement);
            }
            // The model is written after both selection and deselection.
            SqliteDbObjLoader.getInstance().writeModel(mModel);

            // Remove the element from any derivative cal models built on the model being updated
            List<DerivativeCalModel> derivativeCalModels =
                    SqliteDbObjLoader.getInstance().getDerivativeCalModels(mApplicationType);

            final List<DerivativeCalModel> derivModelsPerCurrentModel = new ArrayList<>();

            // This covers every derivative model of the application type that is built on this
            // model's id; rows are removed only on deselection.
            for (DerivativeCalModel derivModel : derivativeCalModels) {
                // Derivative models are matched to the current model by id, and those with no
                // underlying model are skipped.
                if (derivModel.getModel() != null && derivModel.getModel().getId() == mModel.getId()) {
                    derivModelsPerCurrentModel.add(derivModel);
                }
            }

            // On selection the collected list is not used, so derivative models gain no row for
            // the new element.
            if (!selected && !derivModelsPerCurrentModel.isEmpty()) {
                for (DerivativeCalModel dm : derivModelsPerCurrentModel) {
                    deleteAtomicElementFromDerivativeModel(dm, element);
                }
            }
        }
        // The event is posted for both branches and for both selection states, and carries the
        // beam index as it stands at that moment.
        mControllerInterface.getGlobalEventBus().post(new CalElementSelectedEvent(element, mSelectedBeamIndex, selected));
    }

    /**
     * Removes the first row whose atomic number matches the element, writes the four columns back
     * and saves the model through ModelUtils; the model is unchanged apart from the save when
     * there is no match.
     */
    private void deleteAtomicElementFromDerivativeModel(final DerivativeCalModel model, final AtomicElement element) {

        final ArrayTable derivativeCalArrayTable = ArrayTable.createWithColumns(model.getAtomicNums(),
                model.getBeams(), model.getCoefficientSlopes(), model.getCoefficientOffsets());

        int[] atomicNums = model.getAtomicNums();

        for (int i = 0; i < atomicNums.length; ++i) {
            if (atomicNums[i] == element.atomicNumber) {
                derivativeCalArrayTable.deleteRow(i);
                break;
            }
        }

        model.setAtomicNums((int[]) derivativeCalArrayTable.getColumn(0));
        model.setBeams((int[]) derivativeCalArrayTable.getColumn(1));
        model.setCoefficientSlopes((double[]) derivativeCalArrayTable.getColumn(2));
        model.setCoefficientOffsets((double[]) derivativeCalArrayTable.getColumn(3));

        ModelUtils.updateModel(model);
    }

    /**
     * Builds a two-row legend of fixed 35 by 35 swatches, each followed by its label, and stores
     * the labels in fields so that setDerivative can change them later.
     */
    private JPanel createLegendPanel() {

        this.mElementTypeLabelColor1 = new PBLabel();
        this.mElementTypeLabelColor1.setBackground(TFRUtils.getHighPerformanceElementColor());
        this.mElementTypeLabelColor1.setOpaque(true);
        this.mElementTypeLabel1 = new PBLabel("High Performance");

        this.mElementTypeLabelColor3 = new PBLabel();
        this.mElementTypeLabelColor3.setBackground(TFRUtils.getAvailableElementColor());
        this.mElementTypeLabelColor3.setOpaque(true);
        this.mElementTypeLabel3 = new PBLabel("Available");

        this.mElementTypeLabelColor2 = new PBLabel();
        // The "Selected" swatch shows only a thick green border and has no background colour set.
        this.mElementTypeLabelColor2.setBorder(BorderFactory.createLineBorder(Color.GREEN, 10));
        this.mElementTypeLabelColor2.setOpaque(true);
        this.mElementTypeLabel2 = new PBLabel("Selected");

        JPanel panel = new JPanel(new MigLayout("fill, insets 0"));
        // "split" puts each swatch and its label in the same cell, so a pair stays together.
        panel.add(mElementTypeLabelColor1, "split,  H 35:35:35, W 35:35:35");
        panel.add(mElementTypeLabel1, "");
        panel.add(mElementTypeLabelColor2, "split, H 35:35:35, W 35:35:35");
        panel.add(mElementTypeLabel2, "wrap");
        // With hidemode 3, the hidden third pair takes up no space in the layout.
        panel.add(mElementTypeLabelColor3, "hidemode 3, split, H 35:35:35, W 35:35:35");
        panel.add(mElementTypeLabel3, "hidemode 3");
        return panel;
    }

    @Override
    public void refreshModel() {
        // Refreshes whichever model the current mode edits; the argument may be null if no base
        // has been loaded.
        if (mIsDerivative) {
            SqliteDbObjLoader.getInstance().refreshDerivativeCalModel(mDerivativeModel);
        }
        else {
            SqliteDbObjLoader.getInstance().refreshModel(mModel);
        }
    }

    @Override
    public boolean hasConfig() {
        // Apart from answering the question, this also enables or disables beam selection on the
        // panel, so the call changes the UI state.
        ModeConfiguration modeConfig = getModeConfig();
        if (null == modeConfig) return false;

        // V1 in house FP does not need beam count selection unless it's Rohs
        this.mBeamConfigPanel.setSelectionEnabled(!FPComputeProcess.isV2FpSupported(mApplicationType) || (mApplicationType == ApplicationType.RohsAlloy));

        List<BeamSettings> beamConfigs = modeConfig.getBeamSettings();
        // A mode configuration whose beam list is null or empty counts as having no configuration.
        return (null != beamConfigs && !beamConfigs.isEmpty());
    }

    @Override
    public void doRefreshConfig(boolean hasConfig, List<AtomicElement> elementList) {
        // Beam selection applies when V2 FP is not supported, or always for RohsAlloy.
        boolean shouldBeamSelectionBeEnabled = !FPComputeProcess.isV2FpSupported(mApplicationType)
                || (mApplicationType == ApplicationType.RohsAlloy);

        if (!hasConfig) {
            // With no configuration the panel is emptied and the label is cleared.
            mBeamConfigPanel.setData(null, 0, false);
            this.mBeamInfoLabel.setVisible(shouldBeamSelectionBeEnabled);
            mBeamInfoLabel.setText("");
        }
        else {
            boolean calibrationHasSpectraData = false;
            if (mModel != null) {
                // Check whether any acquisitions have been saved for the standards of this calibration
                for (IStandard standard : mModel.getStandards()) {
                    List<NGXAcquisition> acquisitionList = SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(standard.getId());
                    if (acquisitionList != null && acquisitionList.size() > 0) {
                        calibrationHasSpectraData = true;
                        break;
                    }
                }
            }

            ModeConfiguration modeConfig = getModeConfig();
            if (null != modeConfig) {
                String beamInfo = "";

                List<BeamSettings> beamConfigs = modeConfig.getBeamSettings();
                // Unlike the null check in hasConfig, this dereferences the beam list directly, so
                // it relies on a non-null list.
                if (beamConfigs.size() == 0) {
                    mBeamConfigPanel.setData(null, 0, calibrationHasSpectraData);
                }
                else {
                    // Only a missing configuration triggers the default; an existing index is
                    // reused as it is, so after a reset the first beam becomes selected.
                    if (mSelectedBeamConfig == null) {
                        mSelectedBeamIndex = 0;
                        this.mSelectedBeamConfig = beamConfigs.get(0);
                    }

                    mBeamConfigPanel.setData(beamConfigs, mSelectedBeamIndex, calibrationHasSpectraData);

                    beamInfo = this.mSelectedBeamConfig.getName();
                }

                this.mBeamInfoLabel.setVisible(shouldBeamSelectionBeEnabled);
                if (shouldBeamSelectionBeEnabled) {
                    mBeamInfoLabel.setText(beamInfo);
                }

                // Matching elements are appended to the caller's list, which is not cleared here.
                // When beam selection is disabled, every curve contributes, so an element with
                // curves on two beams is added twice.
                if (mModel != null) {
                    Collection<EmpiricalCurve> empiricalCurveList = mModel.getEmpiricalCurves();
                    for (EmpiricalCurve irCurve : empiricalCurveList) {
                        boolean addElement = !shouldBeamSelectionBeEnabled || (irCurve.getBeamIndex() == mSelectedBeamIndex);
                        if (addElement) {
                            AtomicElement element = AtomicElement.getElementByAtomicNum(irCurve.getAtomicElement());
                            elementList.add(element);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void resetToDefaultConfig() {
        // Clearing both fields makes the next doRefreshConfig select the first beam again.
        mSelectedBeamConfig = null;
        mSelectedBeamIndex = -1;
        mBeamConfigPanel.refresh();
    }

    @Override
    public int[] getAvailableElements(Object beamConfig) {
        // The argument must be an XRFAcquisitionParams; any other type causes a
        // ClassCastException.
        return ((XRFAcquisitionParams) beamConfig).getAvailableElements();
    }

    @Override
    public int[] getHighPerformanceElements(Object beamConfig) {
        return ((XRFAcquisitionParams) beamConfig).getHighPerformanceElements();
    }

    @Override
    public int[] getDerivativeAtomicNums() {
        // Returns null instead of an empty array when no derivative model is loaded.
        return (mDerivativeModel != null) ? mDerivativeModel.getAtomicNums() : null;
    }

    @Override
    public void handleSelectedElementsPerBeam() {
        // Assumes a loaded model. Curves are sorted by beam index into the panel's three beam
        // lists, and curves with other indices are ignored.
        Collection<EmpiricalCurve> allCurves = mModel.getEmpiricalCurves();
        if (!allCurves.isEmpty()) {
            for (EmpiricalCurve irCurve : allCurves) {
                AtomicElement element = AtomicElement.getElementByAtomicNum(irCurve.getAtomicElement());
                if(irCurve.getBeamIndex() == 0) {
                    mBeamConfigPanel.addBeamOneElement(element);
                }
                else if(irCurve.getBeamIndex() == 1) {
                    mBeamConfigPanel.addBeamTwoElement(element);
                }
                else if(irCurve.getBeamIndex() == 2) {
                    mBeamConfigPanel.addBeamThreeElement(element);
                }
            }
        }
    }

    private ModeConfiguration getModeConfig() {
        // Returns null when no configuration exists for the stored type and name; callers check
        // for that.
        return ModeConfigUtils.getModeConfig(mApplicationType, mModeConfigName);
    }

    @Override
    public void onActionEvent(BaseControllerInterface.ActionEvent actionEvent, Object data) {

    }

    @Override
    public void onBeamSelected(int beamIndex, BeamSettings beamConfig) {
        // A beam selection goes through the same path as an edit, so the selected beam is updated
        // and saved if it differs from the stored settings, and a refresh is then requested.
        onBeamConfigFileChanged(beamIndex, beamConfig);
        mControllerInterface.onDataProvided(BaseControllerInterface.ActionEvent.CAL_ELEMENTS_DO_REFRESH, true);
    }

    @Override
    public void onBeamConfigSelected(XRFAcquisitionParams beamConfig) {
        mControllerInterface.onDataProvided(BaseControllerInterface.ActionEvent.CAL_ELEMENTS_ON_BEAM_CONFIG_SELECTED, beamConfig);
    }

    @Override
    public BeamConfigPanel.AddBeamErrorCodes onAddBeam(BeamSettings beamConfig) {
        ModeConfiguration modeConfig = getModeConfig();
        // A missing mode configuration and a missing beam list both give CONFIGURATION_ERROR, and
        // in that case nothing is changed.
        if (null == modeConfig) return BeamConfigPanel.AddBeamErrorCodes.CONFIGURATION_ERROR;

        List<BeamSettings> beamSettingsList = modeConfig.getBeamSettings();
        if (beamSettingsList == null) return BeamConfigPanel.AddBeamErrorCodes.CONFIGURATION_ERROR;

        // The new beam is appended, so its index is the current list size; for example, with two
        // beams it becomes index 2.
        int beamIndex = beamSettingsList.size();

        // Existing beam names are passed to BeamSettingsUtils so it can generate a default name
        // for the new index.
        Collection<String> beamNames = Collections2.transform(beamSettingsList, BeamSettings::getName);
        String defaultBeamName = BeamSettingsUtils.generateBeamName(beamIndex, beamNames);

        String beamConfigName = beamConfig.getName();
        // A null or empty name on the incoming config falls back to the generated default.
        String beamName = (beamConfigName != null && !beamConfigName.isEmpty()) ? beamConfigName : defaultBeamName;
        for (BeamSettings beamSettings : beamSettingsList) {
            // Names are compared with equals, so the check is case-sensitive; a duplicate returns
            // before any state is changed.
            if (beamSettings.getName().equals(beamName)) {
                return BeamConfigPanel.AddBeamErrorCodes.DUPLICATE_ERROR;
            }
        }

        // The new beam becomes the selection before it is saved, so the refresh below shows it.
        mSelectedBeamIndex = beamIndex;
        mSelectedBeamConfig = beamConfig;

        beamConfig.setName(beamName);
        // The beam takes the mode configuration's type, as in onBeamConfigFileChanged.
        beamConfig.setType(modeConfig.getType());

        modeConfig.addBeamSettings(beamConfig);

        SqliteDbObjLoader.getInstance().writeModeConfiguration(modeConfig);

        mControllerInterface.onDataProvided(BaseControllerInterface.ActionEvent.CAL_ELEMENTS_DO_REFRESH, true);

        return BeamConfigPanel.AddBeamErrorCodes.SUCCESS;
    }

    @Override
    public void onDeleteBeam(int beamIndex) {

        //warn the user to be sure he wants to do this...
        boolean confirmation = BeamSettingsUtils.
                confirmationWarnDialogToDelete(mApplicationType, mModeConfigName, beamIndex, MainFrame.mLayeredPane);
        // Nothing happens unless the user confirms the dialog.
        if (confirmation) {
            ModeConfiguration modeConfig = getModeConfig();
            if (null == modeConfig) return;

            List<BeamSettings> beamSettings = modeConfig.getBeamSettings();

            // An empty beam list only shows a message.
            if (beamSettings.size() > 0) {
                List<BeamSettings> newBeamSettingsList = BeamSettingsUtils.deleteBeamSetting(beamSettings, beamIndex);
                modeConfig.setBeamSettings(newBeamSettingsList);

                //also remove ir curve data for this specific beam
                NGXModel model = modeConfig.getModelByName(modeConfig.getName());
                if (model != null) {
                    Collection<EmpiricalCurve> curvesToKeep = new ArrayList<>();
                    for (EmpiricalCurve curve : model.getEmpiricalCurves()) {
                        // Only curves on the deleted beam index are dropped.
                        if (curve.getBeamIndex() != beamIndex) {
                            curvesToKeep.add(curve);
                        }
                    }
                    // The model is written only when at least one curve was removed.
                    if (curvesToKeep.size() != model.getEmpiricalCurves().size()) {
                        model.setEmpiricalCurves(curvesToKeep);
                        SqliteDbObjLoader.getInstance().writeModel(model);
                    }
                }

                SqliteDbObjLoader.getInstance().writeModeConfiguration(modeConfig);

                // The selection moves to the previous beam; for example, deleting index 2 selects
                // index 1, while deleting index 0 leaves no beam selected.
                mSelectedBeamIndex = beamIndex > 0 ? beamIndex - 1 : -1;
                mSelectedBeamConfig = mSelectedBeamIndex >= 0 ? newBeamSettingsList.get(mSelectedBeamIndex) : null;
                mControllerInterface.onDataProvided(BaseControllerInterface.ActionEvent.CAL_ELEMENTS_DO_REFRESH, true);

            } else {
                BaseFrame.showMessageDialog("Calibration must have at least 1 beam to delete");
            }
        }
    }

    @Override
    public void onBeamConfigFileChanged(int beamIndex, BeamSettings beamConfig) {
        // The selection is stored before the configuration check, so it changes even when nothing
        // can be saved.
        mSelectedBeamIndex = beamIndex;
        mSelectedBeamConfig = beamConfig;

        ModeConfiguration modeConfig = getModeConfig();
        if (null == modeConfig) return;

        List<BeamSettings> beamSettings = modeConfig.getBeamSettings();
        // The type is set on the incoming config before the comparison, whether or not it is
        // written.
        beamConfig.setType(modeConfig.getType());

        // Only persist when the name or time of the beam differs from the stored settings; a time
        // edited in the table changes the stored object itself, so that one is always written
        BeamSettings currentBeamSettings = beamSettings.get(beamIndex);
        // The identity test covers edits made directly on the stored object, which would otherwise
        // look unchanged. beamIndex must be a valid index into the stored list, or get throws.
        if (currentBeamSettings == beamConfig || !currentBeamSettings.getName().equals(beamConfig.getName()) || currentBeamSettings.getTime() != beamConfig.getTime()) {
            LOGGER.info("Beam settings changed for beamIndex: {}", beamIndex);
            beamSettings.set(beamIndex, beamConfig);
            modeConfig.setBeamSettings(beamSettings);
            SqliteDbObjLoader.getInstance().writeModeConfiguration(modeConfig);
        }
    }
}
