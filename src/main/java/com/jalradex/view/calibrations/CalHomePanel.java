/*
 * Swing panel for managing calibration models. It lists either mode configurations or derivative
 * models in a combo box and offers a grid of action buttons, most of which hand the work to a
 * CalHomeControllerInterface. onDisplay sets button visibility and enablement, then
 * loadModelsForModelType fetches names in the background and refills the combo with a leading null
 * placeholder. Each selection change runs doComboModelSelected, which recomputes the buttons, asks
 * the controller to select the model and refreshes the location tags. The controller calls back
 * through onDataProvided, and event-bus subscribers update the viewed application type.
 * setController must run before any of these handlers, because they all dereference mController.
 */
package com.jalradex.view.calibrations;

import com.google.common.eventbus.Subscribe;
import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.Dimension;
import com.jalradex.StringUtils;
import com.jalradex.Unit;
import com.jalradex.common.StringCellRenderer;
import com.jalradex.components.CalCopyPanel;
import com.jalradex.components.CreateModeConfigurationDialogPanel;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBComboBox;
import com.jalradex.events.BaseSelectedEvent;
import com.jalradex.events.CalibrationSelectedEvent;
import com.jalradex.events.InvalidateModelEvent;
import com.jalradex.events.ModelSelectedEvent;
import com.jalradex.events.SelectedDcStandardsUpdatedEvent;
import com.jalradex.events.SelectedModelTypeEvent;
import com.jalradex.events.SetDisplayEvent;
import com.jalradex.events.WorkInProgressEvent;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.CalHomeControllerInterface;
import com.jalradex.ngdata.model.IModeConfiguration;
import com.jalradex.ngdata.model.ITag;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.CalibrationUtils;
import com.jalradex.utils.DialogManager;
import com.jalradex.utils.IconFactory;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.view.BaseDisplayControlPanel;
import com.jalradex.view.BasePanel;
import com.jalradex.view.ChooseLocationDialog;
import com.jalradex.view.DisplayInterface;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Besides being a display, the panel receives the result of the create-mode-configuration dialog
 * through onModeConfigurationCreated and supplies tags to the location dialog through getAllTags.
 */
public class CalHomePanel extends BasePanel implements DisplayInterface, CreateModeConfigurationDialogPanel.CreateModeConfigurationCallback, ChooseLocationDialog.ChooseLocationInterface {


    /**
     * The same text is posted twice by loadModelsForModelType: once with false when loading starts
     * and once with true when the combo has been refilled.
     */
    private static final String WIP_LOADING_ALL_MSG = "Loading Calibrations ...";

    /**
     * Backing model of the selection combo. After each full reload, index 0 holds a null
     * placeholder, so a real model is present only when the size is at least 2.
     */
    private final DefaultComboBoxModel<String> mModelComboBoxModel = new DefaultComboBoxModel<>();

    private static final Logger logger = LoggerFactory.getLogger(CalHomePanel.class);

    private PBComboBox<String> mModelComboBox;
    private PBButton mAddNewButton;
    private PBButton mDeleteButton;
    private PBButton mExportButton;
    private PBButton mImportButton;
    private PBButton mRenameButton;
    private PBButton mCopyButton;
    private PBButton mGradeLibraryButton;
    private PBButton mAcquisitionSettingsButton;
    private PBButton mFPCalibrateButton;
    private PBButton mTurningsSetUpCalibrationButton;
    private PBButton mCalcDriftCorrectionButton;
    private JButton mSetLocationButton;
    private PBButton mChooseDcStandardsButton;
    private PBButton mFactoryFingerPrintButton;
    private PBButton mCalibrationReportButton;
    private PBButton mFingerprintCreator;
    private StringCellRenderer mStringCellRenderer;

    /**
     * app type for combobox selection
     */
    private ApplicationType mViewAppType;

    /**
     * While true, doComboModelSelected returns at once. onDisplay sets it only while it adjusts
     * buttons and clears it before loadModelsForModelType, so the later reload still runs
     * selection handling.
     */
    private boolean mSettingInitialData;
    /**
     * Chooses between derivative models and mode configurations for the combo contents, the Add
     * New path, delete and rename.
     */
    private boolean mIsDerivative;

    /**
     * Mode configuration names for mApplicationType. loadModelsForModelType and
     * doTurningsCalibration insert a null at index 0 before copying it into the combo, so the list
     * can hold that null. It must be a mutable list for that insert to work.
     */
    private List<String> mModeConfigNames;
    /**
     * The type whose models are currently loaded. loadModelsForModelType copies it from
     * mViewAppType, and onDisplay compares the two to detect that the viewed type has changed.
     */
    private ApplicationType mApplicationType;
    /**
     * Name of the model the controller was last asked to select. doComboModelSelected compares
     * against it so the same name is not selected twice. It is cleared by a type change, a delete
     * or onDisplay's reset, and the controller can also set it through
     * SET_VIEW_CALIBRATION_MODEL_NAME.
     */
    private String mViewingCalibrationModelName;

    private CalHomeControllerInterface mController;

    //LIBZ START
    private Map<Integer, ITag> mTagsById;
    private int mCurrentTagId;
    //LIBZ END

