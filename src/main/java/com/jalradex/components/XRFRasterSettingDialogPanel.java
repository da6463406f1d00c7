/*
 * Shows and edits per-beam XRF acquisition settings for the current application type, and saves
 * them back to the SQLite-backed model store. setDataForAnalysis, setDataCalibration and the
 * model, test-type and RoHS choosers all load a model into mEditableSettingsModel. parseConfigFile
 * then pulls that model's per-beam inverse-matrix lists, and doAutoGenBeams or
 * createSettingPanelForCalibration build one XRFRasterSettingPanel per beam for refreshBeams to
 * lay out. The Save listener collects every panel's BeamSettings and element priorities, writes
 * them through SqliteDbObjLoader, and only then rebuilds mActiveSettingsModel, which is what the
 * public getters read. Beam panels report back through the XRFRasterSettingCallback methods, and
 * setDialog must be called for the dialog to be repacked, titled and closed.
 */
package com.jalradex.components;

import com.google.common.collect.Collections2;
import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.FPComputeProcessUtils;
import com.jalradex.FPConfigFile;
import com.jalradex.FlagUtil;
import com.jalradex.MainFrame;
import com.jalradex.StringUtils;
import com.jalradex.common.GenericIMConfig;
import com.jalradex.http.xrf.XRFAcquireRequest;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.DerivativeCalModel;
import com.jalradex.ngdata.ElementBeamPriority;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.ModeConfigManager;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.uimodel.AcquisitionSettingsViewModel;
import com.jalradex.utils.BeamSettingsUtils;
import com.jalradex.utils.CommonUtils;
import com.jalradex.utils.InverseMatrixConfigUtils;
import com.jalradex.utils.ModeConfigUtils;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.acquisitions.XRFRasterSettingPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives selection and uncheck events from its beam panels, which is how beam deletion and the
 * rules for which beams may be disabled are enforced.
 */
public class XRFRasterSettingDialogPanel extends JPanel implements XRFRasterSettingPanel.XRFRasterSettingCallback
{
    private static final Logger logger = LoggerFactory.getLogger(XRFRasterSettingDialogPanel.class);
    /**
     * Static, so the pass/fail on/off state carries over to every later instance; it is written by
     * mOnPassFailChecked.
     */
    public static boolean mIsPassFailOn = false;
    /**
     * Shown in the threshold fields as "95.0" (via Float.toString) when no pass/fail configuration
     * has been saved yet.
     */
    public static float mThresholdPassValue = 95.0f;
    public static String mSelectedPassFailStd = "";

    /**
     * Static, so one callback set through setCallback serves all instances; it is invoked from
     * Save only in pass/fail mode.
     */
    private static XRFRasterSettingDialogPanelCallback mCallback;

    private final PBCheckBox mPassFailCheckBox = new PBCheckBox("Pass/Fail");
    private PBLabel mGradeLibLabel;
    private PBLabel mPassFailBaseLabel;
    private PBLabel mPassFailStandardsLabel;
    private PBLabel mPassThresholdLabel;
    private PBLabel mPassFailHotKeyOne;
    private PBLabel mPassFailHotKeyTwo;
    private PBLabel mPassFailHotKeyThree;
    private JComboBox<String> mGradeLibComboBoxOne;
    private JComboBox<String> mPassFailBaseComboBoxOne;
    private JComboBox<String> mPassFailStandardsComboBoxOne;
    private JTextField mPassThresholdTxtFieldOne;

    private JComboBox<String> mGradeLibComboBoxTwo;
    private JComboBox<String> mPassFailBaseComboBoxTwo;
    private JComboBox<String> mPassFailStandardsComboBoxTwo;
    private JTextField mPassThresholdTxtFieldTwo;

    private JComboBox<String> mGradeLibComboBoxThree;
    private JComboBox<String> mPassFailBaseComboBoxThree;
    private JComboBox<String> mPassFailStandardsComboBoxThree;
    private JTextField mPassThresholdTxtFieldThree;

    private PBButton mSaveButton;
    private PBButton mAddButton;
    private PBButton mDeleteButton;

    private JPanel mContentPanel;
    private JScrollPane mScrollPane;
    private XRFElementPriorityEditPanel mXRFElementPriorityEditPanel;

    /**
     * One panel per beam, in beam order; the list index decides the titled-border number, the
     * inverse-matrix list a panel gets and which beam slot its IM config is written back to on
     * save.
     */
    private ArrayList<XRFRasterSettingPanel> mXRFRasterSettingPanels = new ArrayList<XRFRasterSettingPanel>();

    /**
     * Set only by onRasterSettingPanelSelected and cleared by refreshBeams and doDelete, so any
     * rebuild of the beam list drops the selection.
     */
    private XRFRasterSettingPanel mSelectedXRFRasterSettingPanel;

    private DefaultComboBoxModel<String> mComboboxModel;
    private JComboBox<String> mAcquisitionTypeCombo;

    private JDialog mDialog;
    /**
     * Working copy of element-to-beam priorities; rebuilt by setElementBeamPriorities and emptied
     * by every refreshBeams.
     */
    private List<ElementBeamPriority> mElementPriorities = new ArrayList<>();

    /**
     * While this is empty, refreshBeams and doUseSoilCfgSelected keep the advanced priority
     * checkbox selected.
     */
    private String mSoilAppCfg = "";
    private PBCheckBox mAdvancePrioritySettingCheckbox;
    private JComboBox<String> mRohsCalibrations;
    private JComboBox<String> mTestTypes;

    // Test type flags, in the same order as TEST_TYPE_NAMES
    private static final int[] TEST_TYPES = {
        ModeConfigManager.TEST_TYPE_AUTO_BEAM,
        ModeConfigManager.TEST_TYPE_SINGLE_BEAM,
        ModeConfigManager.TEST_TYPE_TWO_BEAM,
        ModeConfigManager.TEST_TYPE_THREE_BEAM
    };
    /**
     * Display strings for the test-type combo; entry i pairs with TEST_TYPES[i], and
     * getTestTypeFromName and setDataForAnalysis rely on that shared index.
     */
    private static final String[] TEST_TYPE_NAMES = {
        "Auto",
        "Single Beam",
        "Two Beam",
        "Three Beam"
    };

    /**
     * Linear search over the paired arrays, e.g. "Two Beam" matches index 2 and yields
     * TEST_TYPE_TWO_BEAM; a name not in the list yields -1.
     */
    private int getTestTypeFromName(String testTypeName)
    {
        for (int i = 0; i < TEST_TYPE_NAMES.length; i++)
        {
            if (testTypeName.equals(TEST_TYPE_NAMES[i]))
            {
                return TEST_TYPES[i];
            }
        }
        return -1;
    }

    /**
     * Selects the app types for which the model chooser is shown, together with mining mode.
     */
    private static boolean isEmpiricalBasedMode(ApplicationType appType)
    {
        return appType == ApplicationType.Empirical
            || appType == ApplicationType.Soil
            || appType == ApplicationType.LeadPaint
            || appType == ApplicationType.DetectOre
            || appType == ApplicationType.Water;
    }

    /**
     * Names of derivative calibration models passed to setDataForAnalysis;
     * doAcquisitionTypeSelected loads a derivative model only for names found here.
     */
    private List<String> mDerivativeModels;
    private PBLabel mTestTypeLabel;

    /**
     * The constant names double as the combo's item strings and are parsed back with valueOf, so
     * renaming a constant changes both the display and the parse.
     */
    enum RohsCalibrationTypes
    {
        RohsAlloy,
        RohsPolymer,
    }

    /**
     * Read by getAcquireRequest and the other getters; replaced only in saveSettingsModel, so
     * unsaved edits are not visible through them.
     */
    private AcquisitionSettingsViewModel mActiveSettingsModel;
    /**
     * Receives every chooser change and every model load; Save persists from it.
     */
    private AcquisitionSettingsViewModel mEditableSettingsModel;
    /**
     * Set to true by setDataCalibration and never set back in this class; it gates editability,
     * beam selectability and the Add/Del buttons.
     */
    private boolean mIsCalibrationMode;
    /**
     * Up to three inverse-matrix file lists, taken from beams 1 to 3 of mGenericIMConfig and
     * indexed by beam position; empty when the model has no such config.
     */
    private List<List<String>> mIMBeamConfigs = new ArrayList<>();
    private GenericIMConfig mGenericIMConfig;
    private final ApplicationType mAppType;
    private final Border mBlueBorder = BorderFactory.createLineBorder(Color.BLUE);
    /**
     * Cleared when the RoHS combo loads a different calibration, and set back by
     * refreshRohsCalibrationType, which Save calls while it is false.
     */
    private boolean mDoesRohsSelectedModelCorrespondToAppType = true;
    // Maps a linked beam to its pair
    private Map<String, String> mLinkedBeamSettings;

