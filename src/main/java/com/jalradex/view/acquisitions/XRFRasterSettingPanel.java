/*
 * A Swing panel that edits one beam's settings (name, test time, the three count rates, voltage,
 * current and filter position) and, for some application types, a list of IM config file names.
 * Call setBeamSettings first: it stores the BeamSettings and copies its values into cached fields
 * and text boxes. After that, each key release parses its text box back into the matching cached
 * field. doSave checks the cached values for the panel's mode, shows an error dialog listing every
 * failure, and writes to the BeamSettings only when all checks pass. Clicks on the panel or its
 * labels and fields, and checkbox actions, are passed to an optional XRFRasterSettingCallback.
 */
package com.jalradex.view.acquisitions;

import com.jalradex.ApplicationType;
import com.jalradex.MainFrame;
import com.jalradex.components.PBCheckBox;
import com.jalradex.components.PBLabel;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.utils.CommonUtils;
import com.jalradex.utils.InverseMatrixConfigUtils;
import com.jalradex.utils.Utils;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public final class XRFRasterSettingPanel extends JPanel implements MouseListener {

    private final Pattern BEAM_PATTERN = Pattern.compile("Beam[0-9]+");
    private JPanel mIMConditionPanel;
    private JPanel mSelecteBeamPanel;
    private PBLabel mLabelTestTime = new PBLabel("Test Time (Sec):");

    private JTextField mTxtBeamName;
    private JTextField mTxtVoltage;
    private JTextField mTxtCurrent;
    private JTextField mTxtFilterPos;
    private JTextField mTxtTestTime;
    private JTextField mTxtLowCountRate;
    private JTextField mTxtMaxCountRate;
    private JTextField mTxtSetCountRate;
    private JTextField[] mTxtIMConditions;

    private PBLabel[] mBeamConditions;

    private PBCheckBox mSelectedCheckbox;
    private SpinnerNumberModel mIMNumSpinnerModel;
    private JSpinner mIMNumSpinner;

    /**
     * Starting values for the cached fields, kept only until refreshUI overwrites them with the
     * values from the BeamSettings.
     */
    private double mVoltageVal = 40;
    private double mCurrentVal = 30;
    private int mFilterPosVal = 0;
    private double mTestTimeVal = 5;
    private double mLowCountRate = 600;
    private double mMaxCountRate = 500000;
    private double mSetCountRate = 400000;

    /**
     * Bounds and step for the IM count spinner. Because the spinner starts at the list size, a
     * list with more than MAX_NUM_IM entries makes the SpinnerNumberModel constructor throw
     * IllegalArgumentException.
     */
    private static final Integer MIN_NUM_IM = 0;
    public static final Integer MAX_NUM_IM = 5;
    private static final Integer STEP_SIZE_NUM_IM = 1;

    private String mBeamName;
    /**
     * The live list passed to the constructor, which this panel edits in place. It can hold more
     * entries than mNumIM while the spinner is lowered.
     */
    private List<String> mIMConfigs;
    /**
     * Number of IM rows laid out and saved. It is 0 when the IM panel is not built, so the loops
     * in saveBasicInfo and addIMConfigInfoToUI then do nothing.
     */
    private int mNumIM;

    /**
     * False after setBeamSettings and at the start of every save attempt; true only after a save
     * has passed validation and written the values.
     */
    private boolean mSettingSaved;
    private BeamSettings mBeamSettings;
    private XRFRasterSettingCallback mCallback;
    private JDialog mDialog;
    private boolean mIsDerivative;
    private boolean mIsEditable;


    /**
     * In MigLayout, "sg labels" puts every label in one size group so the labels share a width.
     * "wrap" on the text constraint ends each label/field pair's row.
     */
    private String mLabelConstraints = "sg labels, pushx, growx";
    private String mTextConstraints = "sg text, pushx, growx, wrap";

    public XRFRasterSettingPanel(List<String> imConfig, boolean isEditable) {
        this(false, imConfig, isEditable);
    }

    /**
     * Derivative mode leaves out the test-time row and uses the looser derivative validation. The
     * checkbox is shown only when the panel is not editable.
     */
    public XRFRasterSettingPanel(boolean isDerivative, List<String> imConfig, boolean isEditable) {
        mIsDerivative = isDerivative;
        mIsEditable = isEditable;

        mSelectedCheckbox = new PBCheckBox();
        // Runs on every action event of the checkbox, whether the box becomes checked or
        // unchecked.
        mSelectedCheckbox.addActionListener(e -> notifyListenerStateUncheck());


        createSelectBeamPanel(isEditable);

        setLayout(new MigLayout("fillx"));

        add(mSelectedCheckbox, "hidemode 3, wrap");
        add(mSelecteBeamPanel, "pushx, growx, wrap");

        // The spinner row is added to this panel before the condition panel, so the count selector
        // sits above the config rows. Without a list, or when showIMPanel is false, no IM widgets
        // exist.
        if (showIMPanel() && imConfig != null) {
            mIMConfigs = imConfig;
            createIMNumSpinner(isEditable);
            createIMConfigPanel(isEditable);
            add(mIMConditionPanel, "pushx, growx, wrap, hidemode 3");
            mIMConditionPanel.setEnabled(isEditable);
        }

        // The panel and each label and field register this as their listener, because a click on a
        // child goes to that child and not to the panel.
        addMouseListener(this);

        mSelectedCheckbox.setVisible(!isEditable);
    }

    /**
     * True for types that InverseMatrixConfigUtils reports as supporting V2 IMD, and for Empirical
     * and Water. It is checked again in addIMConfigInfoToUI before any relayout.
     */
    private boolean showIMPanel() {
        return (InverseMatrixConfigUtils.supportsV2Imd(MainFrame.mAppType) || (MainFrame.mAppType == ApplicationType.Empirical) || (MainFrame.mAppType == ApplicationType.Water));
    }

    public boolean isEditable() {
        return mIsEditable;
    }

    private void createSelectBeamPanel(boolean isEditable) {
        PBLabel labelBeamName = new PBLabel("Beam Name:");
        labelBeamName.addMouseListener(this);
        labelBeamName.setHorizontalAlignment(SwingConstants.RIGHT);

        mTxtBeamName = new JTextField();
        mTxtBeamName.addMouseListener(this);
        // The name is cached on each key release, so doSave and the error message use the last
        // text typed without reading the field again.
        mTxtBeamName.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                mBeamName = mTxtBeamName.getText();
            }
        });

        mTxtBeamName.setEditable(isEditable);

        mLabelTestTime.addMouseListener(this);
        mLabelTestTime.setHorizontalAlignment(SwingConstants.RIGHT);

        mTxtTestTime = new JTextField();
        mTxtTestTime.addMouseListener(this);
        mTxtTestTime.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                // Each numeric field parses on key release into its cached value. Validation later
                // checks that cached value, not the text.
                mTestTimeVal = CommonUtils.validatePositiveNumberWithoutColoring(mTxtTestTime);
            }
        });

        // The test-time field is not made read-only here; only disableBeamEditing and
        // enableBeamTime(false) change its editability.
        PBLabel labelLowCntRate = null;
        PBLabel labelMaxCntRate = null;
        PBLabel labelSetCntRate = null;
        labelLowCntRate = new PBLabel("Low Count Rate");
        labelLowCntRate.addMouseListener(this);
        labelLowCntRate.setHorizontalAlignment(SwingConstants.RIGHT);

        mTxtLowCountRate = new JTextField();
        mTxtLowCountRate.addMouseListener(this);
        mTxtLowCountRate.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                mLowCountRate = CommonUtils.validatePositiveNumberWithoutColoring(mTxtLowCountRate);
            }
        });
        mTxtLowCountRate.setEditable(isEditable);

        labelMaxCntRate = new PBLabel("Max Count Rate");
        labelMaxCntRate.addMouseListener(this);
        labelMaxCntRate.setHorizontalAlignment(SwingConstants.RIGHT);

        mTxtMaxCountRate = new JTextField();
        mTxtMaxCountRate.addMouseListener(this);
        mTxtMaxCountRate.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                mMaxCountRate = CommonUtils.validatePositiveNumberWithoutColoring(mTxtMaxCountRate);
            }
        });

        mTxtMaxCountRate.setEditable(isEditable);

        labelSetCntRate = new PBLabel("Set Count Rate");
        labelSetCntRate.addMouseListener(this);
        labelSetCntRate.setHorizontalAlignment(SwingConstants.RIGHT);

        mTxtSetCountRate = new JTextField();
        mTxtSetCountRate.addMouseListener(this);
        mTxtSetCountRate.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                mSetCountRate = CommonUtils.validatePositiveNumberWithoutColoring(mTxtSetCountRate);
            }
        });
        mTxtSetCountRate.setEditable(isEditable);

        PBLabel label1 = new PBLabel("Voltage(KeV):");
        label1.addMouseListener(this);
        label1.setHorizontalAlignment(SwingConstants.RIGHT);

        mTxtVoltage = new JTextField();
        mTxtVoltage.addMouseListener(this);
        mTxtVoltage.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                mVoltageVal = CommonUtils.validatePositiveNumberWithoutColoring(mTxtVoltage);
            }
        });
        mTxtVoltage.setEditable(isEditable);


        PBLabel label3 = new PBLabel("Current(uA):");
        label3.addMouseListener(this);
        label3.setHorizontalAlignment(SwingConstants.RIGHT);


        mTxtCurrent = new JTextField();
        mTxtCurrent.addMouseListener(this);
        mTxtCurrent.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                mCurrentVal = CommonUtils.validatePositiveNumberWithoutColoring(mTxtCurrent);
            }
        });
        mTxtCurrent.setEditable(isEditable);

        PBLabel label4 = new PBLabel("Filter Pos:");
        label4.addMouseListener(this);
        label4.setHorizontalAlignment(SwingConstants.RIGHT);

        mTxtFilterPos = new JTextField();
        mTxtFilterPos.addMouseListener(this);
        mTxtFilterPos.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                // Filter position is an int and uses a zero-or-greater check, while the other
                // fields use the positive-number parser.
                mFilterPosVal = Utils.validateZeroOrGreaterWithoutColoring(mTxtFilterPos);
            }
        });
        mTxtFilterPos.setEditable(isEditable);

        mSelecteBeamPanel = new JPanel(new MigLayout("fillx"));
        mSelecteBeamPanel.add(labelBeamName, mLabelConstraints);
        mSelecteBeamPanel.add(mTxtBeamName, mTextConstraints);

        // Derivative panels never lay out the test-time row, even though setMode later enables
        // that field.
        if (!mIsDerivative) {

            mSelecteBeamPanel.add(mLabelTestTime, mLabelConstraints);
            mSelecteBeamPanel.add(mTxtTestTime, mTextConstraints);

        }

        mSelecteBeamPanel.add(labelLowCntRate, mLabelConstraints);
        mSelecteBeamPanel.add(mTxtLowCountRate, mTextConstraints);

        mSelecteBeamPanel.add(labelMaxCntRate, mLabelConstraints);
        mSelecteBeamPanel.add(mTxtMaxCountRate, mTextConstraints);

        mSelecteBeamPanel.add(labelSetCntRate, mLabelConstraints);
        mSelecteBeamPanel.add(mTxtSetCountRate, mTextConstraints);

        mSelecteBeamPanel.add(label1, mLabelConstraints);
        mSelecteBeamPanel.add(mTxtVoltage, mTextConstraints);

        mSelecteBeamPanel.add(label3, mLabelConstraints);
        mSelecteBeamPanel.add(mTxtCurrent, mTextConstraints);

        mSelecteBeamPanel.add(label4, mLabelConstraints);
        mSelecteBeamPanel.add(mTxtFilterPos, mTextConstraints);

    }

    private void createIMNumSpinner(boolean isEditable) {
        // The spinner starts at the current list size, e.g. two file names give a starting count
        // of 2.
        mNumIM = (mIMConfigs != null) ? mIMConfigs.size() : 0;

        mIMNumSpinnerModel = new SpinnerNumberModel(new Integer(mNumIM), MIN_NUM_IM, MAX_NUM_IM, STEP_SIZE_NUM_IM);

        mIMNumSpinner = new JSpinner(mIMNumSpinnerModel);
        mIMNumSpinner.setEnabled(isEditable);

        // Raising the count past the list size appends a default name and rebuilds the row arrays.
        // Example: 2 entries, spinner to 3, "matrix 3.csv" is appended and 3 rows are built. The
        // rows are laid out again at once. Lowering the count only
        // shrinks mNumIM, and list entries stay in place. Going back up to a count the list
        // already covers reuses the existing entry.
        mIMNumSpinnerModel.addChangeListener(e -> {
            mNumIM = mIMNumSpinnerModel.getNumber().intValue();
            if (mNumIM > mIMConfigs.size()) {
                // Names typed in the shown rows are kept when the rows are rebuilt.
                for (int i = 0; mTxtIMConditions != null && i < mTxtIMConditions.length; i++) {
                    // Indexing by the old row array stays within the list, because the arrays were
                    // built from the list before this append.
                    mIMConfigs.set(i, mTxtIMConditions[i].getText());
                }
                mIMConfigs.add("matrix " + mNumIM + ".csv");
                setUpIMConfigsInfo(isEditable);
                addIMConfigInfoToUI();
            }
        });

        PBLabel imConfigLabel = new PBLabel("IM Config :");
        imConfigLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        JPanel spinnerLabel = new JPanel(new MigLayout("fillx, insets 0"));
        spinnerLabel.add(imConfigLabel, mLabelConstraints);
        spinnerLabel.add(mIMNumSpinner, mTextConstraints);
        add(spinnerLabel, "pushx, growx, wrap, hidemode 3");

        spinnerLabel.setEnabled(isEditable);
    }

    private void createIMConfigPanel(boolean isEditable) {

        // Right-aligned label column, a related gap, then a growing field column; rows are 10
        // pixels apart.
        mIMConditionPanel = new JPanel(new MigLayout("fillx, insets 0", "[right]rel[grow,fill]", "[]10[]"));

        setUpIMConfigsInfo(isEditable);
        addIMConfigInfoToUI();

    }

    /**
     * removeAll comes first so that repeated calls, from the spinner or from refreshUI, do not add
     * the same rows twice. Only the first mNumIM rows are shown, which needs both arrays to be at
     * least that long.
     */
    private void addIMConfigInfoToUI() {
        if (showIMPanel() && mIMConfigs != null) {
            mIMConditionPanel.removeAll();

            if (mBeamConditions != null && mTxtIMConditions != null) {
                for (int i = 0; i < mNumIM; i++) {
                    mIMConditionPanel.add(mBeamConditions[i], mLabelConstraints);
                    mIMConditionPanel.add(mTxtIMConditions[i], mTextConstraints);
                }
            }
            // revalidate is needed because the number of rows may have changed and the enclosing
            // layout must be recomputed.
            mIMConditionPanel.repaint();
            repaint();
            revalidate();
        }
    }

    private void setUpIMConfigsInfo(boolean isEditable) {
        // An empty list leaves the row arrays as they were, null on first build, and
        // addIMConfigInfoToUI then lays out no rows.
        if (mIMConfigs == null || mIMConfigs.isEmpty()) return;

        int conditionNo = mIMConfigs.size();

        // Rows are built for every list entry, not just the first mNumIM. Labels count from 1, so
        // index 0 reads "Config 1 File :".
        mBeamConditions = new PBLabel[mIMConfigs.size()];
        mTxtIMConditions = new JTextField[conditionNo];

        for (int i = 0; i < conditionNo; i++) {
            mBeamConditions[i] = new PBLabel("Config " + (i + 1) + " File :");
            mTxtIMConditions[i] = new JTextField(mIMConfigs.get(i));
            mTxtIMConditions[i].setEditable(isEditable);
        }
    }

    /**
     * Needs mBeamSettings to be set, normally through setBeamSettings. Each value is stored in its
     * cached field as well as its text box, so a save without any typing writes back what was
     * loaded. Doubles display in String.valueOf form, e.g. 40.0.
     */
    public void refreshUI() {
        setChecked(mBeamSettings.getIsEnabled());
        mBeamName = mBeamSettings.getName();
        mTxtBeamName.setText(String.valueOf(mBeamName));

        mTestTimeVal = mBeamSettings.getTime();
        mTxtTestTime.setText(String.valueOf(mTestTimeVal));

        mLowCountRate = mBeamSettings.getLowCountRate();
        mTxtLowCountRate.setText(String.valueOf(mLowCountRate));

        mMaxCountRate = mBeamSettings.getMaxCountRate();
        mTxtMaxCountRate.setText(String.valueOf(mMaxCountRate));

        mSetCountRate = mBeamSettings.getSetCountRate();
        mTxtSetCountRate.setText(String.valueOf(mSetCountRate));

        mVoltageVal = mBeamSettings.getVoltage();
        mTxtVoltage.setText(String.valueOf(mVoltageVal));

        mCurrentVal = mBeamSettings.getCurrent();
        mTxtCurrent.setText(String.valueOf(mCurrentVal));

        mFilterPosVal = mBeamSettings.getFilterPosition();
        mTxtFilterPos.setText(String.valueOf(mFilterPosVal));

        // The IM rows are laid out again from the current arrays. The file names come from the
        // list given at construction, not from the BeamSettings.
        addIMConfigInfoToUI();

        // In alloy-based mode the beam name is locked after loading, even on an editable panel.
        if (MainFrame.isAlloyBasedMode()) {
            mTxtBeamName.setEditable(false);
        }

    }

    @Override
    public void mouseClicked(MouseEvent e) {
        notifyListener();
    }

    @Override
    public void mousePressed(MouseEvent e) {

    }

    @Override
    public void mouseReleased(MouseEvent e) {

    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }


    private void notifyListener() {

        if (mCallback != null) {
            mCallback.onRasterSettingPanelSelected(this);
        }


    }

    private void notifyListenerStateUncheck() {

        if (mCallback != null) {
            mCallback.onRasterSettingPanelUnchecked(this);
        }

    }

    /**
     * Picks the validation and write path by the mode fixed at construction.
     */
    public boolean doSave() {
        return mIsDerivative ? doSaveDerivative() : doSaveNormal();
    }

    private boolean doSaveNormal() {

        mSettingSaved = false;
        boolean allgood = true;


        List<String> invalidSettingMessages = getInvalidSettingsItemForNormalSave();
        if (!invalidSettingMessages.isEmpty()) {
            // Example message for one failure on a beam named Beam1: "Setting contains invalid
            // data in: Beam1", a blank line, then "Test Time should be more than 0".
            String msg = "Setting contains invalid data in: " + mBeamName + "\n";
            for (String invalidSettingMsg : invalidSettingMessages) {
                msg += "\n" + invalidSettingMsg;
            }

            // The dialog is parented to the JDialog passed to addLayoutChangedListener; if none
            // was passed, the parent is null.
            JOptionPane.showMessageDialog(mDialog, msg, "Error", JOptionPane.ERROR_MESSAGE);

            allgood = false;
        }

        if (allgood) {
            saveBasicInfo();
            // Only the normal save writes voltage, current and filter position; the derivative
            // save leaves them unchanged in the BeamSettings.
            mBeamSettings.setVoltage(mVoltageVal);
            mBeamSettings.setCurrent(mCurrentVal);
            mBeamSettings.setFilterPosition(mFilterPosVal);
            mSettingSaved = true;
        }
        return allgood;
    }

    private boolean doSaveDerivative() {
        mSettingSaved = false;
        boolean allgood = true;

        List<String> invalidSettingMessages = getInvalidSettingItemsForDerivativeSave();
        if (!invalidSettingMessages.isEmpty()) {
            String msg = "Setting contains invalid data in: " + mBeamName + "\n";
            for (String invalidSettingMsg : invalidSettingMessages) {
                msg += "\n" + invalidSettingMsg;
            }
            // Derivative errors go through MainFrame's dialog helper instead of a dialog parented
            // to mDialog.
            MainFrame.showMessageDialog(msg, JOptionPane.ERROR_MESSAGE);
            allgood = false;
        }

        if (allgood) {
            saveBasicInfo();
            mSettingSaved = true;
        }
        return allgood;
    }

    /**
     * The enabled flag comes from the checkbox state at save time. The IM names for the first
     * mNumIM rows are copied from their text fields into the list in place, and entries past
     * mNumIM are left untouched.
     */
    private void saveBasicInfo() {
        mBeamSettings.setEnabled(isSelected());
        mBeamSettings.setName(mBeamName);
        mBeamSettings.setTime(mTestTimeVal);
        mBeamSettings.setLowCountRate(mLowCountRate);
        mBeamSettings.setMaxCountRate(mMaxCountRate);
        mBeamSettings.setSetCountRate(mSetCountRate);

        for (int i = 0; i < mNumIM; i++) {
            mIMConfigs.set(i, mTxtIMConditions[i].getText());
        }
    }

    /**
     * Clears the saved flag before loading, so isSettingSaved reports only saves made for this
     * BeamSettings.
     */
    public void setBeamSettings(BeamSettings params) {
        mSettingSaved = false;
        mBeamSettings = params;
        refreshUI();
    }

    public BeamSettings getBeamSettings() {
        return mBeamSettings;
    }

    public boolean isSettingSaved() {
        return mSettingSaved;
    }

    public void addLayoutChangedListener(JDialog dialog) {
        mDialog = dialog;
    }

    public void setCallback(XRFRasterSettingCallback callback) {
        mCallback = callback;
    }


    /**
     * Has an effect only in derivative mode. There it disables every field except test time,
     * including the spinner and IM rows when they exist, and marks the panel as not editable.
     */
    public void setMode() {
        if (mIsDerivative) {
            mIsEditable = false;
            mTxtBeamName.setEnabled(false);
            mTxtTestTime.setEnabled(true);
            mTxtLowCountRate.setEnabled(false);
            mTxtMaxCountRate.setEnabled(false);
            mTxtSetCountRate.setEnabled(false);
            mTxtCurrent.setEnabled(false);
            mTxtVoltage.setEnabled(false);
            mTxtFilterPos.setEnabled(false);
            if (mIMNumSpinner != null) mIMNumSpinner.setEnabled(false);
            if (mTxtIMConditions != null) {
                for (JTextField IMCondition : mTxtIMConditions) {
                    IMCondition.setEnabled(false);
                }
            }
        }

    }

    public void setChecked(boolean val) {
        mSelectedCheckbox.setSelected(val);
    }

    public void setSelectable(boolean val) {
        mSelectedCheckbox.setVisible(val);
    }

    public void enableSelectedCheckbox(boolean val) {
        mSelectedCheckbox.setEnabled(val);
    }

    public boolean isSelected() {
        return mSelectedCheckbox.isSelected();
    }

    /**
     * Updates both the cached name and the BeamSettings right away, without a save. The text box
     * is not changed.
     */
    public void setBeamName(String beamName) {
        mBeamName = beamName;
        mBeamSettings.setName(beamName);
    }

    /**
     * Reads from the BeamSettings, not the text field, so it returns unsaved typing only after a
     * save or setBeamName.
     */
    public String getBeamName() {
        return mBeamSettings.getName();
    }

    /**
     * When the spinner is below the list size, returns a new list of the first mNumIM names. For
     * example, four stored names with a count of 2 give a two-element copy. Otherwise it returns
     * the stored list itself, or null when no list was given.
     */
    public List<String> getIMConfigs() {
        if (mIMConfigs != null && (mNumIM != mIMConfigs.size())) {
            List<String> ret = new ArrayList<>();
            for (int i = 0; i < mNumIM; i++) {
                ret.add(mIMConfigs.get(i));
            }

            return ret;
        }

        return mIMConfigs;
    }

    /**
     * Makes the numeric fields read-only. The beam name and IM fields keep their current
     * editability.
     */
    public void disableBeamEditing() {
        mTxtVoltage.setEditable(false);
        mTxtCurrent.setEditable(false);
        mTxtFilterPos.setEditable(false);

        mTxtLowCountRate.setEditable(false);
        mTxtMaxCountRate.setEditable(false);
        mTxtSetCountRate.setEditable(false);
        mTxtTestTime.setEditable(false);
    }

    /**
     * Passing false hides the field and removes both the label and the field from the layout.
     * Passing true later only shows the field and makes it editable; it does not put them back
     * into the panel.
     */
    public void enableBeamTime(boolean enable) {
        this.mTxtTestTime.setVisible(enable);
        this.mTxtTestTime.setEditable(enable);

        if (!enable) {
            mSelecteBeamPanel.remove(mLabelTestTime);
            mSelecteBeamPanel.remove(mTxtTestTime);
        }
    }

    /**
     * Every field's border is updated with its current result, so a field fixed since the last
     * attempt is passed false. Test time, voltage and current must be above 0; rates and filter
     * position may be 0.
     */
    private List<String> getInvalidSettingsItemForNormalSave() {
        List<String> invalidSettings = new ArrayList<>();
        boolean isValueWrong = mTestTimeVal <= 0.0;
        if (isValueWrong) {
            invalidSettings.add("Test Time should be more than 0");
        }
        Utils.createRedBorder(mTxtTestTime, isValueWrong);
        isValueWrong = mLowCountRate < 0.0;
        if (isValueWrong) {
            invalidSettings.add("Low Count Rate can't be less than 0");
        }
        Utils.createRedBorder(mTxtLowCountRate, isValueWrong);

        isValueWrong = mMaxCountRate < 0.0;
        if (isValueWrong) {
            invalidSettings.add("Max Count Rate can't be less than 0");
        }
        Utils.createRedBorder(mTxtMaxCountRate, isValueWrong);

        isValueWrong = mSetCountRate < 0.0;
        if (isValueWrong) {
            invalidSettings.add("Set Count Rate can't be less than 0");
        }
        Utils.createRedBorder(mTxtSetCountRate, isValueWrong);

        isValueWrong = mVoltageVal <= 0.0;
        if (isValueWrong) {
            invalidSettings.add("Voltage(KeV): should be more than 0");
        }
        Utils.createRedBorder(mTxtVoltage, isValueWrong);

        isValueWrong = mCurrentVal <= 0.0;
        if (isValueWrong) {
            invalidSettings.add("Current(uA): should be more than 0");
        }
        Utils.createRedBorder(mTxtCurrent, isValueWrong);

        isValueWrong = mFilterPosVal < 0;
        if (isValueWrong) {
            invalidSettings.add("Filter position can't be less than 0");
        }
        Utils.createRedBorder(mTxtFilterPos, isValueWrong);
        return invalidSettings;
    }

    /**
     * Looser than the normal checks: a test time of 0 passes, and voltage, current and filter
     * position are not checked because derivative saves do not write them.
     */
    private List<String> getInvalidSettingItemsForDerivativeSave() {
        List<String> invalidSettings = new ArrayList<>();
        boolean isValueWrong = mTestTimeVal < 0.0;
        if (isValueWrong) {
            invalidSettings.add("Test Time can't be less than 0");
        }
        Utils.createRedBorder(mTxtTestTime, isValueWrong);
        isValueWrong = mLowCountRate < 0.0;
        if (isValueWrong) {
            invalidSettings.add("Low Count Rate can't be less than 0");
        }
        Utils.createRedBorder(mTxtLowCountRate, isValueWrong);

        isValueWrong = mMaxCountRate < 0.0;
        if (isValueWrong) {
            invalidSettings.add("Max Count Rate can't be less than 0");
        }
        Utils.createRedBorder(mTxtMaxCountRate, isValueWrong);

        isValueWrong = mSetCountRate < 0.0;
        if (isValueWrong) {
            invalidSettings.add("Set Count Rate can't be less than 0");
        }
        Utils.createRedBorder(mTxtSetCountRate, isValueWrong);
        return invalidSettings;
    }


    /**
     * Receives the panel that raised the event. Selection is reported on a mouse click, and the
     * unchecked event on every checkbox action.
     */
    public interface XRFRasterSettingCallback {
        void onRasterSettingPanelSelected(XRFRasterSettingPanel panel);

        void onRasterSettingPanelUnchecked(XRFRasterSettingPanel panel);
    }
}