    public CalHomePanel() {
        // Two stacked rows: the model selector on top and the button grid below it, both 400 wide
        // and centred.
        super(new MigLayout("fillx"));
        add(createSelectModelPanel(), "w 400, align center, pushx, growx, wrap");
        add(createModelActionPanel(), "w 400, ax center, ay top, pushx, growx");
    }

    @Override
    public void setController(final BaseControllerInterface controller) {
        // The cast throws ClassCastException for any controller that is not a
        // CalHomeControllerInterface. Registering this panel is what lets the controller reply
        // through onDataProvided.
        mController = (CalHomeControllerInterface) controller;
        mController.setControllerInterface(this);
    }

    public void setDerivative(final boolean isDerivative) {
        mIsDerivative = isDerivative;
    }

    private JPanel createSelectModelPanel() {
        JPanel panel = new JPanel(new MigLayout("fillx"));
        mStringCellRenderer = new StringCellRenderer();
        mModelComboBox = new PBComboBox<String>(mModelComboBoxModel);
        mModelComboBox.setRenderer(mStringCellRenderer);
        // Fires for user picks and also for programmatic setSelectedItem or setSelectedIndex
        // calls, so every refill or selection in this class re-enters doComboModelSelected.
        mModelComboBox.addActionListener(e -> doComboModelSelected());
        panel.add(mModelComboBox, "push, grow, H 70");

        return panel;
    }

    /**
     * Every button is created on every platform, but only some are added to the panel. The others
     * still receive setEnabled and setVisible calls elsewhere, which have no visible effect.
     */
    private JPanel createModelActionPanel() {
        JPanel panel = new JPanel(new MigLayout("fill, wrap 3"));
        mAddNewButton = new PBButton("Add New");
        mAddNewButton.setToolTipText("Create a new calibration");
        mAddNewButton.addActionListener(e -> doAddNew());
        mAddNewButton.setEnabled(true);

        mDeleteButton = new PBButton("Delete");
        mDeleteButton.setToolTipText("Delete calibration");
        mDeleteButton.addActionListener(e -> doDeleteModel());

        mExportButton = new PBButton("Export");
        mExportButton.setToolTipText("Export the calibration");
        mExportButton.addActionListener(e -> doExport());

        mImportButton = new PBButton("Import");
        mImportButton.setToolTipText("Import calibration.");
        mImportButton.addActionListener(e -> doImport());

        mRenameButton = new PBButton("Rename");
        mRenameButton.setToolTipText("Rename calibration");
        mRenameButton.addActionListener(e -> doRename());

        mCopyButton = new PBButton("Copy");
        mCopyButton.setToolTipText("Copy calibration");
        mCopyButton.addActionListener(e -> doCopy());

        mGradeLibraryButton = new PBButton("<HTML><CENTER>Manage<BR>Grade Libraries</CENTER></HTML>");
        mGradeLibraryButton.setToolTipText("Manage grade libraries");
        mGradeLibraryButton.addActionListener(e -> showGradeLibraryEditor());

        mAcquisitionSettingsButton = new PBButton("Acquisition Settings");
        mAcquisitionSettingsButton.setToolTipText("Acquisition Settings");
        mAcquisitionSettingsButton.addActionListener(e -> doShowAcquisitionSettings());

        mFPCalibrateButton = new PBButton("<HTML><CENTER>FP Calibration<BR>Base-Specific</CENTER></HTML>");
        mFPCalibrateButton.setToolTipText("Calculate FP factors");
        mFPCalibrateButton.setEnabled(false);
        mFPCalibrateButton.addActionListener(e -> doFPCalibration());

        mTurningsSetUpCalibrationButton = new PBButton("Turnings Setup");
        mTurningsSetUpCalibrationButton.setToolTipText("Copy calibration from Alloy and save to Turnings");
        mTurningsSetUpCalibrationButton.setEnabled(false);
        mTurningsSetUpCalibrationButton.addActionListener(e -> doTurningsCalibration());

        mCalcDriftCorrectionButton = new PBButton("<HTML><CENTER>Calculate<BR>Drift Correction</CENTER></HTML>");
        mCalcDriftCorrectionButton.setToolTipText("Calculate and save drift correction to apptype drift_correction_config.csv");
        mCalcDriftCorrectionButton.addActionListener(e -> doCalcDriftCorrection());

        mSetLocationButton = new JButton("Location");
        mSetLocationButton.setToolTipText("Set location for Standard Filtering");
        mSetLocationButton.setHorizontalTextPosition(JButton.LEFT);
        mSetLocationButton.addActionListener(e -> doSetLocation());

        mChooseDcStandardsButton = new PBButton("<HTML><CENTER>Choose Standards<BR>Drift Correction</CENTER></HTML>");
        mChooseDcStandardsButton.setToolTipText("Choose DC Standards that will be shot for this calibration");
        mChooseDcStandardsButton.setHorizontalTextPosition(JButton.LEFT);
        // Passes the current combo selection, which is null when the placeholder row is selected.
        mChooseDcStandardsButton.addActionListener(e -> mController.doSelectDcStandards(getSelectedModelName()));

        mFactoryFingerPrintButton = new PBButton("<HTML><CENTER>Factory<BR>Fingerprint</CENTER></HTML>");
        mFactoryFingerPrintButton.setToolTipText("Factory Fingerprint");
        mFactoryFingerPrintButton.addActionListener(e -> mController.doShowFactoryFingerPrint());

        mCalibrationReportButton = new PBButton("<HTML><CENTER>Calibration<BR>Report</CENTER></HTML>");
        mCalibrationReportButton.setToolTipText("Calibration Report");
        // Uses the last model sent to the controller rather than the current combo item.
        mCalibrationReportButton.addActionListener(e -> CalibrationUtils.doShowHomeCalibrationReport(mController, mViewingCalibrationModelName));

        mFingerprintCreator = new PBButton("<HTML><CENTER>Fingerprint<BR>Editor</CENTER></HTML>");
        mFingerprintCreator.setToolTipText("FP Creator");
        mFingerprintCreator.addActionListener(e -> doShowFingerprintCreator());

        // hidemode 3 lets invisible buttons take no grid space, and sg buttons gives every button
        // the same size group. With wrap 3, the grid fills three per row.
        String constraints = "grow, hidemode 3, h pref * 1:70, sg buttons";
        panel.add(mAddNewButton, constraints);
        panel.add(mRenameButton, constraints);
        panel.add(mDeleteButton, constraints);
        panel.add(mAcquisitionSettingsButton, constraints);
        panel.add(mGradeLibraryButton, constraints);
        panel.add(mCopyButton, constraints);
        panel.add(mExportButton, constraints);
        panel.add(mImportButton, constraints);
        // On LIBZ the FP calibration and turnings buttons are left out, while the DC standards,
        // fingerprint, location and report buttons are added.
        if (!BaseFrame.isLIBZ()) {
            panel.add(mFPCalibrateButton, constraints);
            panel.add(mTurningsSetUpCalibrationButton, constraints);
        }
        if (BaseFrame.isLIBZ()) {
            panel.add(mChooseDcStandardsButton, constraints);
        }
        panel.add(mCalcDriftCorrectionButton, constraints);

        if (BaseFrame.isLIBZ()) {
            panel.add(mFactoryFingerPrintButton, constraints);
            panel.add(mSetLocationButton, constraints);
            panel.add(mCalibrationReportButton, constraints);
            panel.add(mFingerprintCreator, constraints);
        }
        return panel;
    }