    public XRFRasterSettingDialogPanel()
    {
        mAppType = MainFrame.mAppType;
        mEditableSettingsModel = new AcquisitionSettingsViewModel();
        mTestTypes = new JComboBox<>();
        // The listener is attached before any item is added, so the first addItem below, which
        // selects into the empty combo, already stores that test type in the editable model.
        mTestTypes.addActionListener(e -> doTestTypeSelected());
        // Both values are bit flags; e.g. a mask holding only the single- and two-beam flags makes
        // the loop add just "Single Beam" and "Two Beam".
        int allowedTestTypes = ModeConfigManager.getInstance().getAllowedTestTypes(mAppType);
        int defaultTestType = ModeConfigManager.getInstance().getDefaultTestType(mAppType);
        for (int i = 0; i < TEST_TYPES.length; i++)
        {
            if (FlagUtil.isFlagSet(allowedTestTypes, TEST_TYPES[i]))
            {
                mTestTypes.addItem(TEST_TYPE_NAMES[i]);
                if (TEST_TYPES[i] == defaultTestType)
                {
                    mTestTypes.setSelectedItem(TEST_TYPE_NAMES[i]);
                }
            }
        }
        // Outside RoHS mode this combo is never created, so later uses are wrapped in isInRohsMode
        // or RoHS app-type checks.
        if (MainFrame.isInRohsMode())
        {
            mRohsCalibrations = new JComboBox<>();
            refreshAvailableRohsCalibrations();
            // Preselects the calibration matching the running app type; Polymer maps to
            // RohsPolymer and every other RoHS type to RohsAlloy.
            RohsCalibrationTypes selectedItem = MainFrame.mAppType == ApplicationType.RohsPolymer ? RohsCalibrationTypes.RohsPolymer : RohsCalibrationTypes.RohsAlloy;
            mRohsCalibrations.setSelectedItem(selectedItem.toString());
            // Switching calibration loads the first ModeConfiguration of that type, rebuilds the
            // beam panels and IM lists, and marks the selection as differing from the app type so
            // Save resets it.
            mRohsCalibrations.addActionListener(e -> {
                String selection = (String)mRohsCalibrations.getSelectedItem();
                // The selection is null while the list is empty, e.g. during removeAllItems in
                // refreshAvailableRohsCalibrations.
                if (selection == null) return;
                RohsCalibrationTypes selectedType = RohsCalibrationTypes.valueOf(selection);
                ApplicationType appType;
                switch (selectedType)
                {
                    case RohsAlloy:
                        appType = ApplicationType.RohsAlloy;
                        break;
                    case RohsPolymer:
                        appType = ApplicationType.RohsPolymer;
                        break;
                    default:
                        return;
                }
                List<ModeConfiguration> modeConfigs = SqliteDbObjLoader.getInstance().getModeConfigurationForType(appType);
                // With no configuration for the chosen type, the current beams and model stay as
                // they are.
                if (modeConfigs == null || modeConfigs.isEmpty()) return;
                mEditableSettingsModel.setModeConfig(modeConfigs.get(0));
                doAutoGenBeams(mEditableSettingsModel.getBeamSettings(false), null);
                parseConfigFile();
                mDoesRohsSelectedModelCorrespondToAppType = false;
            });
        }
        mComboboxModel = new DefaultComboBoxModel<String>();
        mAcquisitionTypeCombo = new JComboBox<String>(mComboboxModel);
        mAcquisitionTypeCombo.addActionListener(e -> doAcquisitionTypeSelected());

        PBLabel settingLabel = new PBLabel("Current Settings:");
        mContentPanel = new JPanel(new MigLayout());
        mScrollPane = new JScrollPane(mContentPanel);

        mAdvancePrioritySettingCheckbox = new PBCheckBox("Use Advance Beam Priority Settings");
        mAdvancePrioritySettingCheckbox.addActionListener(e -> doUseSoilCfgSelected());
        mAdvancePrioritySettingCheckbox.setSelected(false);
        mXRFElementPriorityEditPanel = new XRFElementPriorityEditPanel();

        mSaveButton = new PBButton("Save");
        // mOnSaveClicked is a field initializer, which runs before the constructor body, so it is
        // already non-null here.
        mSaveButton.addActionListener(mOnSaveClicked);

        // The pass/fail widgets are created only in this branch; otherwise they stay null, and
        // every later use is behind the same isPassFailMode check.
        if (isPassFailMode())
        {
            // GUI for PassFail
            mPassFailCheckBox.setSelected(mIsPassFailOn);
            mPassFailCheckBox.addActionListener(mOnPassFailChecked);

            mGradeLibLabel = new PBLabel("Library:");
            mGradeLibLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            mPassFailHotKeyOne = new PBLabel("Hotkey One:");
            mPassFailHotKeyOne.setHorizontalAlignment(SwingConstants.RIGHT);
            mGradeLibComboBoxOne = new JComboBox<String>();
            mGradeLibComboBoxOne.setEnabled(mIsPassFailOn);
            // Fills the combo only when a pass/fail configuration has been saved before; otherwise
            // it starts empty.
            loadSavedComboBoxList(mGradeLibComboBoxOne, MainFrame.mConfigs.hotKeyLibraries, "hkOneLibrary");

            mPassFailHotKeyTwo = new PBLabel("Hotkey Two:");
            mPassFailHotKeyTwo.setHorizontalAlignment(SwingConstants.RIGHT);
            mGradeLibComboBoxTwo = new JComboBox<String>();
            mGradeLibComboBoxTwo.setEnabled(mIsPassFailOn);
            loadSavedComboBoxList(mGradeLibComboBoxTwo, MainFrame.mConfigs.hotKeyLibraries, "hkTwoLibrary");

            mPassFailHotKeyThree = new PBLabel("Hotkey Three:");
            mPassFailHotKeyThree.setHorizontalAlignment(SwingConstants.RIGHT);
            mGradeLibComboBoxThree = new JComboBox<String>();
            mGradeLibComboBoxThree.setEnabled(mIsPassFailOn);
            loadSavedComboBoxList(mGradeLibComboBoxThree, MainFrame.mConfigs.hotKeyLibraries, "hkThreeLibrary");

            mPassFailBaseLabel = new PBLabel("Base:");
            mPassFailBaseLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            mPassFailBaseComboBoxOne = new JComboBox<String>();
            mPassFailBaseComboBoxOne.setEnabled(mIsPassFailOn);
            loadSavedComboBoxList(mPassFailBaseComboBoxOne, MainFrame.mConfigs.hotKeyBasesOne, "hkOneBase");

            mPassFailBaseComboBoxTwo = new JComboBox<String>();
            mPassFailBaseComboBoxTwo.setEnabled(mIsPassFailOn);
            loadSavedComboBoxList(mPassFailBaseComboBoxTwo, MainFrame.mConfigs.hotKeyBasesTwo, "hkTwoBase");

            mPassFailBaseComboBoxThree = new JComboBox<String>();
            mPassFailBaseComboBoxThree.setEnabled(mIsPassFailOn);
            loadSavedComboBoxList(mPassFailBaseComboBoxThree, MainFrame.mConfigs.hotKeyBasesThree, "hkThreeBase");

            mPassFailStandardsLabel = new PBLabel("Standard:");
            mPassFailStandardsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            mPassFailStandardsComboBoxOne = new JComboBox<String>();
            mPassFailStandardsComboBoxOne.setEnabled(mIsPassFailOn);
            loadSavedComboBoxList(mPassFailStandardsComboBoxOne, MainFrame.mConfigs.hotKeyStandardsOne, "hkOneStandard");

            mPassFailStandardsComboBoxTwo = new JComboBox<String>();
            mPassFailStandardsComboBoxTwo.setEnabled(mIsPassFailOn);
            loadSavedComboBoxList(mPassFailStandardsComboBoxTwo, MainFrame.mConfigs.hotKeyStandardsTwo, "hkTwoStandard");

            mPassFailStandardsComboBoxThree = new JComboBox<String>();
            mPassFailStandardsComboBoxThree.setEnabled(mIsPassFailOn);
            loadSavedComboBoxList(mPassFailStandardsComboBoxThree, MainFrame.mConfigs.hotKeyStandardsThree, "hkThreeStandard");

            mPassThresholdLabel = new PBLabel("Threshold:");
            mPassThresholdLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            mPassThresholdTxtFieldOne = new JTextField();
            mPassThresholdTxtFieldOne.setEnabled(mIsPassFailOn);
            loadSavedPassFailThreshold(mPassThresholdTxtFieldOne, "hkOneThreshold");
            // Rechecks the text on each key release so the threshold holds a positive number.
            mPassThresholdTxtFieldOne.addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyReleased(KeyEvent evt)
                {
                    CommonUtils.validatePositiveNumber(mPassThresholdTxtFieldOne);
                }
            });

