/*
 * Builds the export options screen, where the user picks an output format (CSV, PDF or PDF Multi),
 * a file name and a directory, and edits the export content through a set of sub-panels for
 * fields, chem elements, formulas, units, beams, action levels, field order and test info. CSV and
 * PDF Multi (the "multi type" modes) keep their choices in a named Template chosen from a combo
 * box, while single PDF keeps them in the shared ResultExportSettings. updateUiFromTemplate and
 * updateTemplateFromUi copy state between the sub-panels and the template; updateUiFromSettings
 * and savePdfSettings do the same for the settings. setController and setData load the controller,
 * user settings, templates and test-info fields, select the stored template and refresh the
 * widgets. Export validates the limits, writes the template or the PDF settings, persists user
 * settings and hides the dialog, after which getOutputFile returns the chosen file.
 */
package com.jalradex.components;

import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.StringUtils;
import com.jalradex.common.ResultExportSettings;
import com.jalradex.components.export.ExportTemplateActionLevelsPanel;
import com.jalradex.components.export.ExportTemplateBeamsPanel;
import com.jalradex.components.export.ExportTemplateChemElementsOrderPanel;
import com.jalradex.components.export.ExportTemplateChemElementsPanel;
import com.jalradex.components.export.ExportTemplateCompanyInfoPanel;
import com.jalradex.components.export.ExportTemplateFieldsOrderPanel;
import com.jalradex.components.export.ExportTemplateFieldsPanel;
import com.jalradex.components.export.ExportTemplateFormulasPanel;
import com.jalradex.components.export.ExportTemplateMultiTestInfoPanel;
import com.jalradex.components.export.ExportTemplatePdfTestInfoPanel;
import com.jalradex.components.export.ExportTemplateSortDatePanel;
import com.jalradex.components.export.ExportTemplateUnitsPanel;
import com.jalradex.export.template.ColumnItem;
import com.jalradex.export.template.Template;
import com.jalradex.export.template.TemplateUtils;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.interfaces.ExportControllerInterface;
import com.jalradex.ngdata.UserSetting;
import com.jalradex.ngdata.model.ITestInfoField;
import com.jalradex.utils.DialogManager;
import com.jalradex.utils.IconFactory;
import com.jalradex.utils.ResultExportUtil;
import com.jalradex.utils.UiUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * A plain JPanel so it can sit in any container; the JDialog hosting it is supplied later through
 * setDialog and is hidden when Export succeeds.
 */
public class ExportOptionsPanel extends JPanel
{
    /**
     * Upper bound for the column count that updateMultiPdfCounter computes in PDF Multi mode;
     * Export refuses to close while the counter label shows more than this, and the label shows it
     * as the " / 24" denominator.
     */
    private static final int MAX_MULTI_PDF_SELECTED_FIELDS = 24;
    /**
     * Weight of each chem element and each selected formula when uncertainty is on, since every
     * such value adds an uncertainty column; for example, 5 elements count as 10 toward the limit.
     */
    private static final int UNCERTAINTY_MULTIPLIER_SELECTED_FIELDS = 2;
    private final JPanel mTemplatesPanel;
    private final JPanel mPdfMultiCounterPanel;
    private final JPanel mOtherOptionsPanel;
    /**
     * Holds only template names, filled in the same order as mCsvTemplates; the Template objects
     * are found by name through ResultExportUtil.getTemplateByName.
     */
    private final DefaultComboBoxModel mTemplateComboModel;
    private final JComboBox mTemplateComboBox;
    private final PBRadioButton mCsvButton;
    private final PBRadioButton mPdfButton;
    private final PBRadioButton mPdfMultiButton;
    private final ExportTemplateFieldsPanel mFieldsPanel;
    private final ExportTemplateChemElementsOrderPanel mChemElementsOrderPanel;
    private final ExportTemplateSortDatePanel mSortDatePanel;
    private final ExportTemplateUnitsPanel mUnitsPanel;
    private final ExportTemplateFormulasPanel mFormulasPanel;
    private final ExportTemplateActionLevelsPanel mActionLevelsPanel;
    private final ExportTemplateBeamsPanel mBeamsPanel;
    private final ExportTemplateFieldsOrderPanel mFieldsOrderPanel;
    private final ExportTemplateMultiTestInfoPanel mMultiTestInfoPanel;
    private final ExportTemplatePdfTestInfoPanel mPdfTestInfoPanel;
    /**
     * Not final, because a new company info panel is built each time the Company / Report Info
     * dialog opens.
     */
    private ExportTemplateCompanyInfoPanel mCompanyInfoPanel;
    private final PBLabel mOutputDestination;
    private final PBLabel mPdfMultiSelectedLabel;
    private final PBLabel mPdfMultiSelectedCounterLabel;
    private final PBLabel mPdfMultiMaxCounterLabel;
    private final JTextField mFileNameTextField;
    private JDialog mDialog;
    /**
     * Set to true only when Export passes validation and closes the dialog; getOutputFile and
     * isAutoExportNow read it, and refreshUI resets it to false.
     */
    private boolean mExportNow = false;
    private final PBCheckBox mAutoExportCheckbox;
    private final PBCheckBox mUncertaintyCheckbox;
    private final PBButton mDeleteButton;
    private final PBButton mSaveTemplateButton;
    private final PBButton mCompanyInfoButton;
    private final PBButton mChemElementsButton;
    /**
     * Store used by single PDF mode and for the persisted user choices: format flags, auto export
     * and the selected template name.
     */
    private final ResultExportSettings mResultExportSettings = new ResultExportSettings();
    /**
     * Remembered name per format, so switching radio buttons restores the text that belongs to
     * that format; doClose clears all three after an export.
     */
    private String mCsvFileName, mPdfFileName, mPdfMultiFileName;
    private ExportControllerInterface mController;
    /**
     * Backing list for the template combo; setData adds the default template when the supplied
     * list is empty, so doTemplateSelected can always fall back to index 0.
     */
    private final List<Template> mCsvTemplates = new ArrayList<>();
    /**
     * Template edited in CSV and PDF Multi mode; most multi-type paths dereference it without a
     * null check, and it is first set by doTemplateSelected during setData.
     */
    private Template mCurrentTemplate;
    /**
     * Test info fields from the last setData call; checkForUnusedTestInfoFields compares template
     * entries against their names.
     */
    private Vector<? extends ITestInfoField> mTestInfoFieldsFromDB;