    private void doSetLocation() {
        // The dialog reads tags back from this panel through getAllTags.
        ChooseLocationDialog chooseLocationDialog = new ChooseLocationDialog(this, mController, getSelectedModelName());
        chooseLocationDialog.loadContent();
        chooseLocationDialog.setResizable(false);
        // Being modal, setVisible below blocks until the dialog closes.
        chooseLocationDialog.setModal(true);

        try {
            chooseLocationDialog.pack();
            chooseLocationDialog.setLocationRelativeTo(BaseFrame.mLayeredPane);
            chooseLocationDialog.setVisible(true);
        } catch (Exception e) {
            logger.error("", e);
            BaseFrame.showMessageDialog("Error Creating Choose Location Dialog.");
        } finally {
            // Runs even if the dialog failed to build, so the location button always reflects the
            // tags as they are stored.
            updateTags();
        }
    }

    @Override
    public List<ITag> getAllTags() {
        // Returns null when the placeholder or nothing is selected. Tags are looked up for
        // mViewAppType, not mApplicationType.
        String cfgName = this.getSelectedModelName();
        if (cfgName == null) {
            return null;
        }
        return mController.getAllTags(mViewAppType, cfgName);
    }

    /**
     * Recomputes enablement from the selected name, the platform flags and mIsDerivative. It then
     * selects the model on the controller only when the name is new. For example, on LIBZ with
     * Empirical and model "X" selected, rename and copy end up enabled while factory fingerprint
     * and fingerprint editor end up disabled.
     */
    private void doComboModelSelected() {
        if (mSettingInitialData) return;
        String modelName = this.getSelectedModelName();
        // Despite its name, this flag is also false whenever no model is selected.
        boolean bNotAlloyMode = modelName != null && !BaseFrame.isAlloyBasedMode();
        mRenameButton.setEnabled(modelName != null && bNotAlloyMode && (!BaseFrame.isMining() || mIsDerivative) && !BaseFrame.isInRohsMode());
        mCopyButton.setEnabled(!BaseFrame.isLIBZ() && bNotAlloyMode && !mIsDerivative && !BaseFrame.isInRohsMode());
        mFPCalibrateButton.setEnabled(modelName != null && mController.isInHouseFPSupported() && !mIsDerivative);

        mDeleteButton.setEnabled(modelName != null);
        mExportButton.setEnabled(modelName != null);
        mCalibrationReportButton.setEnabled(modelName != null);

        // Enabled when a model is selected, the controller reports settings exist for it, and
        // either factory mode is on or the current app type is not a factory type.
        mAcquisitionSettingsButton.setEnabled(modelName != null && mController.isAcquisitionSettingsAvailable(mApplicationType, modelName) && (BaseFrame.mFactoryMode || !BaseFrame.mAppType.isFactoryType()));

        //only allow add new for 1 mode configuration
        List<String> modeConfigs = mController.getModeConfigNamesForType(mApplicationType, false);
        boolean isModeConfigExist = modeConfigs != null && !modeConfigs.isEmpty();
        // A single-model type with one existing configuration disables Add New, while
        // multiple-model types always allow it.
        mAddNewButton.setEnabled(BaseFrame.mAppType.isMultipleModelType() || !isModeConfigExist);

        // LIBZ overrides the rename and copy states computed above with its own Empirical or
        // LithiumBrines rule.
        if (BaseFrame.isLIBZ()) {
            mChooseDcStandardsButton.setEnabled(modelName != null);
            mCalcDriftCorrectionButton.setEnabled(modelName != null);
            mSetLocationButton.setEnabled(modelName != null);

            //Only allow modification for Empirical and Lithium Brines
            boolean isEmpiricalOrLithiumBrines = BaseFrame.mAppType == ApplicationType.Empirical || BaseFrame.mAppType == ApplicationType.LithiumBrines;
            mRenameButton.setEnabled(isEmpiricalOrLithiumBrines && modelName != null);
            mCopyButton.setEnabled(isEmpiricalOrLithiumBrines && modelName != null);
            mFactoryFingerPrintButton.setEnabled(modelName != null && BaseFrame.mAppType != ApplicationType.Geochem && !isEmpiricalOrLithiumBrines);
            mFingerprintCreator.setEnabled(mFactoryFingerPrintButton.isEnabled());
        }
        boolean doRefreshBase = mViewingCalibrationModelName != null;
        // Selecting the null placeholder, or reselecting the viewed name, does not reach the
        // controller. After choosing the placeholder, mViewingCalibrationModelName therefore still
        // holds the previous model.
        if (modelName != null && (!doRefreshBase || !mViewingCalibrationModelName.equals(modelName))) {
            mViewingCalibrationModelName = modelName;
            mController.selectModel(modelName, mIsDerivative, mApplicationType);
            updateTags();
            updateChooseDcStandardsButtonUi();
        }
    }