            mPassThresholdTxtFieldTwo = new JTextField();
            mPassThresholdTxtFieldTwo.setEnabled(mIsPassFailOn);
            loadSavedPassFailThreshold(mPassThresholdTxtFieldTwo, "hkTwoThreshold");
            mPassThresholdTxtFieldTwo.addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyReleased(KeyEvent evt)
                {
                    CommonUtils.validatePositiveNumber(mPassThresholdTxtFieldTwo);
                }
            });

            mPassThresholdTxtFieldThree = new JTextField();
            mPassThresholdTxtFieldThree.setEnabled(mIsPassFailOn);
            loadSavedPassFailThreshold(mPassThresholdTxtFieldThree, "hkThreeThreshold");
            mPassThresholdTxtFieldThree.addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyReleased(KeyEvent evt)
                {
                    CommonUtils.validatePositiveNumber(mPassThresholdTxtFieldThree);
                }
            });
        }


        mAddButton = new PBButton("Add");
        mAddButton.addActionListener(e -> doAdd());
        mDeleteButton = new PBButton("Del");
        mDeleteButton.addActionListener(e -> doDelete());
        // Add/Del are hidden for app types without multiple models; a null app type leaves them
        // visible.
        if (mAppType != null && !mAppType.isMultipleModelType())
        {
            mAddButton.setVisible(false);
            mDeleteButton.setVisible(false);
        }

        setLayout(new MigLayout("fill"));

        mTestTypeLabel = new PBLabel("Test Type:");
        // In MigLayout, hidemode 3 makes an invisible component take no space, so hiding the
        // test-type row closes the gap.
        add(mTestTypeLabel, "w 100, split, hidemode 3");
        add(mTestTypes, "w 100, wrap, hidemode 3");
        // The test-type chooser appears only for apps without per-beam selection that allow more
        // than one test type; getAcquireRequest passes the same condition.
        mTestTypeLabel.setVisible(!isBeamSelectionEnabled() && mTestTypes.getItemCount() > 1);
        mTestTypes.setVisible(!isBeamSelectionEnabled() && mTestTypes.getItemCount() > 1);

        PBLabel selectModelLabel = new PBLabel("Model:");
        add(selectModelLabel, "split, hidemode 3");
        add(mAcquisitionTypeCombo, "hidemode 3, wrap");
        // The model chooser is shown only for empirical-based apps or mining.
        selectModelLabel.setVisible(isEmpiricalBasedMode(mAppType) || MainFrame.isMining());
        mAcquisitionTypeCombo.setVisible(isEmpiricalBasedMode(mAppType) || MainFrame.isMining());

        boolean isRohs = MainFrame.mAppType == ApplicationType.RohsAlloy || MainFrame.mAppType == ApplicationType.RohsPolymer;
        if (isRohs)
        {
            add(mRohsCalibrations, "split, hidemode 3");
            mRohsCalibrations.setVisible(true);
        }

        if (isPassFailMode())
        {
            boolean isFirstItem = !mTestTypes.isVisible() && !mAcquisitionTypeCombo.isVisible() && !mRohsCalibrations.isVisible();
            if (!isFirstItem)
            {
                add(new JSeparator(), "pushx, growx, wrap");
            }

            add(mPassFailCheckBox, "wrap");

            add(mPassFailHotKeyOne, "w 145, split");
            add(mPassFailHotKeyTwo, "w 145");
            add(mPassFailHotKeyThree, "w 145, wrap");

            add(mGradeLibLabel, "w 50, split");
            add(mGradeLibComboBoxOne, "w 140");
            add(mGradeLibComboBoxTwo, "w 140");
            add(mGradeLibComboBoxThree, "w 140, wrap");
            add(mPassFailBaseLabel, "w 50, split");
            add(mPassFailBaseComboBoxOne, "w 140");
            add(mPassFailBaseComboBoxTwo, "w 140");
            add(mPassFailBaseComboBoxThree, "w 140, wrap");
            add(mPassFailStandardsLabel, "w 50, split");
            add(mPassFailStandardsComboBoxOne, "w 140");
            add(mPassFailStandardsComboBoxTwo, "w 140");
            add(mPassFailStandardsComboBoxThree, "w 140, wrap");
            add(mPassThresholdLabel, "w 50, split");
            add(mPassThresholdTxtFieldOne, "w 140");
            add(mPassThresholdTxtFieldTwo, "w 140");
            add(mPassThresholdTxtFieldThree, "w 140, wrap");
        }

        add(settingLabel, "push, growx, wrap");
        add(mScrollPane, "grow, push, wrap");

        add(mAdvancePrioritySettingCheckbox, "wrap");
        // The element priority editor gets a fixed height of 115 and grows with the dialog.
        add(mXRFElementPriorityEditPanel, "H 115, push, grow, wrap");

        add(new JSeparator(SwingConstants.HORIZONTAL), "pushx, growx, wrap");

        add(mAddButton, "split");
        add(mDeleteButton, "");
        add(new JLabel(""), "pushx, growx");
        add(mSaveButton, "");

        mAdvancePrioritySettingCheckbox.setSelected(false);

        addPassFailListeners();
        // Builds an initial active model so the getters have something to return before the first
        // Save.
        saveSettingsModel();
    }

    private void doTestTypeSelected()
    {
        // An unrecognised name stores -1 as the test type.
        mEditableSettingsModel.setTestType(getTestTypeFromName((String)mTestTypes.getSelectedItem()));
    }

    /**
     * Attached after the constructor has loaded the saved lists and selections, so that loading
     * does not start the library-to-base-to-standard cascade.
     */
    private void addPassFailListeners()
    {
        if (isPassFailMode())
        {
            mGradeLibComboBoxOne.addActionListener(gradeLibActionListenerOne);
            mGradeLibComboBoxTwo.addActionListener(gradeLibActionListenerTwo);
            mGradeLibComboBoxThree.addActionListener(gradeLibActionListenerThree);

            mPassFailBaseComboBoxOne.addActionListener(baseActionListenerOne);
            mPassFailBaseComboBoxTwo.addActionListener(baseActionListenerTwo);
            mPassFailBaseComboBoxThree.addActionListener(baseActionListenerThree);

            mPassFailStandardsComboBoxOne.addActionListener(passFailActionListenerOne);
            mPassFailStandardsComboBoxTwo.addActionListener(passFailActionListenerTwo);
            mPassFailStandardsComboBoxThree.addActionListener(passFailActionListenerThree);
        }
    }

    /**
     * Rebuilds mIMBeamConfigs from the editable model's generic inverse-matrix config; with no
     * config the list stays empty and every beam panel gets a null IM list.
     */
    private void parseConfigFile()
    {
        mIMBeamConfigs.clear();
        mGenericIMConfig = InverseMatrixConfigUtils.getGenericIMConfig(mEditableSettingsModel.getModeConfig());
        if (mGenericIMConfig != null)
        {
            mIMBeamConfigs.add(mGenericIMConfig.inverse_matrix_file_beam1);
            mIMBeamConfigs.add(mGenericIMConfig.inverse_matrix_file_beam2);
            mIMBeamConfigs.add(mGenericIMConfig.inverse_matrix_file_beam3);
        }
    }

    private boolean isPassFailMode()
    {
        return false;
    }

    /**
     * Appends one beam with default values, a generated name that takes the existing panel names
     * into account, and the IM list at its index, e.g. with three panels the new index 3 is past
     * the three IM lists and gets null.
     */
    private void doAdd()
    {
        BeamSettings beamSettings = getDefaultBeamSettings();
        int beamIdx = mXRFRasterSettingPanels.size();

        Collection<String> beamNames = Collections2.transform(mXRFRasterSettingPanels, panel -> panel.getBeamName());
        String defaultBeamName = BeamSettingsUtils.generateBeamName(beamIdx, beamNames);
        beamSettings.setName(defaultBeamName);

        List<String> imConfigs = beamIdx < mIMBeamConfigs.size() ? mIMBeamConfigs.get(beamIdx) : null;
        boolean isDerivative = mEditableSettingsModel.isDerivative();
        XRFRasterSettingPanel xrfRasterSettingPanel = new XRFRasterSettingPanel(isDerivative, imConfigs, areSettingsEditable(beamSettings));
        xrfRasterSettingPanel.setCallback(this);
        xrfRasterSettingPanel.setBeamSettings(beamSettings);
        mXRFRasterSettingPanels.add(xrfRasterSettingPanel);
        refreshBeams();
        // Reuses the priority editor's current rows and resizes it to the new beam count.
        setElementBeamPriorities(false);
    }

    /**
     * Deletes the selected beam, but never the last remaining one; the index found by identity is
     * passed to the confirmation dialog.
     */
    private void doDelete()
    {
        if (mSelectedXRFRasterSettingPanel == null || mXRFRasterSettingPanels.size() <= 1) return;
        int beamIndex = -1;
        for (int i = 0; i < mXRFRasterSettingPanels.size(); i++)
        {
            if (mSelectedXRFRasterSettingPanel == mXRFRasterSettingPanels.get(i))
            {
                beamIndex = i;
                break;
            }
        }
        // The selected panel may no longer be in the list; nothing is deleted then.
        if (beamIndex == -1) return;

        if (BeamSettingsUtils.confirmationWarnDialogToDelete(mAppType, mEditableSettingsModel.getModelName(), beamIndex, mDialog))
        {
            mXRFRasterSettingPanels.remove(mSelectedXRFRasterSettingPanel);
            mSelectedXRFRasterSettingPanel = null;
            refreshBeams();
            setElementBeamPriorities(false);
        }
    }

    /**
     * Each hotkey column has its own listener trio, bound to that column's combos and its
     * hkOne/hkTwo/hkThree configuration keys.
     */
    ActionListener gradeLibActionListenerOne = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doGradeLibSelected(mGradeLibComboBoxOne, mPassFailBaseComboBoxOne, "hkOneLibrary", MainFrame.mConfigs.hotKeyBasesOne, "hkOneBase");
        }
    };

    ActionListener gradeLibActionListenerTwo = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doGradeLibSelected(mGradeLibComboBoxTwo, mPassFailBaseComboBoxTwo, "hkTwoLibrary", MainFrame.mConfigs.hotKeyBasesTwo, "hkTwoBase");
        }
    };

    ActionListener gradeLibActionListenerThree = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doGradeLibSelected(mGradeLibComboBoxThree, mPassFailBaseComboBoxThree, "hkThreeLibrary", MainFrame.mConfigs.hotKeyBasesThree, "hkThreeBase");
        }
    };

    ActionListener baseActionListenerOne = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doBaseSelected(mGradeLibComboBoxOne, mPassFailBaseComboBoxOne, mPassFailStandardsComboBoxOne, "hkOneBase", MainFrame.mConfigs.hotKeyStandardsOne, "hkOneStandard");
        }
    };

    ActionListener baseActionListenerTwo = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doBaseSelected(mGradeLibComboBoxTwo, mPassFailBaseComboBoxTwo, mPassFailStandardsComboBoxTwo, "hkTwoBase", MainFrame.mConfigs.hotKeyStandardsTwo, "hkTwoStandard");
        }
    };

    ActionListener baseActionListenerThree = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doBaseSelected(mGradeLibComboBoxThree, mPassFailBaseComboBoxThree, mPassFailStandardsComboBoxThree, "hkThreeBase", MainFrame.mConfigs.hotKeyStandardsThree, "hkThreeStandard");
        }
    };

    ActionListener passFailActionListenerOne = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doStandardSelected(mPassFailStandardsComboBoxOne, MainFrame.mConfigs.hotKeySelections.get("hkOneStandard"));
        }
    };

    ActionListener passFailActionListenerTwo = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doStandardSelected(mPassFailStandardsComboBoxTwo, MainFrame.mConfigs.hotKeySelections.get("hkTwoStandard"));
        }
    };

    ActionListener passFailActionListenerThree = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            doStandardSelected(mPassFailStandardsComboBoxThree, MainFrame.mConfigs.hotKeySelections.get("hkThreeStandard"));
        }
    };

    /**
     * Refills the base combo from the saved list, and restores the saved base, only when the
     * chosen library matches the saved library ignoring case.
     */
    private void doGradeLibSelected(JComboBox<String> gradeLibComboBox, JComboBox<String> baseComboBox, String libraryKey, ArrayList<String> savedBasesList, String baseKey)
    {
        String librarySelection = gradeLibComboBox.getSelectedItem().toString();

        if (librarySelection.toLowerCase().equals(MainFrame.mConfigs.hotKeySelections.get(libraryKey).toLowerCase()))
        {
            baseComboBox.removeAllItems();
            for (String string : savedBasesList)
            {
                baseComboBox.addItem(string);
            }

            baseComboBox.setSelectedItem(MainFrame.mConfigs.hotKeySelections.get(baseKey));
        }
    }

    /**
     * When the chosen base matches the saved base key, refills the standards combo from the saved
     * list and restores the saved standard.
     */
    private void doBaseSelected(JComboBox<String> gradeComboBox, JComboBox<String> baseComboBox, JComboBox<String> stdComboBox, String baseKey, ArrayList<String> savedStandardList, String standardKey)
    {
        String baseSelection = "";
        if (baseComboBox.getSelectedItem() != null)
        {
            baseSelection = baseComboBox.getSelectedItem().toString();
        }

        if (!baseSelection.toLowerCase().equals(MainFrame.mConfigs.hotKeySelections.get(baseKey)))
        {
            String gradeSelection = gradeComboBox.getSelectedItem().toString();
        }
        else
        {
            stdComboBox.removeAllItems();
            for (String string : savedStandardList)
            {
                stdComboBox.addItem(string);
            }

            stdComboBox.setSelectedItem(MainFrame.mConfigs.hotKeySelections.get(standardKey));
        }
    }

    private void doStandardSelected(JComboBox<String> stdComboBox, String selectedStandard)
    {
        selectedStandard = (String) stdComboBox.getSelectedItem();
    }

    /**
     * removeAllElements on the combo model fires this listener with no items, hence the early
     * return.
     */
    private void doAcquisitionTypeSelected()
    {
        if (mAcquisitionTypeCombo.getItemCount() == 0) return;

        String modelName = mAcquisitionTypeCombo.getSelectedItem().toString();
        // A name is treated as derivative only if it came in the derivative list of
        // setDataForAnalysis; everything else is looked up as a ModeConfiguration for the app
        // type.
        boolean isDerivative = mDerivativeModels != null && mDerivativeModels.contains(modelName);
        if (isDerivative)
        {
            mEditableSettingsModel.setDerivCalModel(SqliteDbObjLoader.getInstance().readDerivativeCalModel(modelName));
        }
        else
        {
            mEditableSettingsModel.setModeConfig(SqliteDbObjLoader.getInstance().getModeConfiguration(mAppType, modelName));
        }

        // The IM lists must be parsed before the panels are rebuilt, because
        // updateBeamSettingsPanel hands mIMBeamConfigs to doAutoGenBeams.
        parseConfigFile();
        updateBeamSettingsPanel();
    }

    /**
     * Rebuilds the beam panels from the editable model, using fallbacks when the model has no
     * beams.
     */
    private void updateBeamSettingsPanel()
    {
        List<BeamSettings> beamSettings = mEditableSettingsModel.getBeamSettings(true);
        // A null list means no beam settings at all; the panels are left untouched and the user is
        // told.
        if (beamSettings == null)
        {
            MainFrame.showMessageDialog("No beam settings found for selected apptype");
            return;
        }
        if (beamSettings.isEmpty())
        {
            // An empty list falls back to the app type's defaults, and if those are empty too, one
            // generic default beam is added to that list.
            beamSettings = ModeConfigManager.getInstance().getDefaultBeamSettingsForAppType(mAppType);
            if (beamSettings.isEmpty())
            {
                MainFrame.showMessageDialog(String.format("App specific default beam settings not available for %s, adding generic default", mAppType.name()));
                beamSettings.add(getDefaultBeamSettings());
            }
        }
        doAutoGenBeams(beamSettings, mIMBeamConfigs);
        // For empirical analysis the saved beam values are then applied on top, along with the
        // model's element priorities.
        if (BaseFrame.isEmpirical())
        {
            setForEmpiricalAnalysis(beamSettings);
        }
    }

    /**
     * Verifies that beam selection is valid.  Ensures at least one beam is select in empirical analysis, and required default
     * beams are selected in mining.
     *
     * @param beamSettings The full list of beam settings.
     * @return The number of enabled beams in beamSettings.
     */
    private int validateBeamSelection(List<BeamSettings> beamSettings)
    {
        int numEnabledBeams = 0;

        if (isBeamSelectionEnabled())
        {
            // Find enabled beam(s)
            int idx = -1;
            for (int i = 0; i < beamSettings.size(); i++)
            {
                BeamSettings settings = beamSettings.get(i);

                if (settings.getIsEnabled())
                {
                    numEnabledBeams++;
                    idx = i;
                }
            }

            // Mining apps other than Geochem always need beam 0; e.g. with only beam 2 enabled the
            // count is 1, then beam 0 is switched on and the count becomes 2.
            if (MainFrame.isMining() && mAppType != ApplicationType.Geochem)
            {
                BeamSettings settings = beamSettings.get(0);
                if (!settings.getIsEnabled())
                {
                    settings.setEnabled(true);
                    numEnabledBeams++;
                }
            }

            // Default for when no beams are enabled
            if (numEnabledBeams == 0)
            {
                // Requires a non-empty list, since get(0) on an empty list throws.
                BeamSettings settings = beamSettings.get(0);
                settings.setEnabled(true);
                numEnabledBeams++;
            }
        }
        else
        {
            // All beams are selected since selection isn't enabled
            numEnabledBeams = beamSettings.size();
            // Without selection, every beam is enabled in the settings objects themselves, so the
            // caller's list is changed.
            for (int i = 0; i < beamSettings.size(); i++)
            {
                BeamSettings settings = beamSettings.get(i);
                settings.setEnabled(true);
            }
        }

        return numEnabledBeams;
    }

    /**
     * Replaces all beam panels with one panel per setting and decides which selection checkboxes
     * the user may toggle.
     */
    private void doAutoGenBeams(List<BeamSettings> beamSettings, List<List<String>> imConfigs)
    {
        mXRFRasterSettingPanels.clear();
        // Always disable default empirical settings
        mAdvancePrioritySettingCheckbox.setSelected(false);
        // Linked pairs must be loaded before the loop, which reads mLinkedBeamSettings.
        setupLinkedBeamSettings(beamSettings);
        // May enable beams in the caller's settings, so the panels below are built from the
        // corrected values.
        int numEnabledBeams = validateBeamSelection(beamSettings);
        int numBeams = beamSettings.size();

        Set<String> linkedItemsToDisable = new HashSet<>();
        for (int i = 0; i < numBeams; i++)
        {
            // Beams past the available IM lists, or all beams when imConfigs is null, get no IM
            // list.
            List<String> imConfig = (imConfigs != null) && (i < imConfigs.size()) ? imConfigs.get(i) : null;
            BeamSettings settings = beamSettings.get(i);

            XRFRasterSettingPanel panel = new XRFRasterSettingPanel(imConfig, areSettingsEditable(settings));
            panel.setCallback(this);
            panel.setBeamSettings(settings);
            // Unnamed beams are named by one-based position, e.g. the third becomes "Beam 3".
            if (panel.getBeamName() == null || panel.getBeamName().isEmpty())
            {
                panel.setBeamName("Beam " + (i + 1));
            }
            // Beams can be selected only outside calibration, for apps with beam selection, and
            // when there is more than one beam.
            panel.setSelectable(!mIsCalibrationMode && isBeamSelectionEnabled() && numBeams > 1);

            // Only enable checkbox if there is more than 1 beam AND current is not the only enabled beam
            boolean enableCheckbox = isBeamSelectionEnabled() && numBeams > 1 && (!beamSettings.get(i).getIsEnabled() || numEnabledBeams != 1);
            if (MainFrame.isMining())
            {
                // When a linked beam is disabled, its partner's name is recorded so that the
                // partner, if it comes later in the list, gets a locked checkbox.
                if (mLinkedBeamSettings != null && mLinkedBeamSettings.containsKey(panel.getBeamName()) && !beamSettings.get(i).getIsEnabled())
                {
                    String beamNameToDisable = mLinkedBeamSettings.get(panel.getBeamName());
                    linkedItemsToDisable.add(beamNameToDisable);
                }
                else if ((mAppType != ApplicationType.Geochem && i == 0) || linkedItemsToDisable.contains(panel.getBeamName()))
                {
                    // Mining (except geochem) requires the first beam; beams linked to a disabled beam are locked
                    if (mAppType == ApplicationType.Geochem) panel.setChecked(false);
                    enableCheckbox = false;
                }
            }

            panel.enableSelectedCheckbox(enableCheckbox);
            mXRFRasterSettingPanels.add(panel);
        }

        refreshBeams();
    }

    private void setDisplayMode()
    {
        for (XRFRasterSettingPanel xrfRasterSettingPanel : mXRFRasterSettingPanels)
        {
            xrfRasterSettingPanel.setMode();
        }
    }

    /**
     * Replaces the active model with one built from the editable model; every getter below reads
     * the result.
     */
    private void saveSettingsModel()
    {
        mActiveSettingsModel = new AcquisitionSettingsViewModel(mEditableSettingsModel);
    }

    /**
     * Saves in order: pass/fail choices, beam panels, IM config, then the model or derivative
     * model and the mode configuration, and finally closes the dialog if every panel saved.
     */
    private final ActionListener mOnSaveClicked = new AbstractAction()
    {
        @Override
        public void actionPerformed(ActionEvent actionEvent)
        {
            boolean allSaved = true;

            if (isPassFailMode())
            {
                if (mGradeLibComboBoxOne.getSelectedItem() != null || mGradeLibComboBoxTwo.getSelectedItem() != null || mGradeLibComboBoxThree.getSelectedItem() != null)
                {
                    saveComboBoxList(mGradeLibComboBoxOne, MainFrame.mConfigs.hotKeyLibraries);
                    // The selection is read from each combo, so this line needs all three combos
                    // to have a selection, not just one.
                    MainFrame.mConfigs.hotKeySelections.put("hkOneLibrary", mGradeLibComboBoxOne.getSelectedItem().toString());
                    MainFrame.mConfigs.hotKeySelections.put("hkTwoLibrary", mGradeLibComboBoxTwo.getSelectedItem().toString());
                    MainFrame.mConfigs.hotKeySelections.put("hkThreeLibrary", mGradeLibComboBoxThree.getSelectedItem().toString());
                }
                if (mPassFailBaseComboBoxOne.getSelectedItem() != null || mPassFailBaseComboBoxTwo.getSelectedItem() != null || mPassFailBaseComboBoxThree.getSelectedItem() != null)
                {
                    saveComboBoxList(mPassFailBaseComboBoxOne, MainFrame.mConfigs.hotKeyBasesOne);
                    saveComboBoxList(mPassFailBaseComboBoxTwo, MainFrame.mConfigs.hotKeyBasesTwo);
                    saveComboBoxList(mPassFailBaseComboBoxThree, MainFrame.mConfigs.hotKeyBasesThree);

                    MainFrame.mConfigs.hotKeySelections.put("hkOneBase", mPassFailBaseComboBoxOne.getSelectedItem().toString());
                    MainFrame.mConfigs.hotKeySelections.put("hkTwoBase", mPassFailBaseComboBoxTwo.getSelectedItem().toString());
                    MainFrame.mConfigs.hotKeySelections.put("hkThreeBase", mPassFailBaseComboBoxThree.getSelectedItem().toString());
                }
                if (mPassFailStandardsComboBoxOne.getSelectedItem() != null || mPassFailStandardsComboBoxTwo.getSelectedItem() != null || mPassFailStandardsComboBoxThree.getSelectedItem() != null)
                {
                    saveComboBoxList(mPassFailStandardsComboBoxOne, MainFrame.mConfigs.hotKeyStandardsOne);
                    saveComboBoxList(mPassFailStandardsComboBoxTwo, MainFrame.mConfigs.hotKeyStandardsTwo);
                    saveComboBoxList(mPassFailStandardsComboBoxThree, MainFrame.mConfigs.hotKeyStandardsThree);

                    MainFrame.mConfigs.hotKeySelections.put("hkOneStandard", mPassFailStandardsComboBoxOne.getSelectedItem().toString());
                    MainFrame.mConfigs.hotKeySelections.put("hkTwoStandard", mPassFailStandardsComboBoxTwo.getSelectedItem().toString());
                    MainFrame.mConfigs.hotKeySelections.put("hkThreeStandard", mPassFailStandardsComboBoxThree.getSelectedItem().toString());
                }
                if (!mPassThresholdTxtFieldOne.getText().isEmpty() || !mPassThresholdTxtFieldTwo.getText().isEmpty() || !mPassThresholdTxtFieldThree.getText().isEmpty())
                {
                    MainFrame.mConfigs.hotKeySelections.put("hkOneThreshold", mPassThresholdTxtFieldOne.getText());
                    MainFrame.mConfigs.hotKeySelections.put("hkTwoThreshold", mPassThresholdTxtFieldTwo.getText());
                    MainFrame.mConfigs.hotKeySelections.put("hkThreeThreshold", mPassThresholdTxtFieldThree.getText());
                }
                // Set flag to know that config is saved
                MainFrame.mConfigs.isPassFailConfigSaved = true;
                mCallback.setPFHotkeyConfiguration();
            }

            int i = 0;
            boolean isBeamSettingsEditable = false;
            List<BeamSettings> newBeamSettings = new ArrayList<>();
            for (XRFRasterSettingPanel xrfRasterSettingPanel : mXRFRasterSettingPanels)
            {
                // The && short-circuits, so once a panel fails to save, doSave is not called on
                // the panels after it, although their settings are still collected.
                allSaved = allSaved && xrfRasterSettingPanel.doSave();
                newBeamSettings.add(xrfRasterSettingPanel.getBeamSettings());

                isBeamSettingsEditable = isBeamSettingsEditable || xrfRasterSettingPanel.isEditable();
                // Positions 0 to 2 map to IM beams 1 to 3; editable panels beyond the third have
                // no slot and are not written back.
                if (xrfRasterSettingPanel.isEditable() && mGenericIMConfig != null)
                {
                    switch (i)
                    {
                        case 0:
                            mGenericIMConfig.inverse_matrix_file_beam1 = xrfRasterSettingPanel.getIMConfigs();
                            break;
                        case 1:
                            mGenericIMConfig.inverse_matrix_file_beam2 = xrfRasterSettingPanel.getIMConfigs();
                            break;
                        case 2:
                            mGenericIMConfig.inverse_matrix_file_beam3 = xrfRasterSettingPanel.getIMConfigs();
                            break;
                    }
                }

                i++;
            }
            // The IM config is written only when at least one panel was editable, which means only
            // in calibration mode.
            if (isBeamSettingsEditable)
            {
                InverseMatrixConfigUtils.saveIMConfig(mEditableSettingsModel.getModeConfig(), mGenericIMConfig);
            }

            // Save off current settings
            SqliteDbObjLoader sqliteDbObjLoader = SqliteDbObjLoader.getInstance();

            NGXModel model = null;
            ModeConfiguration modeCfg = null;
            if (mEditableSettingsModel.isDerivative())
            {
                // For derivative models the beam settings go to the derivative calibration model,
                // and it is written only when setDerivCalBeamSettings reports success.
                model = (NGXModel) mEditableSettingsModel.getDerivCalModel().getModel();
                DerivativeCalModel dcm = mEditableSettingsModel.getDerivCalModel();
                if (BeamSettingsUtils.setDerivCalBeamSettings(dcm, newBeamSettings))
                {
                    sqliteDbObjLoader.writeDerivativeCalModel(dcm);
                }
            }
            else
            {
                modeCfg = mEditableSettingsModel.getModeConfig();
                if (modeCfg != null)
                {
                    model = modeCfg.getModelByName(mEditableSettingsModel.getModelName());
                }
            }

            if (model != null)
            {
                List<ElementBeamPriority> beamPriorities = mXRFElementPriorityEditPanel.getData();
                List<ElementBeamPriority> priorities = new ArrayList<>();
                for (ElementBeamPriority elementBeamPriority : beamPriorities)
                {
                    // Rows with priority -1 are the placeholders setElementBeamPriorities adds for
                    // curves without an explicit priority; they are not stored in the model.
                    if (elementBeamPriority.getPriority() != -1)
                    {
                        priorities.add(elementBeamPriority);
                    }
                }
                model.setElementBeamPriorities(priorities);
                // Write out the new analysis model settings
                sqliteDbObjLoader.writeModel(model);
            }

            if (modeCfg != null)
            {
                // Only for non-derivative models; the collected beam list replaces the
                // configuration's beams before it is written.
                modeCfg.setBeamSettings(newBeamSettings);
                sqliteDbObjLoader.writeModeConfiguration(modeCfg);
            }

            // Reload the defaults for the app mode
            if (!mAppType.isModelBasedType())
            {
                // After writing, the app type's first configuration is loaded again, so the
                // editable model reflects the stored data.
                List<ModeConfiguration> modeConfigs = sqliteDbObjLoader.getModeConfigurationForType(mAppType);
                if (modeConfigs != null && !modeConfigs.isEmpty())
                {
                    mEditableSettingsModel.setModeConfig(modeConfigs.get(0));
                    parseConfigFile();
                }
            }

            // Reset the ROHS calibration selection if it no longer matches the app type
            if (!mDoesRohsSelectedModelCorrespondToAppType)
            {
                refreshRohsCalibrationType();
            }

            // If any panel failed to save, the dialog stays open and the active model keeps its
            // earlier state.
            if (allSaved)
            {
                doClose();
                saveSettingsModel();
            }
        }
    };

    /**
     * Replaces the list's contents with the combo's items in display order; an empty combo empties
     * the list.
     */
    private void saveComboBoxList(JComboBox<String> comboBox, ArrayList<String> list)
    {
        list.clear();
        for (int i = 0; i < comboBox.getItemCount(); i++)
        {
            list.add(comboBox.getItemAt(i));
        }
    }

    /**
     * Does nothing until a pass/fail configuration has been saved; afterwards it restores both the
     * item list and the saved selection for the given key.
     */
    private void loadSavedComboBoxList(JComboBox<String> comboBox, ArrayList<String> savedList, String selectedItemKey)
    {
        if (MainFrame.mConfigs.isPassFailConfigSaved)
        {
            comboBox.removeAllItems();
            for (String string : savedList)
            {
                comboBox.addItem(string);
            }

            comboBox.setSelectedItem(MainFrame.mConfigs.hotKeySelections.get(selectedItemKey));
        }
    }

    /**
     * Uses the saved threshold once a configuration exists; otherwise the static default as text.
     */
    private void loadSavedPassFailThreshold(JTextField thresholdTxtField, String thresholdKey)
    {
        if (MainFrame.mConfigs.isPassFailConfigSaved)
        {
            thresholdTxtField.setText(MainFrame.mConfigs.hotKeySelections.get(thresholdKey));
        }
        else
        {
            thresholdTxtField.setText(Float.toString(mThresholdPassValue));
        }
    }

    private final ActionListener mOnPassFailChecked = new AbstractAction()
    {
        @Override
        public void actionPerformed(ActionEvent actionEvent)
        {
            // Stored in the static flag, so later instances open with the same pass/fail state;
            // every pass/fail input follows the checkbox.
            mIsPassFailOn = mPassFailCheckBox.isSelected();
            mGradeLibComboBoxOne.setEnabled(mPassFailCheckBox.isSelected());
            mGradeLibComboBoxTwo.setEnabled(mPassFailCheckBox.isSelected());
            mGradeLibComboBoxThree.setEnabled(mPassFailCheckBox.isSelected());

            mPassFailBaseComboBoxOne.setEnabled(mPassFailCheckBox.isSelected());
            mPassFailBaseComboBoxTwo.setEnabled(mPassFailCheckBox.isSelected());
            mPassFailBaseComboBoxThree.setEnabled(mPassFailCheckBox.isSelected());

            mPassFailStandardsComboBoxOne.setEnabled(mPassFailCheckBox.isSelected());
            mPassFailStandardsComboBoxTwo.setEnabled(mPassFailCheckBox.isSelected());
            mPassFailStandardsComboBoxThree.setEnabled(mPassFailCheckBox.isSelected());

            mPassThresholdTxtFieldOne.setEnabled(mPassFailCheckBox.isSelected());
            mPassThresholdTxtFieldTwo.setEnabled(mPassFailCheckBox.isSelected());
            mPassThresholdTxtFieldThree.setEnabled(mPassFailCheckBox.isSelected());
        }
    };

    /**
     * Rebuilds the beam area from mXRFRasterSettingPanels, numbering each panel 1 to n in its
     * titled border.
     */
    private void refreshBeams()
    {
        mSelectedXRFRasterSettingPanel = null;
        mContentPanel.removeAll();
        mElementPriorities.clear();

        int index = 1;
        for (XRFRasterSettingPanel xrfRasterSettingPanel : mXRFRasterSettingPanels)
        {
            TitledBorder titledBorder = BorderFactory.createTitledBorder(String.valueOf(index));
            titledBorder.setTitleColor(Color.BLACK);
            titledBorder.setTitleFont(getFont().deriveFont(Font.BOLD, 14.0f));
            xrfRasterSettingPanel.setBorder(titledBorder);

            // The size group "panels" gives every beam panel the same size, capped at its
            // preferred width.
            mContentPanel.add(xrfRasterSettingPanel, "sg panels, push, grow, wmax pref");
            index++;
        }

        // Add/Del are usable only in calibration outside alloy-based modes, and Del also needs at
        // least two beams, matching the guard in doDelete.
        boolean enableAddDeleteButton = mIsCalibrationMode && !MainFrame.isAlloyBasedMode();

        mAddButton.setEnabled(enableAddDeleteButton);
        mDeleteButton.setEnabled(enableAddDeleteButton && mXRFRasterSettingPanels.size() > 1);

        setDisplayMode();

        if (StringUtils.isEmptyString(mSoilAppCfg))
        {
            mAdvancePrioritySettingCheckbox.setSelected(true);
        }
        repaint();
        revalidate();

        // Repacks and recentres the dialog so its size follows the number of beams.
        if (mDialog != null)
        {
            mDialog.repaint();
            mDialog.pack();
            mDialog.setLocationRelativeTo(MainFrame.mLayeredPane);
        }
    }

    private void doClose()
    {
        if (mDialog != null)
        {
            mDialog.setVisible(false);
        }
    }

    /**
     * True when every panel reports its settings saved, including when there are no panels.
     */
    public boolean isSettingSaved()
    {
        boolean allSaved = true;
        for (XRFRasterSettingPanel xrfRasterSettingPanel : mXRFRasterSettingPanels)
        {
            allSaved = allSaved && xrfRasterSettingPanel.isSettingSaved();
        }
        return allSaved;
    }

    /**
     * Loads the analysis choices: hides calibration-only controls, resets the editable model, and
     * fills the model chooser, which loads the chosen model and its beams.
     */
    public void setDataForAnalysis(List<String> models, List<String> derivModels, String selectedModelName)
    {
        if (!mIsCalibrationMode)
        {
            mXRFElementPriorityEditPanel.setVisible(false);
            mAdvancePrioritySettingCheckbox.setVisible(false);
            mAddButton.setEnabled(false);
            mDeleteButton.setEnabled(false);
        }

        mEditableSettingsModel.reset();
        // Restoring the active test type fires doTestTypeSelected, which writes it into the
        // freshly reset editable model.
        for (int i = 0; i < TEST_TYPES.length; i++)
        {
            if (TEST_TYPES[i] == mActiveSettingsModel.getTestType())
            {
                mTestTypes.setSelectedItem(TEST_TYPE_NAMES[i]);
            }
        }
        mDerivativeModels = derivModels;
        mComboboxModel.removeAllElements();
        boolean haveModels = models != null && !models.isEmpty();
        if (haveModels)
        {
            // Sorts the caller's list in place, ignoring case; derivative names are sorted
            // separately and appended after, e.g. ["b","A"] and ["c"] give A, b, c.
            Collections.sort(models, Comparator.comparing(String::toLowerCase));
            mComboboxModel.addAll(models);

            // On a non-editable combo a name not in the list is ignored; a real change fires
            // doAcquisitionTypeSelected, which loads the model and rebuilds the beams.
            mAcquisitionTypeCombo.setSelectedItem(selectedModelName);
        }
        boolean haveDerivModels = derivModels != null && !derivModels.isEmpty();
        if (haveDerivModels)
        {
            Collections.sort(derivModels, Comparator.comparing(String::toLowerCase));
            for (String model : derivModels)
            {
                mComboboxModel.addElement(model);
                if (model.equals(selectedModelName))
                {
                    mAcquisitionTypeCombo.setSelectedItem(selectedModelName);
                }
            }
        }
        if (!haveModels && !haveDerivModels)
        {
            // With no models at all, beams come from the reset editable model or the default
            // fallbacks.
            updateBeamSettingsPanel();
        }

        parseConfigFile();
    }

    /**
     * Unchecks every beam, then applies the given settings to the panels by position and loads
     * element priorities from the model.
     */
    public void setForEmpiricalAnalysis(List<BeamSettings> customSettings)
    {
        try
        {
            for (XRFRasterSettingPanel xrfRasterSettingPanel : mXRFRasterSettingPanels)
            {
                xrfRasterSettingPanel.setChecked(false);
            }
            mAdvancePrioritySettingCheckbox.setSelected(false);
            mXRFElementPriorityEditPanel.setVisible(false);

            for (int i = 0; i < customSettings.size(); i++)
            {
                BeamSettings condition = customSettings.get(i);
                // More settings than panels makes get(i) throw; the catch then only rebuilds the
                // layout with the settings applied so far.
                XRFRasterSettingPanel xrfRasterSettingPanel = mXRFRasterSettingPanels.get(i);
                xrfRasterSettingPanel.setBeamSettings(condition);
            }

            setElementBeamPriorities(true);
        }
        catch (Exception e)
        {
            refreshBeams();
        }
    }

    /**
     * Fills the priority editor either from the current model or from the editor's own rows, then
     * sizes it to the number of beam panels.
     */
    private void setElementBeamPriorities(boolean loadFromModel)
    {
        mAdvancePrioritySettingCheckbox.setSelected(true);
        mElementPriorities.clear();
        if (loadFromModel)
        {
            ModeConfiguration modeCfg = mEditableSettingsModel.getModeConfig();
            NGXModel model = modeCfg != null ? modeCfg.getModelByName(mEditableSettingsModel.getModelName()) : null;
            if (model != null)
            {
                // Each curve element without an explicit priority gets a placeholder with the
                // curve's beam index and priority -1; e.g. priorities for 26 and curves for 26 and
                // 29 add 29, sorted as 26, 29.
                mElementPriorities.addAll(model.getElementBeamPriorities());
                for (EmpiricalCurve curve : model.getEmpiricalCurves())
                {
                    boolean isElementInList = false;
                    for (ElementBeamPriority element : mElementPriorities)
                    {
                        if (element.getAtomicElement() == curve.getAtomicElement())
                        {
                            isElementInList = true;
                            break;
                        }
                    }
                    if (!isElementInList)
                    {
                        ElementBeamPriority elementPriority = new ElementBeamPriority();
                        elementPriority.setAtomicElement(curve.getAtomicElement());
                        elementPriority.setBeamIndex(curve.getBeamIndex());
                        elementPriority.setPriority(-1);
                        mElementPriorities.add(elementPriority);
                    }
                }
                mElementPriorities.sort(Comparator.comparingInt(ElementBeamPriority::getAtomicElement));
            }
        }
        else
        {
            mElementPriorities.addAll(mXRFElementPriorityEditPanel.getData());
        }
        // The editor is told the current beam count, so rows can refer only to existing beams.
        mXRFElementPriorityEditPanel.setData(mXRFRasterSettingPanels.size(), mElementPriorities, mIsCalibrationMode);
        mXRFElementPriorityEditPanel.setVisible(true);
    }

    /**
     * Switches the panel into calibration mode for one model; the analysis choosers are hidden and
     * the beam panels are built from the given model.
     */
    public void setDataCalibration(ModeConfiguration model, DerivativeCalModel derivativeCalModel)
    {
        mIsCalibrationMode = true;

        if (MainFrame.isInRohsMode())
        {
            mRohsCalibrations.setVisible(false);
        }
        mAcquisitionTypeCombo.setVisible(false);
        mTestTypes.setVisible(false);
        mTestTypeLabel.setVisible(false);
        mXRFElementPriorityEditPanel.setVisible(false);

        mAdvancePrioritySettingCheckbox.setVisible(false);

        // A derivative model is used only in mining and when one is given; otherwise the
        // ModeConfiguration and its IM lists are loaded.
        boolean isDerivative = MainFrame.isMining() && derivativeCalModel != null;
        if (isDerivative)
        {
            mEditableSettingsModel.setDerivCalModel(derivativeCalModel);
        }
        else
        {
            mEditableSettingsModel.setModeConfig(model);
            parseConfigFile();
        }

        // Beams cannot be added to or removed from derivative models.
        mAddButton.setVisible(!isDerivative);
        mDeleteButton.setVisible(!isDerivative);
        createSettingPanelForCalibration();
        refreshBeams();
    }

    private void createSettingPanelForCalibration()
    {
        // Calibration panels always show beam time and cannot be selected; beams matched by name
        // as shared alloy beams stay read-only through areSettingsEditable.
        mXRFRasterSettingPanels.clear();

        List<BeamSettings> acquisitionParams = mEditableSettingsModel.getBeamSettings(false);
        boolean isDerivative = mEditableSettingsModel.isDerivative();
        if (acquisitionParams != null && acquisitionParams.size() > 0)
        {
            for (int i = 0; i < acquisitionParams.size(); i++)
            {
                List<String> imConfigs = i < mIMBeamConfigs.size() ? mIMBeamConfigs.get(i) : null;
                BeamSettings beamSettings = acquisitionParams.get(i);
                XRFRasterSettingPanel xrfRasterSettingPanel = new XRFRasterSettingPanel(isDerivative, imConfigs, areSettingsEditable(beamSettings));
                xrfRasterSettingPanel.setCallback(this);
                xrfRasterSettingPanel.setBeamSettings(beamSettings);
                xrfRasterSettingPanel.enableBeamTime(true);
                xrfRasterSettingPanel.setSelectable(false);
                // For Aluminum the beam named "AlloyHighVoltage" is locked against editing.
                if (MainFrame.mAppType == ApplicationType.Aluminum && acquisitionParams.get(i).getName().equals("AlloyHighVoltage"))
                {
                    xrfRasterSettingPanel.disableBeamEditing();
                }
                mXRFRasterSettingPanels.add(xrfRasterSettingPanel);
            }
        }

        if (BaseFrame.isEmpirical())
        {
            setElementBeamPriorities(true);
        }
    }

    /**
     * Returns the current panel values in beam order; a blank name is first set on the panel to
     * its one-based position, e.g. "Beam 2".
     */
    public BeamSettings[] getParams()
    {
        BeamSettings[] beamValues = new BeamSettings[mXRFRasterSettingPanels.size()];
        int index = 0;
        for (XRFRasterSettingPanel xrfRasterSettingPanel : mXRFRasterSettingPanels)
        {
            if (xrfRasterSettingPanel.getBeamName() == null || xrfRasterSettingPanel.getBeamName().isEmpty())
            {
                xrfRasterSettingPanel.setBeamName("Beam " + (index + 1));
            }
            beamValues[index] = xrfRasterSettingPanel.getBeamSettings();
            index++;
        }

        return beamValues;
    }

    public XRFAcquireRequest getAcquireRequest(boolean isRohsAuto) throws IOException
    {
        // Built from the active model, so edits not yet saved are not included; the flag is true
        // exactly when the test-type chooser is shown.
        return mActiveSettingsModel.getAcquireRequest(isRohsAuto, !isBeamSelectionEnabled() && mTestTypes.getItemCount() > 1);
    }

    public boolean isDerivativeMode()
    {
        return mActiveSettingsModel.isDerivative();
    }

    public ModeConfiguration getModeConfig()
    {
        return mActiveSettingsModel.getModeConfig();
    }

    public DerivativeCalModel getSelectedDerivModel()
    {
        return mActiveSettingsModel.getDerivCalModel();
    }

    public String getSelectedModelName()
    {
        return mActiveSettingsModel.getModelName();
    }

    /**
     * Sets the model and makes it active at once, without going through Save.
     */
    public void setModel(ModeConfiguration modeCfg)
    {
        mEditableSettingsModel.setModeConfig(modeCfg);
        saveSettingsModel();
        parseConfigFile();
    }

    /**
     * Must be called before the dialog is used, because refreshBeams repacks it and doClose hides
     * it; only panels existing at this call get the layout listener.
     */
    public void setDialog(JDialog dialog)
    {
        mDialog = dialog;
        if (MainFrame.isInRohsMode())
        {
            refreshRohsCalibrationType();
        }
        for (XRFRasterSettingPanel xrfRasterSettingPanel : mXRFRasterSettingPanels)
        {
            xrfRasterSettingPanel.addLayoutChangedListener(mDialog);
        }
        if (mDialog != null)
        {
            mDialog.setTitle("Acquisition Settings");
        }
    }

    @Override
    public void onRasterSettingPanelSelected(XRFRasterSettingPanel selectedXRFRasterSettingPanel)
    {
        // The Del button is visible and enabled only in calibration with more than one beam, so
        // selection works only then.
        if (!mDeleteButton.isVisible() || !mDeleteButton.isEnabled()) return;

        mSelectedXRFRasterSettingPanel = selectedXRFRasterSettingPanel;
        for (XRFRasterSettingPanel xrfRasterSettingPanel : mXRFRasterSettingPanels)
        {
            // The cast relies on refreshBeams having given this panel a TitledBorder.
            TitledBorder titledBorder = (TitledBorder)xrfRasterSettingPanel.getBorder();
            if (selectedXRFRasterSettingPanel == xrfRasterSettingPanel)
            {
                // The selected panel gets a blue title and line border, and all others go back to
                // a black title with no line.
                titledBorder.setTitleColor(Color.BLUE);
                titledBorder.setBorder(mBlueBorder);
            }
            else
            {
                titledBorder.setTitleColor(Color.BLACK);
                titledBorder.setBorder(null);
            }
        }

        repaint();
        revalidate();
    }

    /**
     * Recomputes which checkboxes stay usable after a beam is unchecked: beam 0 is locked in
     * mining other than Geochem, partners of unchecked linked beams are locked, and a single
     * remaining beam is locked.
     */
    @Override
    public void onRasterSettingPanelUnchecked(XRFRasterSettingPanel selectedPanel)
    {
        if (!isBeamSelectionEnabled()) return;
        int numberOfEnabledBeams = 0;
        int lastIndexOfEnabledBeam = 0;

        Set<String> linkedItemsToDisable = new HashSet<>();
        for (int i = 0; i < mXRFRasterSettingPanels.size(); i++)
        {
            XRFRasterSettingPanel xrfRasterSettingPanel = mXRFRasterSettingPanels.get(i);

            boolean disableCheckbox = (MainFrame.isMining() && mAppType != ApplicationType.Geochem && i == 0) || linkedItemsToDisable.contains(xrfRasterSettingPanel.getBeamName());
            xrfRasterSettingPanel.enableSelectedCheckbox(!disableCheckbox);
            if (mAppType == ApplicationType.Geochem && disableCheckbox)
            {
                xrfRasterSettingPanel.setChecked(false);
            }
            if (xrfRasterSettingPanel.isSelected())
            {
                numberOfEnabledBeams++;
                lastIndexOfEnabledBeam = i;
            }
            else if (mLinkedBeamSettings != null && mLinkedBeamSettings.containsKey(xrfRasterSettingPanel.getBeamName()))
            {
                // Only panels after this one see the recorded partner name, because the set grows
                // as the loop advances.
                linkedItemsToDisable.add(mLinkedBeamSettings.get(xrfRasterSettingPanel.getBeamName()));
            }
        }

        // With no beam left selected, linked beams are rechecked and locked, and their partners
        // unlocked.
        if (numberOfEnabledBeams == 0)
        {
            for (XRFRasterSettingPanel panel : mXRFRasterSettingPanels)
            {
                if (mLinkedBeamSettings != null && mLinkedBeamSettings.containsKey(panel.getBeamName()))
                {
                    panel.setChecked(true);
                    panel.enableSelectedCheckbox(false);
                }
                else if (linkedItemsToDisable.contains(panel.getBeamName()))
                {
                    panel.enableSelectedCheckbox(true);
                }
            }


        }
        else if (numberOfEnabledBeams == 1)
        {
            // E.g. three beams with only beam 1 still checked: lastIndexOfEnabledBeam is 1 and
            // that checkbox is disabled so it cannot be unchecked too.
            mXRFRasterSettingPanels.get(lastIndexOfEnabledBeam).enableSelectedCheckbox(false);
        }
        refreshBeams();
    }

    private void doUseSoilCfgSelected()
    {
        // The advanced priority setting cannot be turned off while mSoilAppCfg is empty.
        if (!mAdvancePrioritySettingCheckbox.isSelected()
                && StringUtils.isEmptyString(mSoilAppCfg))
        {
            mAdvancePrioritySettingCheckbox.setSelected(true);
        }

        if (mAdvancePrioritySettingCheckbox.isSelected())
        {
            mXRFElementPriorityEditPanel.setVisible(true);
        }
        else
        {
            mXRFElementPriorityEditPanel.setVisible(false);
        }
        refreshBeams();
    }

    public interface XRFRasterSettingDialogPanelCallback
    {
        void setPFHotkeyConfiguration();
    }

    public static void setCallback(XRFRasterSettingDialogPanelCallback callback)
    {
        mCallback = callback;
    }

    /**
     * Returns a new object on each call with fixed values and the name "Beam 1", so callers such
     * as doAdd can rename or change it.
     */
    public static BeamSettings getDefaultBeamSettings()
    {
        return new BeamSettings(60.0f, 40.0f, 600.0f, 500000.0f, 400000.0f, 1, "Beam 1");
    }

    /**
     * Decided only by the app type; these types let the user choose which beams run, and all
     * others run every beam.
     */
    private static boolean isBeamSelectionEnabled()
    {
        return MainFrame.mAppType == ApplicationType.Empirical
            || MainFrame.mAppType == ApplicationType.Soil
            || MainFrame.mAppType == ApplicationType.DetectOre
            || MainFrame.mAppType == ApplicationType.Mining
            || MainFrame.mAppType == ApplicationType.RohsAlloy
            || MainFrame.mAppType == ApplicationType.RohsPolymer
            || MainFrame.mAppType == ApplicationType.CarCats
            || MainFrame.mAppType == ApplicationType.Geochem
            || MainFrame.mAppType == ApplicationType.Water;
    }

    /**
     * Set the ROHS Type setting to the correct selected calibration type
     */
    private void refreshRohsCalibrationType()
    {
        if (!MainFrame.isInRohsMode()) return;

        // When the selection changes, the combo listener loads that calibration and clears the
        // flag, so the flag must be set true after selecting.
        RohsCalibrationTypes selectedType = MainFrame.mAppType == ApplicationType.RohsPolymer ? RohsCalibrationTypes.RohsPolymer : RohsCalibrationTypes.RohsAlloy;
        mRohsCalibrations.setSelectedItem(selectedType.toString());
        mDoesRohsSelectedModelCorrespondToAppType = true;
    }

    /**
     * Beams are editable only in calibration mode, and never when their name is among the app
     * type's shared alloy beams; null settings follow the calibration flag alone.
     */
    private boolean areSettingsEditable(BeamSettings beamSettings)
    {
        if (beamSettings == null) return mIsCalibrationMode;

        List<String> sharedBeams = ModeConfigManager.getInstance().getSharedAlloyBeams(mAppType);
        if (sharedBeams.isEmpty()) return mIsCalibrationMode;

        return mIsCalibrationMode && !sharedBeams.contains(beamSettings.getName());
    }

    /**
     * RoHS Alloy and Polymer each list their own calibration, and auto RoHS mode lists both; the
     * matching type is then reselected and made active.
     */
    public void refreshAvailableRohsCalibrations()
    {
        if (!MainFrame.isInRohsMode()) return;

        mRohsCalibrations.removeAllItems();

        if (MainFrame.mAppType == ApplicationType.RohsAlloy || MainFrame.mConfigs.isRohsAutoMode)
        {
            mRohsCalibrations.addItem(RohsCalibrationTypes.RohsAlloy.toString());
        }

        if (MainFrame.mAppType == ApplicationType.RohsPolymer || MainFrame.mConfigs.isRohsAutoMode)
        {
            mRohsCalibrations.addItem(RohsCalibrationTypes.RohsPolymer.toString());
        }

        refreshRohsCalibrationType();
        saveSettingsModel();
    }

    /**
     * Loads the linked beam pairs for geochem from the model's FP config file.
     * Linked beams are needed together for an analysis, so if beam a is disabled
     * and a is linked to b, then b must also be disabled.
     *
     * @param beamSettings The full list of all available beams.
     */
    private void setupLinkedBeamSettings(List<BeamSettings> beamSettings)
    {
        // Reset on every call, so non-Geochem apps and failed reads mean no links.
        mLinkedBeamSettings = null;
        if (mAppType == ApplicationType.Geochem && beamSettings != null)
        {
            // The fp config file is located from the model name currently chosen in the model
            // combo.
            String modelName = CommonUtils.getObjectAsString(mAcquisitionTypeCombo.getSelectedItem());
            File fpCfg = ModeConfigUtils.getConfigFile(modelName, mAppType, "fp", ".cfg");
            try
            {
                FPConfigFile fpConfigFile = FPConfigFile.fromFile(fpCfg);
                mLinkedBeamSettings = FPComputeProcessUtils.getLinkedBeamSettings(fpConfigFile, beamSettings);
            }
            catch (IOException e)
            {
                // A read failure is only logged, leaving mLinkedBeamSettings null so no beams are
                // linked.
                logger.info("Error getting linked beam settings ", e);
            }
        }
    }
}