    /**
     * outdir is shown as the output destination and fileName fills the name field; the panels are
     * laid out in a top row and one row of columns, and refreshUI at the end applies the
     * default-constructed settings until setData loads real ones.
     */
    public ExportOptionsPanel(String outdir, String fileName)
    {
        setLayout(new MigLayout("fill, insets 5 10 5 10"));

        // Templates
        mTemplatesPanel  = new JPanel(new MigLayout("fill, insets 10"));
        UiUtils.setTitledBorder(mTemplatesPanel, "Templates");

        mSaveTemplateButton = new PBButton();
        // The same button means New or Save: for the Default template it asks for a name and
        // creates a new template from the current widgets; for any other template it writes the
        // widgets into it and saves it through the templates helper.
        mSaveTemplateButton.addActionListener(actionEvent -> {
            if (mCurrentTemplate.isDefault())
                showCreateTemplateDialog();
            else
                doSaveSelectedTemplateToFile();
        });

        mTemplateComboModel = new DefaultComboBoxModel();
        mTemplateComboBox = new JComboBox(mTemplateComboModel);
        // JComboBox also fires this listener for programmatic selection changes, so
        // doTemplateSelected can be entered from its own setSelectedItem calls and from the model
        // edits in setData.
        mTemplateComboBox.addActionListener(actionEvent -> doTemplateSelected((String) mTemplateComboBox.getSelectedItem()));

        Icon icon = IconFactory.createIcon("/open-iconic/svg/trash.svg", 16, 16);
        mDeleteButton = new PBButton(icon);
        mDeleteButton.setMargin( new Insets( 2, 6, 2, 6 ) );
        mDeleteButton.addActionListener(actionEvent -> showDeleteDialog());

        mTemplatesPanel.add(mTemplateComboBox, "wmin 150, sgy template");
        mTemplatesPanel.add(mDeleteButton, "sgy template");
        mTemplatesPanel.add(mSaveTemplateButton, "wmin 60, sgy template");
        // EOF Templates

        // Output Type
        mCsvButton = new PBRadioButton("CSV");
        mPdfButton = new PBRadioButton("PDF");
        mPdfMultiButton = new PBRadioButton("PDF Multi");

        // CSV is only the initial choice; refreshUI replaces it with the stored format.
        mCsvButton.setSelected(true);

        // The group keeps the three formats mutually exclusive; isMultiType treats CSV and PDF
        // Multi as one family because both are template-driven.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(mCsvButton);
        buttonGroup.add(mPdfButton);
        buttonGroup.add(mPdfMultiButton);

        JPanel typePanel = new JPanel(new MigLayout("fill, insets 10"));
        UiUtils.setTitledBorder(typePanel, "Output Format");
        typePanel.add(mCsvButton);
        typePanel.add(mPdfButton);

        // For NIR analyzers the PDF Multi button is not placed in the panel, and the counter panel
        // and the option columns are left out further down.
        if (BaseFrame.mAnalyzerType != InstrumentInfo.NIR)
            typePanel.add(mPdfMultiButton);
        // EOF Output Type

        // Output Name
        mFileNameTextField = new JTextField(fileName);
        // This check only colours the field; the Export button repeats the same empty-name and
        // path-separator test before it closes the dialog.
        mFileNameTextField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                super.keyReleased(e);
                String fileName = mFileNameTextField.getText().trim();
                if (StringUtils.isEmptyString(fileName) || fileName.contains("/") || fileName.contains("\\"))
                    // empty name or name containing a path separator is not a valid file name
                    mFileNameTextField.setBackground(BaseFrame.LIGHT_RED);
                else
                    mFileNameTextField.setBackground(Color.WHITE);

                // keep `mCsvFileName` and `mPdfMultiFileName` up to date
                if (mCsvButton.isSelected()) mCsvFileName = fileName;
                // Only the CSV and PDF Multi names are tracked while typing; the PDF name comes
                // from setPdfFileName.
                if (mPdfMultiButton.isSelected()) mPdfMultiFileName = fileName;
            }
        });
        mOutputDestination = new PBLabel(outdir);
        PBButton outputDirButton = new PBButton("...");
        outputDirButton.setMargin(new Insets(2, 10, 2, 10));
        outputDirButton.addActionListener(e -> doSetOutputDir());
        // With a right inset of 0 this panel sits flush against the PDF Multi counter panel, which
        // follows it only on non-NIR analyzers.
        String outputPanelConstraints = BaseFrame.mAnalyzerType == InstrumentInfo.NIR ? "fill, insets 10 10 10 10" : "fill, insets 10 10 10 0";
        JPanel outputPanel = new JPanel(new MigLayout(outputPanelConstraints));
        UiUtils.setTitledBorder(outputPanel, "Output Name");
        outputPanel.add(mFileNameTextField, "wmin 180");
        outputPanel.add(outputDirButton);
        outputPanel.add(mOutputDestination, "push, grow");
        // EOF Output Name

        // PDF Multi Counter
        mPdfMultiCounterPanel = new JPanel(new MigLayout("insets 10 10 0 10"));
        UiUtils.setTitledBorder(mPdfMultiCounterPanel, "Selected");
        JPanel counterContainer = new JPanel(new MigLayout("gap 0, insets 0"));
        counterContainer.setOpaque(false);
        mPdfMultiSelectedCounterLabel = new PBLabel("0");
        mPdfMultiSelectedCounterLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
        mPdfMultiSelectedCounterLabel.setFont(new Font("Helvetica", Font.BOLD, 14));
        mPdfMultiSelectedLabel = new PBLabel("Selected:");
        mPdfMultiMaxCounterLabel = new PBLabel(" / " + MAX_MULTI_PDF_SELECTED_FIELDS);

        mPdfMultiMaxCounterLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
        mPdfMultiMaxCounterLabel.setFont(new Font("Helvetica", Font.BOLD, 14));
        counterContainer.add(mPdfMultiSelectedCounterLabel);
        counterContainer.add(mPdfMultiMaxCounterLabel);
        mPdfMultiCounterPanel.add(counterContainer);
        // EOF PDF Multi Counter

        // Fields
        mFieldsPanel = new ExportTemplateFieldsPanel(new ExportTemplateFieldsPanel.OnSelectionChangedListener() {
            @Override
            public void onChanged(String name, boolean isSelected) {
                if (isMultiType()) {
                    int index = -1;
                    for (ColumnItem item : mCurrentTemplate.getBodyFields()) {
                        if (item.getName().equals(name)) {
                            index = item.getIndex();
                            break;
                        }
                    }

                    if (mPdfMultiButton.isSelected()) {
                        updateMultiPdfCounter();
                    }

                    if (index != -1) {
                        mFieldsOrderPanel.handleFieldSelectionChanged(name, index, isSelected);
                    }
                }
            }
        });

        JScrollPane fieldsScrollPane = new JScrollPane(mFieldsPanel);
        fieldsScrollPane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        // EOF Fields

        // Options column under Fields into which combine:
        // * Chem Elements Order
        // * Sort by Date
        // * Units
        mChemElementsOrderPanel = new ExportTemplateChemElementsOrderPanel();

        mSortDatePanel = new ExportTemplateSortDatePanel();

        mUnitsPanel = new ExportTemplateUnitsPanel();

        // "split 3, flowy" stacks the three option panels vertically in one top-aligned cell.
        JPanel secondColumn = new JPanel(new MigLayout("fill, insets 0 10 0 10"));
        secondColumn.add(mChemElementsOrderPanel, "growx, split 3, flowy, aligny top");
        secondColumn.add(mSortDatePanel, "growx, flowy");
        secondColumn.add(mUnitsPanel, "flowy");

        JScrollPane secondColumnScrollPane = new JScrollPane(secondColumn);
        secondColumnScrollPane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        // EOF Options column under Fields

        // Options column under Options Column:
        // * Chem Elements Button
        // * Formulas
        // * Action Levels
        // * CL Beams
        mChemElementsButton  = new PBButton();
        mChemElementsButton.addActionListener(actionEvent -> showChemElementsPanel());

        mFormulasPanel = new ExportTemplateFormulasPanel();
        JScrollPane formulasScrollPane = new JScrollPane(mFormulasPanel);
        formulasScrollPane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));

        mActionLevelsPanel = new ExportTemplateActionLevelsPanel();

        mBeamsPanel = new ExportTemplateBeamsPanel();

        JPanel thirdColumn = new JPanel(new MigLayout("fill, insets 5 10 0 10"));
        thirdColumn.add(mChemElementsButton, "growx, hmin 40, split 4, flowy, aligny top");
        thirdColumn.add(formulasScrollPane, "hmax 200, growx, flowy");
        // For LIBZ the action level and beam panels are not shown, and updateTemplateFromUi
        // likewise skips writing them into the template.
        if (!BaseFrame.isLIBZ()) {
            thirdColumn.add(mActionLevelsPanel, "growx, flowy");
            thirdColumn.add(mBeamsPanel, "growx, flowy");
        }

        JScrollPane thirdColumnScrollPane = new JScrollPane(thirdColumn);
        thirdColumnScrollPane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        // EOF Options column under Options Column

        // Fields Order
        mFieldsOrderPanel = new ExportTemplateFieldsOrderPanel();
        JScrollPane fieldsOrderScrollPane = new JScrollPane(mFieldsOrderPanel);
        fieldsOrderScrollPane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        // EOF Fields Order

        // Options column under FieldsOrder Column:
        // * Test Info
        // * Other options (see below)
        // * Company / Footer Info Button (see below)
        mMultiTestInfoPanel = new ExportTemplateMultiTestInfoPanel();
        mPdfTestInfoPanel = new ExportTemplatePdfTestInfoPanel();
        JPanel testInfoPanel = new JPanel(new MigLayout("fill, insets 0"));
        // hidemode 3 makes a hidden panel take no space; updateComponentsVisibility shows the
        // multi panel in CSV/PDF Multi and the PDF panel otherwise.
        testInfoPanel.add(mMultiTestInfoPanel, "hidemode 3, push, grow, wrap");
        testInfoPanel.add(mPdfTestInfoPanel, "hidemode 3, push, grow");

        JScrollPane testInfoScrollPane = new JScrollPane(testInfoPanel);
        testInfoScrollPane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));

        mUncertaintyCheckbox = new PBCheckBox("Uncertainty");
        // Uncertainty changes the weight of elements and formulas in the count, so toggling it
        // forces a recount.
        mUncertaintyCheckbox.addActionListener(e -> updateMultiPdfCounter());

        mOtherOptionsPanel = new JPanel(new MigLayout("fill, insets 5 0 5 0"));
        UiUtils.setTitledBorder(mOtherOptionsPanel, "Other Options");
        mOtherOptionsPanel.add(mUncertaintyCheckbox, "wrap");

        mCompanyInfoButton = new PBButton("Company / Report Info");
        mCompanyInfoButton.addActionListener(e -> showCompanyInfoPanel());

        mAutoExportCheckbox = new PBCheckBox("Auto Export Result After Scan");
        // Auto export disables the file name field, because updateFileNameAvailability enables it
        // only in multi mode without auto export.
        mAutoExportCheckbox.addActionListener(e -> updateFileNameAvailability());

        PBButton exportButton = new PBButton("Export");
        exportButton.addActionListener(e -> {
            // The limit check parses the counter label, so it relies on updateMultiPdfCounter
            // having written a current integer there (the label starts at "0").
            if (mPdfMultiButton.isSelected() &&  Integer.parseInt(mPdfMultiSelectedCounterLabel.getText()) > MAX_MULTI_PDF_SELECTED_FIELDS) {
                JOptionPane.showMessageDialog(getRootPane(), "Number of selected fields exceeds the limit", "ERROR", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Checks run in order (field limit, beams, grades); the first one that fails shows its
            // error and leaves the dialog open.
            if (!mBeamsPanel.isNumberOfBeamsValid()) {
                JOptionPane.showMessageDialog(getRootPane(), "Invalid Number of Beams", "ERROR", JOptionPane.ERROR_MESSAGE);
                return;
            }

            if (!mFieldsPanel.isNumberOfGradesValid()) {
                JOptionPane.showMessageDialog(getRootPane(), "Invalid Num. of Grades to Display", "ERROR", JOptionPane.ERROR_MESSAGE);
                return;
            }

            String enteredFileName = mFileNameTextField.getText().trim();
            // An invalid name closes nothing and shows no message, the red background being the
            // only sign; mExportNow stays false, so getOutputFile returns null.
            if (!StringUtils.isEmptyString(enteredFileName) && !enteredFileName.contains("/") && !enteredFileName.contains("\\")) {
                mExportNow = true;
                doClose();
            } else {
                mExportNow = false;
            }
        });

        JPanel bottomPanel = new JPanel(new MigLayout("fill, insets 0"));
        bottomPanel.add(mAutoExportCheckbox, "wrap");
        bottomPanel.add(exportButton, "growx, hmin 40");

        JPanel fifthColumn = new JPanel(new MigLayout("fill, insets 0 10 2 0"));
        fifthColumn.add(testInfoScrollPane, "split 4, flowy, aligny top, growx, hmax 450, hmin 150");
        if (BaseFrame.mAnalyzerType != InstrumentInfo.NIR) {
            fifthColumn.add(mOtherOptionsPanel, "flowy, growx");
            fifthColumn.add(mCompanyInfoButton, "growx, hmin 40, wrap");
        }
        fifthColumn.add(bottomPanel, "aligny bottom");// align buttons at bottom

        JScrollPane fifthColumnScrollPane = new JScrollPane(fifthColumn);
        fifthColumnScrollPane.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        // EOF Options column under FieldsOrder Column

        // BUTTON LISTENERS
        mCsvButton.addActionListener(e -> {
            mFileNameTextField.setText(mCsvFileName);
            if (mPdfTestInfoPanel.isVisible())
                savePdfSettings();
            processModeChanged();
        });

        // Switching to PDF writes nothing into the template; processModeChanged loads the shared
        // sub-panels from the PDF settings instead.
        mPdfButton.addActionListener(e -> {
            mFileNameTextField.setText(mPdfFileName);
            processModeChanged();
        });

        // The counter is refreshed after the mode switch, because updateMultiPdfCounter does
        // nothing unless PDF Multi is already selected.
        mPdfMultiButton.addActionListener(e -> {
            mFileNameTextField.setText(mPdfMultiFileName);
            if (mPdfTestInfoPanel.isVisible())
                savePdfSettings();
            processModeChanged();
            updateMultiPdfCounter();
        });
        // BUTTON LISTENERS

        add(mTemplatesPanel, "split, sgy toppanel");
        add(typePanel, "split, sgy toppanel");
        add(outputPanel, "pushx, growx, sgy toppanel");
        add(BaseFrame.mAnalyzerType != InstrumentInfo.NIR ? mPdfMultiCounterPanel : new JPanel(), "split, wrap, sgy toppanel"); // empty panel as placeholder

        // "split 5" puts up to five columns in one row; NIR analyzers get only the fields, field
        // order and last column.
        add(fieldsScrollPane, "pushy, growy, aligny top, split 5");
        if (BaseFrame.mAnalyzerType != InstrumentInfo.NIR) {
            add(secondColumnScrollPane, "pushy, growy");
            add(thirdColumnScrollPane, "pushy, growy, wmin 200");
        }
        add(fieldsOrderScrollPane, "pushy, growy, aligny top, wmin 200");
        add(fifthColumnScrollPane, "pushy, growy, wmin 200");

        refreshUI();
    }

    /**
     * Visibility runs first because it reloads the sub-panels for the new mode; the file name
     * state and the chem element count then read the new mode.
     */
    private void processModeChanged() {
        updateComponentsVisibility();
        updateFileNameAvailability();
        updateChemElementsButtonText();
    }

    /**
     * Count = selected body fields + selected test info fields + (elements + selected formulas) ×
     * multiplier; for example 6 + 3 + (4 + 1) × 2 = 19 with uncertainty, which is under 24 and
     * keeps the normal colours. Uncertainty counts only when its checkbox is both enabled (multi
     * mode) and ticked.
     */
    private void updateMultiPdfCounter() {
        if (mPdfMultiButton.isSelected()) {
            boolean uncertainty = mUncertaintyCheckbox.isEnabled() && mUncertaintyCheckbox.isSelected();
            int uncertaintyMultiplier = uncertainty ? UNCERTAINTY_MULTIPLIER_SELECTED_FIELDS : 1;

            int count =
                mFieldsPanel.getNumberOfSelectedFields() +
                mMultiTestInfoPanel.getNumberOfSelectedFields() +
                (mCurrentTemplate.getChemElements().size()) * uncertaintyMultiplier +
                (mFormulasPanel.getNumberOfSelectedFields() * uncertaintyMultiplier);

            setMultiPdfCounterPanelState(count > MAX_MULTI_PDF_SELECTED_FIELDS);
            mPdfMultiSelectedCounterLabel.setText(Integer.toString(count));
        }
    }

    private void updateChemElementsButtonText() {
        // Single PDF counts the elements stored in the settings array; CSV and PDF Multi count the
        // current template's element list.
        final int count = mPdfButton.isSelected() ? mResultExportSettings.mSelectedElements.length : mCurrentTemplate.getChemElements().size();
        mChemElementsButton.setText("Chem Elements (" + count + ")");
    }

    /**
     * Red background and red number when over the limit; grey and blue otherwise.
     */
    private void setMultiPdfCounterPanelState(boolean error) {
        mPdfMultiCounterPanel.setBackground(error ? BaseFrame.PALE_RED : BaseFrame.LIGHT_GRAY);
        mPdfMultiSelectedCounterLabel.setForeground(error ? BaseFrame.MEDIUM_RED : BaseFrame.ICE_BLUE);
    }

    /**
     * The same controller goes into the settings; setData later hands mController to the formulas
     * panel, so it should be set before setData.
     */
    public void setController(ExportControllerInterface controller)
    {
        mController = controller;
        mResultExportSettings.setController(controller);
    }

    private void doSetOutputDir()
    {
        // The chooser opens at the last directory used, and an approved choice is written back
        // into the shared config, so the next chooser starts there; cancelling leaves the
        // destination unchanged.
        JFileChooser chooser = new JFileChooser(BaseFrame.mConfigs.lastExportReportDir);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("Select Output Directory");
        int retval = chooser.showDialog(mDialog, "Select");
        if (retval != JFileChooser.APPROVE_OPTION) {
            return;
        }

        BaseFrame.mConfigs.lastExportReportDir = chooser.getSelectedFile().getPath();
        mOutputDestination.setText(BaseFrame.mConfigs.lastExportReportDir);
    }

    private void updateFileNameAvailability() {
        // The name is editable only in CSV or PDF Multi without auto export; in single PDF it is
        // always disabled, matching refreshUI.
        mFileNameTextField.setEnabled(isMultiType() && !mAutoExportCheckbox.isSelected());
    }

    /**
     * Runs only after a successful Export: the Default template is updated in memory only, a named
     * template is also saved through the templates helper, and single PDF flushes its widgets into
     * the settings. User settings are then persisted, the remembered names cleared and the dialog
     * hidden.
     */
    private void doClose()
    {
        if (isMultiType()) {
            if (mCurrentTemplate.isDefault()) {
                updateTemplateFromUi();
            }
            else {
                doSaveSelectedTemplateToFile();
            }
        } else {
            savePdfSettings();
        }
        saveUserSettings();
        mCsvFileName = null;
        mPdfFileName = null;
        mPdfMultiFileName = null;
        if (mDialog != null) {
            mDialog.setVisible(false);
        }
    }

    /**
     * CSV and PDF Multi both draw their content from a template, so most template paths test this
     * instead of the single buttons.
     */
    private boolean isMultiType() {
        return mCsvButton.isSelected() || mPdfMultiButton.isSelected();
    }

    /**
     * Closing the window without Export resets an edited Default template to the template data and
     * reloads the widgets, so those edits do not carry over; the user settings, such as the chosen
     * format, are still persisted.
     */
    public void setDialog(JDialog dialog)
    {
        mDialog = dialog;
        // ensure that if Default Template was modified/customized it will be returned into initial state.
        mDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e)
            {
                super.windowClosing(e);
                if (mCurrentTemplate.isDefault()) {
                    TemplateUtils.resetToDefault(mCurrentTemplate, ResultExportUtil.getTemplateData());
                    updateUiFromTemplate();
                }
                saveUserSettings();
            }
        });
    }

    /**
     * The path is the destination label text, the platform separator and the trimmed name joined
     * together; the result is null unless the dialog was closed through Export.
     */
    public File getOutputFile()
    {
        if (mExportNow) {
            String fileName = mFileNameTextField.getText().trim();
            return new File(mOutputDestination.getText() + File.separator + fileName);
        }
        return null;
    }

    public void setSaveAsName(String dir, String saveAsName)
    {
        mOutputDestination.setText(dir);
        mFileNameTextField.setText(saveAsName);
    }

    public ResultExportSettings getResultExportSetting()
    {
        return mResultExportSettings;
    }

    /**
     * Reads the stored setting rather than the checkbox; the checkbox reaches the settings only
     * through saveUserSettings.
     */
    public boolean isAutoExport()
    {
        return mResultExportSettings.isSettingSelected("Auto Export");
    }

    public boolean isAutoExportNow()
    {
        return mExportNow;
    }

    /**
     * The mode is taken from the stored flags in the order CSV, PDF Multi, then PDF, so when
     * neither of the first two is set the panel falls back to PDF with the name field disabled.
     */
    public void refreshUI()
    {
        mExportNow = false;

        boolean autoExport = mResultExportSettings.isSettingSelected("Auto Export");
        mAutoExportCheckbox.setSelected(autoExport);
        if (mResultExportSettings.isSettingSelected("Export Csv")) {
            mCsvButton.setSelected(true);
            mFileNameTextField.setEnabled(!autoExport);

        } else if (mResultExportSettings.isSettingSelected("Export Pdf Multi")) {
            mPdfMultiButton.setSelected(true);
            mFileNameTextField.setEnabled(!autoExport);
            updateMultiPdfCounter();

        } else {
            mPdfButton.setSelected(true);
            mFileNameTextField.setEnabled(false);
        }

        // Null on the call from the constructor, before setData has selected a template.
        if (mCurrentTemplate != null) {
            mFieldsOrderPanel.updateUiFromTemplate(mCurrentTemplate.getAllBodySelectedFieldsSortedByIndex(), mPdfMultiButton.isSelected());
        }

        updateComponentsVisibility();
        updateChemElementsButtonText();
    }

    /**
     * Panels are enabled or disabled rather than hidden, except the two test info panels: action
     * levels only in CSV, beams in every mode except PDF Multi, company info only in PDF Multi.
     */
    private void updateComponentsVisibility()
    {
        boolean isCsv = mCsvButton.isSelected();
        boolean isPdfMulti = mPdfMultiButton.isSelected();
        boolean isMulti = isMultiType();

        UiUtils.enablePanel(mTemplatesPanel, isMulti);

        UiUtils.enablePanel(mChemElementsOrderPanel, isMulti);
        UiUtils.enablePanel(mSortDatePanel, isMulti);
        UiUtils.enablePanel(mUnitsPanel, isMulti);

        UiUtils.enablePanel(mFormulasPanel, isMulti);
        UiUtils.enablePanel(mActionLevelsPanel, isCsv);
        UiUtils.enablePanel(mFieldsOrderPanel, isMulti);

        UiUtils.enablePanel(mBeamsPanel, !isPdfMulti);
        mBeamsPanel.enableFields(!isPdfMulti);

        mMultiTestInfoPanel.setVisible(isMulti);
        mPdfTestInfoPanel.setVisible(!isMulti);

        // Reloads the shared sub-panels from whichever store the mode uses, so unsaved widget
        // edits from the previous mode are replaced.
        if (isMulti) {
            updateUiFromTemplate();
        } else {
            mFieldsPanel.updateUiFromSettings(mResultExportSettings);
            mBeamsPanel.updateUiFromSettings(mResultExportSettings);
            mPdfTestInfoPanel.updateUiFromSettings(mResultExportSettings);
        }

        mSaveTemplateButton.setEnabled(isMulti);
        mCompanyInfoButton.setEnabled(isPdfMulti);

        updateSaveButtonText();
        // Delete is possible only in multi mode and never for the Default template.
        mDeleteButton.setEnabled(isMulti && !mCurrentTemplate.isDefault());

        UiUtils.enablePanel(mOtherOptionsPanel, isMulti);
        mPdfMultiCounterPanel.setEnabled(isPdfMulti);
        mPdfMultiSelectedLabel.setEnabled(isPdfMulti);
        mPdfMultiSelectedCounterLabel.setEnabled(isPdfMulti);
        mPdfMultiMaxCounterLabel.setEnabled(isPdfMulti);
    }

    /**
     * A null testInfoFields makes the call return without changing anything; otherwise the
     * settings, template list and sub-panel listeners are replaced, and then the stored template
     * is selected and the widgets are refreshed.
     */
    public void setData(List<UserSetting> userSettings, List<Template> templates, Vector<? extends ITestInfoField> testInfoFields)
    {
        if (testInfoFields == null) {
            return;
        }
        mTestInfoFieldsFromDB = testInfoFields;

        mResultExportSettings.setUserSettings(userSettings);

        mCsvTemplates.clear();
        mCsvTemplates.addAll(templates);
        if (mCsvTemplates.isEmpty()) {
            mCsvTemplates.add(TemplateUtils.getDefaultTemplate(ResultExportUtil.getTemplateData()));
        }

        mFormulasPanel.setupUi(mController, (name, isSelected) -> {
            updateMultiPdfCounter();
        });

        // For a selection the template is updated before the index lookup, so that the newly
        // ticked field can be found among the template's test info entries; for a deselection the
        // lookup runs first, while the entry is still there, and the template is updated
        // afterwards.
        mMultiTestInfoPanel.setupUi(testInfoFields, (name, isSelected) -> {
            if (isMultiType()) {
                if (isSelected) {
                    updateTemplateFromUi();
                }

                int index = -1;
                for (ColumnItem item : mCurrentTemplate.getTestInfoFields()) {
                    if (item.getName().equals(name)) {
                        index = item.getIndex();
                        break;
                    }
                }

                if (!isSelected) {
                    updateTemplateFromUi();
                }

                if (mPdfMultiButton.isSelected()) {
                    updateMultiPdfCounter();
                }

                if (index != -1) {
                    mFieldsOrderPanel.handleFieldSelectionChanged(name, index, isSelected);
                }
            }
        });

        mPdfTestInfoPanel.setupUi(testInfoFields);

        mFieldsOrderPanel.setTestInfoNames(testInfoFields.stream().map(ITestInfoField::getName).collect(Collectors.toList()));


        // The combo is emptied and refilled from mCsvTemplates, then the stored template name is
        // selected, falling back as doTemplateSelected describes when it is missing.
        mTemplateComboBox.removeAllItems();
        mTemplateComboModel.removeAllElements();
        for (Template template : mCsvTemplates) {
            mTemplateComboModel.addElement(template.getName());
        }
        doTemplateSelected(mResultExportSettings.getSettingValue("Csv Template Name"));

        refreshUI();
    }

    public void setCsvFileName(String fileName) {
        mCsvFileName = fileName;
    }

    public void setPdfMultiFileName(String fileName) {
        mPdfMultiFileName = fileName;
    }

    public void setPdfFileName(String fileName) {
        mPdfFileName = fileName;
    }

    /**
     * A null name keeps the combo's current selection; an empty selection becomes "Default". When
     * the name is not found, the first template in mCsvTemplates is used. The Default template is
     * reset from the template data on every selection, so in-memory edits to it are dropped; then
     * stale test info entries are pruned and the widgets reloaded.
     */
    private void doTemplateSelected(String name)
    {
        if (name != null) {
            mTemplateComboBox.setSelectedItem(name);
        }

        if (mTemplateComboBox.getSelectedItem() == null) {
            name = "Default";
            mTemplateComboBox.setSelectedItem(name);
        }

        mCurrentTemplate = ResultExportUtil.getTemplateByName(mCsvTemplates, name);
        if (mCurrentTemplate == null) {
            mCurrentTemplate = mCsvTemplates.get(0);
        }
        if (mCurrentTemplate.isDefault()) {
            TemplateUtils.resetToDefault(mCurrentTemplate, ResultExportUtil.getTemplateData());
        }

        checkForUnusedTestInfoFields();
        updateUiFromTemplate();
        updateSaveButtonText();
        mDeleteButton.setEnabled(!mCurrentTemplate.isDefault());

        updateChemElementsButtonText();
        if (mPdfMultiButton.isSelected()) {
            updateMultiPdfCounter();
        }
    }

    /**
     * Removes, in place, the template's test info entries whose names are not among the fields
     * from setData; the ListIterator lets entries be removed during the loop without a
     * ConcurrentModificationException.
     */
    private void checkForUnusedTestInfoFields() {
        if (mCurrentTemplate != null) {
            List<ColumnItem> templateTestInfo = mCurrentTemplate.getTestInfoFields();
            ListIterator<ColumnItem> iterator = templateTestInfo.listIterator();
            while (iterator.hasNext()) {
                ColumnItem columnItem = iterator.next();
                if (!isContainTestInfoWithName(columnItem.getName())) {
                    iterator.remove(); // delete unused TestInfo form template
                }
            }
        }
    }

    /**
     * Exact, case-sensitive name match with a linear scan of the fields from setData.
     */
    private boolean isContainTestInfoWithName(String name) {
        return mTestInfoFieldsFromDB.stream().filter(item -> item.getName().equals(name)).findFirst().orElse(null) != null;
    }

    public Template getCurrentTemplate()
    {
        return mCurrentTemplate;
    }

    private void updateUiFromTemplate()
    {
        updateUiFromTemplate(mCurrentTemplate);
    }

    /**
     * Body fields, beams and test info come from the template in multi mode and from the settings
     * in single PDF; element order, sort order, units, formulas, action levels, field order and
     * uncertainty always come from the template, even when their panels are disabled.
     */
    public void updateUiFromTemplate(Template template)
    {
        if (template == null) {
            return;
        }

        if (isMultiType()) {
            mFieldsPanel.updateUiFromTemplate(template.getBodyFields(), mCsvButton.isSelected());
            mBeamsPanel.updateUiFromTemplate(template.getBeamsToExportCount(), template.getBeamFields());
            mMultiTestInfoPanel.updateUiFromTemplate(template.getTestInfoFields());
        } else {
            mFieldsPanel.updateUiFromSettings(mResultExportSettings);
            mBeamsPanel.updateUiFromSettings(mResultExportSettings);
            mPdfTestInfoPanel.updateUiFromSettings(mResultExportSettings);
        }

        mChemElementsOrderPanel.updateButtonsFromTemplate(template.getChemElementsSortOrderType());
        mSortDatePanel.updateButtonsFromTemplate(template.isSortOrderAscending());
        mUnitsPanel.updateUiFromTemplate(template.getUnits());
        mFormulasPanel.updateUiFromTemplate(template.getFormulas());

        mActionLevelsPanel.updateUiFromTemplate(template.getActionLevelAppTypeNames());

        mFieldsOrderPanel.updateUiFromTemplate(template.getAllBodySelectedFieldsSortedByIndex(), mPdfMultiButton.isSelected());

        mUncertaintyCheckbox.setSelected(template.isExportUncertainty());
    }

    public void updateTemplateFromUi()
    {
        updateTemplateFromUi(mCurrentTemplate);
    }

    /**
     * The reverse of updateUiFromTemplate: every panel writes into the given template, except
     * action levels and beams on LIBZ; the test info panel also receives the template's current
     * maximum column index.
     */
    private void updateTemplateFromUi(Template template)
    {
        mFieldsPanel.updateTemplateFromUi(template.getBodyFields());
        mChemElementsOrderPanel.updateTemplateFromButtons(template);
        mSortDatePanel.updateTemplateFromButtons(template);
        mUnitsPanel.updateTemplateFromUi(template.getUnits());
        mFormulasPanel.updateTemplateFromUi(template.getFormulas());

        if (!BaseFrame.isLIBZ()) {
            mActionLevelsPanel.updateTemplateFromUi(template);
            mBeamsPanel.updateTemplateFromUi(template);
        }
        mFieldsOrderPanel.updateTemplateFromUi(template.getAllBodySelectedFieldsSortedByIndex());
        mMultiTestInfoPanel.updateTemplateFromUi(template.getTestInfoFields(), template.getMaxIndex());

        template.setIsExportUncertainty(mUncertaintyCheckbox.isSelected());
    }

    /**
     * The widget values are copied into the current template before it is stored under its own
     * name, so the save includes unsaved edits.
     */
    private void doSaveSelectedTemplateToFile()
    {
        updateTemplateFromUi();
        ResultExportUtil.getTemplatesHelper().editTemplate(mCurrentTemplate.getName(), mCurrentTemplate);
    }

    /**
     * In multi mode the dialog edits the list returned by the template's getChemElements; in
     * single PDF it edits a copy of the settings array, which is written back only after the modal
     * dialog returns. The panel is sized from the root pane, for example 1000×700 gives 900×560.
     */
    private void showChemElementsPanel()
    {
        // dialog
        JDialog dialog = DialogManager.borrowAModalDialog();
        List<AtomicElement> chemElements = isMultiType() ? mCurrentTemplate.getChemElements() : new ArrayList<>(Arrays.asList(mResultExportSettings.mSelectedElements));
        ExportTemplateChemElementsPanel chemElementPanel = new ExportTemplateChemElementsPanel(dialog, chemElements);

        int height = (int) (getRootPane().getHeight() * 0.80);
        int width = (int) (getRootPane().getWidth() * 0.90);
        chemElementPanel.setPreferredSize(new Dimension(width, height));

        dialog.setModal(true);
        dialog.setTitle("Select Chem Elements");
        dialog.getContentPane().add(chemElementPanel);
        dialog.pack();
        dialog.setLocationRelativeTo(getRootPane());
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);

        // setVisible on the modal dialog blocks until it closes, so everything below runs with the
        // user's final element selection.
        DialogManager.returnsADialog(dialog);
        if (mPdfButton.isSelected()) {
            mResultExportSettings.mSelectedElements = chemElements.toArray(new AtomicElement[0]);
        }
        if (mPdfMultiButton.isSelected()) {
            updateMultiPdfCounter();
        }
        updateChemElementsButtonText();
    }

    /**
     * Copies the single PDF widgets into the settings object; they are persisted only later, by
     * saveUserSettings.
     */
    private void savePdfSettings()
    {
        mFieldsPanel.updateSettingsFromUi(mResultExportSettings);
        mBeamsPanel.updateSettingsFromUi(mResultExportSettings);
        mPdfTestInfoPanel.updateSettingsFromUi(mResultExportSettings);
    }

    /**
     * The new template starts from the default template data, takes its chem elements from the
     * current template and every other value from the widgets, then is registered with the
     * templates helper, the combo and mCsvTemplates before it becomes the selected template.
     */
    private void showCreateTemplateDialog()
    {
        // dialog
        JDialog dialog = DialogManager.borrowAModalDialog();

        JPanel savePanel = new JPanel(new MigLayout("fill"));
        JLabel title = new JLabel("Please enter name for new template:");
        JTextField templateName = new JTextField();

        PBButton positiveButton = new PBButton("Create");
        positiveButton.setEnabled(false);
        positiveButton.setForeground(Color.WHITE);
        positiveButton.setBackground(BaseFrame.ICE_BLUE);
        positiveButton.setFont(new Font("Helvetica", Font.BOLD, 12));
        positiveButton.addActionListener(actionEvent -> {
            // create new Template using current filters/settings
            String name = templateName.getText();
            Template newTemplate = TemplateUtils.getDefaultTemplate(ResultExportUtil.getTemplateData());
            newTemplate.setName(name);
            newTemplate.setChemElements(mCurrentTemplate.getChemElements());
            updateTemplateFromUi(newTemplate);

            ResultExportUtil.getTemplatesHelper().addTemplate(newTemplate);
            mTemplateComboModel.addElement(newTemplate.getName());
            mCsvTemplates.add(newTemplate);

            // make it as current Template
            doTemplateSelected(templateName.getText());

            DialogManager.returnsADialog(dialog);
        });

        PBButton negativeButton = new PBButton("Cancel");
        negativeButton.addActionListener(actionEvent -> {
            DialogManager.returnsADialog(dialog);
        });

        savePanel.add(title, "wrap");
        savePanel.add(templateName, "push, grow, wrap");
        savePanel.add(positiveButton, "gapy 10, split 2, align right");
        savePanel.add(negativeButton, "gapy 10, align right");

        // Names are captured once when the dialog opens; Create is enabled only while the typed
        // name is non-empty and not among them, checked on each key release.
        List<String> existedNames = ResultExportUtil.getTemplateNames(mCsvTemplates);
        templateName.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt)
            {
                String name = templateName.getText();
                positiveButton.setEnabled(!name.isEmpty() && !existedNames.contains(name));
            }
        });

        dialog.setModal(true);
        dialog.setTitle("Create New Template");
        dialog.getContentPane().add(savePanel);
        dialog.pack();
        dialog.setLocationRelativeTo(getRootPane());
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);

        DialogManager.returnsADialog(dialog);
    }


    /**
     * Asks for confirmation, then removes the current template from mCsvTemplates, switches to
     * Default, deletes it through the templates helper and finally drops its combo entry.
     */
    private void showDeleteDialog()
    {
        // dialog
        JDialog dialog = DialogManager.borrowAModalDialog();

        JPanel deletePanel = new JPanel(new MigLayout("fill"));
        JLabel title = new JLabel("Do you want to delete template '" + mCurrentTemplate.getName() + "'?");

        PBButton positiveButton = new PBButton("Delete");
        positiveButton.setForeground(Color.WHITE);
        positiveButton.setBackground(BaseFrame.ICE_BLUE);
        positiveButton.setFont(new Font("Helvetica", Font.BOLD, 12));
        positiveButton.addActionListener(actionEvent -> {
            if (mCurrentTemplate != null) {
                mCsvTemplates.remove(mCurrentTemplate);

                // keep the name because switching the selection changes the current template
                String templateToDeleteName = mCurrentTemplate.getName();

                // switch to default template in case when we deleting current active one
                doTemplateSelected("Default");

                // actually remove the template and its combo-box entry
                ResultExportUtil.getTemplatesHelper().deleteTemplate(templateToDeleteName);
                // The combo entry is removed only after Default is selected, so the entry being
                // removed is no longer the combo's selection.
                mTemplateComboModel.removeElement(templateToDeleteName);
            }

            DialogManager.returnsADialog(dialog);
        });

        PBButton negativeButton = new PBButton("Cancel");
        negativeButton.addActionListener(actionEvent -> {
            DialogManager.returnsADialog(dialog);
        });

        deletePanel.add(title, "wrap");
        deletePanel.add(positiveButton, "gapy 10, split 2, align right");
        deletePanel.add(negativeButton, "gapy 10, align right");

        dialog.setModal(true);
        dialog.setTitle("Delete Template");
        dialog.getContentPane().add(deletePanel);
        dialog.pack();
        dialog.setLocationRelativeTo(getRootPane());
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);

        DialogManager.returnsADialog(dialog);
    }

    /**
     * Stores the format flags, the auto export choice and the selected template name, which
     * refreshUI and setData read back the next time the panel is filled.
     */
    private void saveUserSettings() {
        mResultExportSettings.setSettingSelected("Auto Export", mAutoExportCheckbox.isSelected());
        mResultExportSettings.setSettingSelected("Export Csv", mCsvButton.isSelected());
        mResultExportSettings.setSettingSelected("Export Pdf", mPdfButton.isSelected());
        mResultExportSettings.setSettingSelected("Export Pdf Multi", mPdfMultiButton.isSelected());
        mResultExportSettings.setSettingValue("Csv Template Name", (String) mTemplateComboBox.getSelectedItem());
        mResultExportSettings.persistSettings();
    }

    /**
     * The Default template cannot be saved over, so the button offers "New" for it and "Save" for
     * any other template.
     */
    private void updateSaveButtonText()
    {
        mSaveTemplateButton.setText(mCurrentTemplate != null && mCurrentTemplate.isDefault() ? "New" : "Save");
    }

    /**
     * A new company info panel is built each time and receives the current template; the dialog is
     * modal, so this method returns only after it closes.
     */
    private void showCompanyInfoPanel()
    {
        // dialog
        JDialog dialog = DialogManager.borrowAModalDialog();
        mCompanyInfoPanel = new ExportTemplateCompanyInfoPanel(dialog, mCurrentTemplate);
        dialog.setModal(true);
        dialog.setTitle("Company / Report Info");
        dialog.getContentPane().add(mCompanyInfoPanel);
        dialog.pack();
        dialog.setLocationRelativeTo(getRootPane());
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
        DialogManager.returnsADialog(dialog);
    }
}