    private void doAddNew() {
        if (mIsDerivative) {
            doAddNewDerivativeCalModel();
        } else {
            // Non-derivative creation goes through the controller. The mode configuration dialog
            // itself is opened from onDataProvided on ADD_NEW_NGX or ADD_NEW_NGL.
            mController.onActionEvent(BaseControllerInterface.ActionEvent.ADD_NEW_CALIBRATION_MODEL, null);
        }
    }

    private void doAddNewModeConfiguration() {
        // mModeConfigNames may include the null placeholder from the last reload.
        CreateModeConfigurationDialogPanel createModeConfigurationPanel = new CreateModeConfigurationDialogPanel(mApplicationType, mModeConfigNames);
        createModeConfigurationPanel.setCallback(this);
        // The dialog comes from a shared pool. The panel holds a reference to it so it can close
        // it, and the result arrives through onModeConfigurationCreated.
        JDialog dialog = DialogManager.borrowAModalDialog();
        createModeConfigurationPanel.setDialog(dialog);

        dialog.getContentPane().add(createModeConfigurationPanel);
        dialog.setModal(true);
        dialog.pack();
        dialog.setLocationRelativeTo(this.getRootPane());
        dialog.setVisible(true);
    }

    @Override
    public void onModeConfigurationCreated(String name, Dimension dimension, Unit unit, String locationTagName, String modelToCopyCfgFrom) {
        // The name is checked against the names of BaseFrame.mAppType before trimming, while the
        // configuration is created under mApplicationType.
        final List<String> modeCfgNames = mController.getModeConfigNamesForType(BaseFrame.mAppType, false);
        if (!CalibrationUtils.isNameValid(name, modeCfgNames)) {
            return;
        }
        // A blank location tag is rejected only on LIBZ, because only LIBZ creates a tag below.
        if (locationTagName.isEmpty() && BaseFrame.isLIBZ()) {
            BaseFrame.showMessageDialog("Location Tag name can not be blank.");
            return;
        }

        name = name.trim();
        mModeConfigNames = mController.addNewModeConfiguration(name, dimension, unit, mApplicationType, mViewAppType, modelToCopyCfgFrom);
        mModelComboBoxModel.addElement(name);
        // Selecting fires doComboModelSelected through the listener, which sends the new name to
        // the controller. The explicit call that follows only re-evaluates buttons, since the name
        // now matches mViewingCalibrationModelName.
        mModelComboBox.setSelectedItem(name);
        doComboModelSelected();

        if (BaseFrame.isLIBZ()) {
            ITag tag = mController.getNewTagObject(mApplicationType, name, locationTagName);
            Map<ITag, Boolean> tags = new HashMap<>();
            // The new tag is stored with a false flag.
            tags.put(tag, false);
            mController.createOrUpdateTags(mApplicationType, name, tags);
        }
    }

    private void doAddNewDerivativeCalModel() {
        // Checks the last loaded configuration list before asking the controller for the ones
        // valid to derive from, which is the true flag in the next call.
        if (mModeConfigNames == null || mModeConfigNames.isEmpty()) {
            BaseFrame.showMessageDialog("No Models found to derive from.");
            return;
        }
        List<String> calibrations = mController.getModeConfigNamesForType(mApplicationType, true);
        if (calibrations == null || calibrations.isEmpty()) {
            BaseFrame.showMessageDialog("Calibration models may be incomplete and are not valid for derivative creation");
            return;
        }

        final JPanel fields;
        // Four rows: name label, name field, base label and base combo.
        fields = new JPanel(new GridLayout(4, 1));

        final JTextField field = new JTextField(10);

        // focus the name field as soon as the dialog shows it
        field.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                event.getComponent().requestFocusInWindow();
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
            }
        });

        final DefaultComboBoxModel<String> comboBoxModel = new DefaultComboBoxModel<>();
        for (String calibration : calibrations) {
            comboBoxModel.addElement(calibration);
        }
        // The first valid calibration is preselected, and the checks above guarantee that at least
        // one exists.
        comboBoxModel.setSelectedItem(comboBoxModel.getElementAt(0));
        final JComboBox<String> comboBox = new JComboBox<>(comboBoxModel);

        final JLabel mLblNameCalibrations = new JLabel("Name Derivative Calibration");

        final JLabel mLblCalibrations = new JLabel("Calibrations");

        fields.add(mLblNameCalibrations);
        fields.add(field);
        fields.add(mLblCalibrations);
        fields.add(comboBox);

        // A null parent centres the confirm dialog on the screen rather than on the panel.
        int result = JOptionPane.showConfirmDialog(null, fields,
                "Choose Existing Calibration", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (result != JOptionPane.OK_OPTION) {
            return;
        }

        if (comboBox.getSelectedItem() == null) {
            BaseFrame.showMessageDialog("Base calibration is empty.");
            return;
        }

        String newCalName = field.getText().trim();
        String existingCal = comboBox.getSelectedItem().toString().trim();
        if (newCalName.length() == 0) {
            BaseFrame.showMessageDialog("Name can not be blank.");
            return;
        }

        // General name rules are checked first, then any clash with an existing derivative model
        // name.
        final List<String> modeCfgNames = mController.getModeConfigNamesForType(BaseFrame.mAppType, false);
        if (!CalibrationUtils.isNameValid(newCalName, modeCfgNames)) {
            return;
        }
        if (mController.readDerivativeCalModel(newCalName) != null) {
            BaseFrame.showMessageDialog("Calibration model name is already in use.");
        } else {
            mController.addDerivativeModel(mApplicationType, existingCal, newCalName);
            mModelComboBoxModel.addElement(newCalName);
            // Selecting the new name triggers doComboModelSelected, which selects it on the
            // controller.
            mModelComboBox.setSelectedItem(newCalName);
        }
    }

    private void doExport() {
        String selectedModelName = getSelectedModelName();
        // Only reachable with a selection, because the Export button is enabled only when a model
        // name is present.
        mController.exportModel(mApplicationType, selectedModelName, true);
    }


    private void doRename() {
        String selectedModelName = getSelectedModelName();
        if (selectedModelName == null) {
            BaseFrame.showMessageDialog("No Calibration Selected.");
            return;
        }

        //TODO: Consolidate into common dialog
        String newName = JOptionPane.showInputDialog(BaseFrame.mLayeredPane, "Enter new name: ", "Rename Calibration", JOptionPane.QUESTION_MESSAGE);
        // A null here means the input dialog was cancelled.
        if (newName == null) {
            return;
        }
        if (StringUtils.isEmptyString(newName)) {
            BaseFrame.showMessageDialog("Name can't be empty");
            return;
        }

        final List<String> modeCfgNames = mController.getModeConfigNamesForType(BaseFrame.mAppType, false);
        if (!CalibrationUtils.isNameValid(newName, modeCfgNames)) {
            return;
        }

        mController.renameModel(mApplicationType, mViewAppType, mIsDerivative, selectedModelName, newName);
        // Other views holding the old name are told to drop it.
        mGlobalEventBus.post(new InvalidateModelEvent(selectedModelName));
        int currentSelectedIndex = mModelComboBox.getSelectedIndex();
        // Removing the selected item briefly moves the selection to a neighbouring entry.
        // Reinserting at the same index and reselecting it, for example index 2, then fires
        // selection of the new name, which differs from the viewed name, so the controller selects
        // the renamed model.
        mModelComboBox.removeItem(selectedModelName);
        mModelComboBox.insertItemAt(newName, currentSelectedIndex);
        mModelComboBox.setSelectedIndex(currentSelectedIndex);
    }

    private String getSelectedModelName() {
        // Returns null when the placeholder row is selected or the combo is empty.
        return (String) mModelComboBox.getSelectedItem();
    }

    private void doCopy() {
        String selectedModelName = getSelectedModelName();
        if (StringUtils.isEmptyString(selectedModelName)) {
            BaseFrame.showMessageDialog("No Calibration Selected.");
            return;
        }

        CalCopyPanel calCopyPanel = new CalCopyPanel();
        calCopyPanel.setController(mController);
        // The listener gets the new name, the with-spectra flag and the target type. The original
        // model is looked up under BaseFrame.mAppType.
        calCopyPanel.setListener((newModeCfgName, withSpectra, selectedType) -> {
            final ApplicationType currentType = BaseFrame.mAppType;
            final IModeConfiguration originalModeCfg = (IModeConfiguration) mController.getModelByAppTypeAndName(currentType, selectedModelName);

            IModeConfiguration newModeCfg = mController.copyModeConfiguration(originalModeCfg, selectedType, newModeCfgName, withSpectra);
            //If sample selected the current type, add the new mode configuration to the drop down.
            if (newModeCfg != null && currentType == selectedType) {
                mModelComboBoxModel.addElement(newModeCfgName);
                mModelComboBox.setSelectedItem(newModeCfgName);
                doComboModelSelected();
            }
            onDisplay();
        });
        calCopyPanel.display(selectedModelName);

    }

    private void doShowAcquisitionSettings() {
        mController.showAcquisitionSettings(getSelectedModelName());
    }

    private void doDeleteModel() {
        String selectedModelName = this.getSelectedModelName();
        if (selectedModelName == null) {
            BaseFrame.showMessageDialog("Selected calibration is not deletable");
            return;
        }
        String firstMsg = "Are you sure you want to delete this calibration?\nCalibration: " + selectedModelName;

        // The controller is called even when the user declines, with the answer passed in. The
        // invalidation event is posted only when the user confirmed.
        boolean confirmDelete = BaseFrame.getUserConfirmation(this.getRootPane(), firstMsg);


        mController.deleteModel(selectedModelName, mIsDerivative, mApplicationType, mViewAppType, confirmDelete);
        // Cleared unconditionally, so the next reload or selection treats any name as new.
        mViewingCalibrationModelName = null;
        if (confirmDelete) {
            mGlobalEventBus.post(new InvalidateModelEvent(selectedModelName));
        }
    }

    private void loadModelsForModelType(final ApplicationType selectedAppType) {
        mGlobalEventBus.post(new WorkInProgressEvent(WIP_LOADING_ALL_MSG, false));
        // Captured before clearing, because clearing the combo fires selection handling while it
        // runs.
        final String selectedModel = mViewingCalibrationModelName;
        mModelComboBoxModel.removeAllElements();
        mApplicationType = selectedAppType;
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(BaseFrame.mLayeredPane) {

            List<String> mDerivativeCalModelNameList = new ArrayList<>();

            @Override
            public void onBackground() {
                // Runs off the event thread and only fetches names. The combo is touched only in
                // onAfter.
                mModeConfigNames = mController.getModeConfigNamesForType(mApplicationType, false);
                if (mIsDerivative) {
                    mDerivativeCalModelNameList = mController.getDerivativeModelsForType(mApplicationType);
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();

                if (mIsDerivative) {
                    // The null placeholder goes first so index 0 stands for no selection.
                    mDerivativeCalModelNameList.add(0, null);
                    mModelComboBoxModel.addAll(mDerivativeCalModelNameList);
                } else {
                    mModeConfigNames.add(0, null);
                    mModelComboBoxModel.addAll(mModeConfigNames);
                }
                // Restores the previous model if there was one. Otherwise it picks the first real
                // entry: for three names the size is 4, so index 1 is selected, and with no names
                // index 0, the placeholder, is selected.
                if (selectedModel != null) {
                    mModelComboBox.setSelectedItem(selectedModel);
                } else {
                    mModelComboBox.setSelectedIndex(mModelComboBoxModel.getSize() >= 2 ? 1 : 0);
                }
                updateTags();
                mGlobalEventBus.post(new WorkInProgressEvent(WIP_LOADING_ALL_MSG, true));
            }
        });
    }

    @Override
    public void onDisplay() {
        // Deferred to the event thread so it runs after pending work such as
        // onSelectedModelTypeEvent's update of mViewAppType.
        SwingUtilities.invokeLater(() -> {
            mSettingInitialData = true;

            mExportButton.setVisible(!mIsDerivative);
            mImportButton.setVisible(!mIsDerivative);
            mCopyButton.setVisible(mViewAppType != ApplicationType.FingerprintAlloy);
            mCopyButton.setEnabled(BaseFrame.isLIBZ() || !mIsDerivative);
            mGradeLibraryButton.setVisible(mViewAppType == ApplicationType.FingerprintAlloy);
            mAddNewButton.setEnabled(!BaseFrame.isAlloyBasedMode() && (!BaseFrame.isMining() || mIsDerivative));
            mRenameButton.setEnabled(BaseFrame.isLIBZ() || !BaseFrame.isMining());

            mFPCalibrateButton.setVisible(mController.isInHouseFPSupported() && !mIsDerivative);
            mTurningsSetUpCalibrationButton.setVisible(BaseFrame.isTurnings());
            mTurningsSetUpCalibrationButton.setEnabled(BaseFrame.isTurnings());

            mChooseDcStandardsButton.setVisible(BaseFrame.isLIBZ() && BaseFrame.mFactoryMode);
            mCalcDriftCorrectionButton.setVisible(BaseFrame.isLIBZ() && BaseFrame.mFactoryMode);
            mFactoryFingerPrintButton.setVisible(BaseFrame.mFactoryMode);
            mFactoryFingerPrintButton.setEnabled(BaseFrame.mAppType != ApplicationType.Geochem && BaseFrame.mAppType != ApplicationType.LithiumBrines);
            mFingerprintCreator.setEnabled(mFactoryFingerPrintButton.isEnabled());

            // With no viewed model or a changed type, the selection-dependent buttons are
            // disabled. Null selection events are posted so listening views clear themselves
            // before the reload.
            if (mViewingCalibrationModelName == null || mApplicationType != mViewAppType) {
                mViewingCalibrationModelName = null;
                mRenameButton.setEnabled(false);
                mDeleteButton.setEnabled(false);
                mCopyButton.setEnabled(false);
                mExportButton.setEnabled(false);
                mAcquisitionSettingsButton.setEnabled(false);
                mFPCalibrateButton.setEnabled(false);

                mGlobalEventBus.post(new CalibrationSelectedEvent(null, mViewAppType));
                mGlobalEventBus.post(new BaseSelectedEvent(null, null, mViewAppType));
            }

            mSettingInitialData = false;
            loadModelsForModelType(mViewAppType);
        });
    }

    private void doFPCalibration() {
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(BaseFrame.mLayeredPane) {

            // Carries the user's answer from onBefore into onBackground.
            boolean doBaseSpecificCal = false;

            @Override
            public void onBefore() {
                super.onBefore();

                mFPCalibrateButton.setEnabled(false);
                mLoadingPane.mLabel.setText("Calibrating base-specific FP");

                String msg = "Calibrate base-specific FP. Are you sure?";
                // Asked in onBefore. If the user declines, onBackground does nothing, and the
                // button is still re-enabled in onAfter.
                doBaseSpecificCal = BaseFrame.getUserConfirmation(CalHomePanel.this.getRootPane(), msg);
            }

            @Override
            public void onBackground() {
                if (doBaseSpecificCal) {
                    try {
                        // Calibrates the last model sent to the controller, not necessarily the
                        // current combo item.
                        mController.doFpCalibration(mApplicationType, mViewingCalibrationModelName);
                    } catch (Exception e) {
                        logger.error("Unable to calibrate: " + e.getMessage());
                        BaseFrame.showMessageDialog("FP Calibration Failed. Check fp.cfg files and confirm that Compute Inverse Matrix was completed successfully.");
                    }
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();
                mFPCalibrateButton.setEnabled(true);
            }
        });
    }

    private void doTurningsCalibration() {
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(BaseFrame.mLayeredPane) {

            boolean doTurningsCal = false;

            @Override
            public void onBefore() {
                super.onBefore();

                mTurningsSetUpCalibrationButton.setEnabled(false);
                mLoadingPane.mLabel.setText("Set Up Turnings Calibration");

                String msg = "This will configure the Turnings files for use with 3mil Kapton Window. \n\nDo you wish to Proceed?";
                doTurningsCal = BaseFrame.getUserConfirmation(CalHomePanel.this.getRootPane(), msg);
            }

            @Override
            public void onBackground() {
                if (doTurningsCal) {
                    try {
                        // A return of 0 means success, and -1, -2, -3 and -5 each map to their own
                        // message below. Every other value, including -4, gets the generic failure
                        // text.
                        int ret = mController.doTurningsCalibration();
                        String msg;
                        if (ret == 0) {
                            msg = "Turnings calibration successfully saved";
                        } else if (ret == -1) {
                            msg = "Alloy IM files not calculated. Alloy mode must be fully calibrated to proceed.";
                        } else if (ret == -2) {
                            msg = "Alloy FP factors not set. Alloy mode must be fully calibrated to proceed.";
                        } else if (ret == -3) {
                            msg = "Alloy thresholds file not saved. Alloy mode must be fully calibrated to proceed.";
                        } else if (ret == -5) {
                            msg = "turnings_purerate_factor_corrections.cfg not found";
                        } else {
                            msg = "Turnings Mode calibration failed. Check log for details.";
                        }
                        BaseFrame.showMessageDialog(msg);
                    } catch (Exception e) {
                        logger.error("Unable to save Turnings calibration files: " + e.getMessage(), e);
                        BaseFrame.showMessageDialog("Turnings Mode calibration failed. Check log for details.");
                    }
                    // Runs whether the calibration succeeded or failed, so onAfter rebuilds the
                    // combo from fresh names.
                    mModeConfigNames.clear();
                    mModeConfigNames = mController.getModeConfigNamesForType(mApplicationType, false);
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();
                if (doTurningsCal) {
                    mModelComboBoxModel.removeAllElements();
                    // Rebuilds the combo with the placeholder first and selects the first real
                    // entry, which triggers doComboModelSelected.
                    mModeConfigNames.add(0, null);
                    mModelComboBoxModel.addAll(mModeConfigNames);
                    if (mModelComboBoxModel.getSize() >= 2) {
                        mModelComboBox.setSelectedIndex(1);
                    }
                }
                mTurningsSetUpCalibrationButton.setEnabled(true);
            }
        });
    }

    private void doCalcDriftCorrection() {
        mGlobalEventBus.post(new SetDisplayEvent(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_CAL_DRIFT_CORRECTION));
    }

    private void doShowFingerprintCreator() {
        mGlobalEventBus.post(new SetDisplayEvent(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_FINGERPRINT_CREATOR));
    }

    @Override
    public void onHide() {
    }

    @Subscribe
    public void onSelectedModelTypeEvent(final SelectedModelTypeEvent event) {
        SwingUtilities.invokeLater(() -> {
            // Only records the type and clears the viewed name. The list itself is reloaded by the
            // next onDisplay, which then sees no viewed model and resets the buttons.
            mViewAppType = event.mSelectedAppType;
            mViewingCalibrationModelName = null;
        });
    }

    @Override
    public void onDataProvided(BaseControllerInterface.ActionEvent actionEvent, Object data) {
        // Callback channel from the controller. data is cast per case, so its type must match the
        // action: boolean for ENABLE_FP_BUTTON and String for the name-carrying cases.
        switch (actionEvent) {
            case ENABLE_FP_BUTTON:
                boolean enable = (boolean) data;
                mFPCalibrateButton.setEnabled(enable);
                break;
            case SET_VIEW_CALIBRATION_MODEL_NAME:
                mViewingCalibrationModelName = (String) data;
                break;
            case DELETE_CALIBRATION_MODEL:
                mModelComboBox.removeItem((String) data);
                // This refreshed list has no null placeholder, unlike the combo.
                mModeConfigNames = mController.getModeConfigNamesForType(mApplicationType, false);
                // A remaining real model is selected at index 1. When only the placeholder is
                // left, the three null-selection events tell other views that nothing is selected.
                if (mModelComboBoxModel.getSize() >= 2) {
                    mModelComboBox.setSelectedIndex(1);
                } else {
                    mModelComboBox.setSelectedIndex(0);
                    mGlobalEventBus.post(new CalibrationSelectedEvent(null, mApplicationType));
                    mGlobalEventBus.post(new BaseSelectedEvent(null, null, mApplicationType));
                    mGlobalEventBus.post(new ModelSelectedEvent(mApplicationType, null, this));
                }
                break;
            case ADD_NEW_NGX_CALIBRATION_MODEL:
            case ADD_NEW_NGL_CALIBRATION_MODEL:
                doAddNewModeConfiguration();
                break;
            case ON_CALIBRATION_IMPORTED:
                String modelName = (String) data;
                mModelComboBoxModel.addElement(modelName);
                // The imported name is appended last and selected. The explicit call re-evaluates
                // buttons after the listener has already selected it on the controller.
                mModelComboBox.setSelectedIndex(mModelComboBox.getItemCount() - 1);
                doComboModelSelected();
                break;
        }
    }

    private void doImport() {
        mController.importCalibration();
    }

    private void updateLocationButtonUi(final String tagName) {
        if (mSetLocationButton != null) {
            // updateTags always passes a non-null name, falling back to "Show All", so there only
            // the checkmark branch with the tag name applies.
            if (tagName == null) {
                mSetLocationButton.setText("Location");
                mSetLocationButton.setIcon(IconFactory.createIcon("/icons/svg/attention.svg", 18, 16));
            } else {
                mSetLocationButton.setText("<HTML><CENTER>Location:<BR>" + tagName + "</CENTER></HTML>");
                mSetLocationButton.setIcon(IconFactory.createIcon("/icons/svg/checkmark.svg", 18, 18));
            }
        }
    }

    /**
     * Rebuilds the id map from scratch on each call. When several tags are enabled, the last one
     * in list order becomes the current tag: with A and B both enabled, B is shown.
     */
    private void updateTags() {
        List<ITag> allTags = getAllTags();
        ITag currentTag = null;
        mTagsById = new HashMap<>();
        if (allTags != null) {
            for (ITag tag : allTags) {
                mTagsById.put(tag.getId(), tag);
                if (tag.isEnabled()) {
                    currentTag = tag;
                }
            }
        }

        updateLocationButtonUi(currentTag != null ? currentTag.getName() : "Show All");
    }

    private void updateChooseDcStandardsButtonUi() {
        if (mChooseDcStandardsButton != null) {
            // Shows the attention icon until at least one DC standard is selected for the current
            // model, and shows no icon once one is.
            mChooseDcStandardsButton.setIcon(mController.isAtLeastOneDcStandardSelected(getSelectedModelName()) ? null : IconFactory.createIcon("/icons/svg/attention.svg", 18, 16));
        }
    }

    private void showGradeLibraryEditor() {
        mGlobalEventBus.post(new SetDisplayEvent(BaseDisplayControlPanel.DisplayControlPanelAction.SHOW_GRADE_LIBRARY_EDITOR));
    }

    /**
     * Keeps the DC standards icon in step when the selection changes elsewhere.
     */
    @Subscribe
    public void onSelectedDcStandardsUpdatedEvent(final SelectedDcStandardsUpdatedEvent event) {
        updateChooseDcStandardsButtonUi();
    }
}
