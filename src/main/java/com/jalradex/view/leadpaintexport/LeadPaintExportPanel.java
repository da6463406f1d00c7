/*
 * Lets the user pick lead paint test results, either by a date range or by a Job Number value, and
 * export them as one PDF report or one CSV file. The user also fills in the report's header, site
 * and report details and chooses which readings and columns to include. Events on the global
 * EventBus drive template save and load, switching between PDF and CSV, and the export itself.
 * onDisplay rebuilds the column list and the job list each time the panel is shown. Export runs in
 * a background task that reads the form back through anonymous provider and options objects. The
 * main shared state is mExportFormat, mMaxFieldsNumber, the mInitializingJobs guard, and the
 * mStartDate/mEndDate span of the selected results, which is widened while the selection is read
 * and cleared after the export work.
 */
package com.jalradex.view.leadpaintexport;

import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.jalradex.ActionLevelResult;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.MainFrame;
import com.jalradex.StringUtils;
import com.jalradex.Unit;
import com.jalradex.common.LeadPaintExportTemplate;
import com.jalradex.components.AnalysisResultCheckBox;
import com.jalradex.components.DateRangePanel;
import com.jalradex.components.TestInfoFieldCheckBox;
import com.jalradex.controllers.DisplaySettingsController;
import com.jalradex.controllers.ExportController;
import com.jalradex.events.LeadPaintPanelEvent;
import com.jalradex.events.LoadSelectedTemplateEvent;
import com.jalradex.events.SaveTemplateEvent;
import com.jalradex.export.NgExportUtils;
import com.jalradex.export.NgLeadPaintCsvExport;
import com.jalradex.export.NgLeadPaintPdfMultipleExport;
import com.jalradex.ngdata.PdfImageEntity;
import com.jalradex.ngdata.model.IAnalysisResult;
import com.jalradex.ngdata.model.IAnalysisResultDescriptor;
import com.jalradex.ngdata.model.IDisplaySettings;
import com.jalradex.ngdata.model.IFormattedChemResult;
import com.jalradex.ngdata.model.IFormattedTestResult;
import com.jalradex.ngdata.model.IMultipleExportAssetProvider;
import com.jalradex.ngdata.model.IResultsDescriptorIterator;
import com.jalradex.ngdata.model.ITestInfoField;
import com.jalradex.results.TestResultFormatter;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.JSONConfigFile;
import com.jalradex.utils.OverlayLoadingBackgroundTask;
import com.jalradex.utils.ResultExportUtil;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.utils.UiUtils;
import com.jalradex.view.CheckBoxList;
import com.jalradex.view.DisplayInterface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.calendar.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

///////////////////////////////////////////////////////////////
////////////////////// Lead Paint Export /////////////////////
///////////////////////////////////////////////////////////////

public class LeadPaintExportPanel extends JPanel implements DisplayInterface, DateRangePanel.DateRangeSelectedListener
{
    private static final Logger logger = LoggerFactory.getLogger(LeadPaintExportPanel.class);

    /**
     * Fully transparent colour (alpha 0), passed as both colour arguments of the logo close
     * button's icon.
     */
    private static final Color TRANSPARENT_COLOR = new Color(0, 0, 0, 0);
    /**
     * Caps on the number of selected columns. CSV allows two more than PDF, which matches the two
     * CSV-only columns, Action Level and Classification Level, that the format-change handler
     * inserts.
     */
    private static final int FIELDS_MAX_NUMBER_PDF = 16;
    private static final int FIELDS_MAX_NUMBER_CSV = 18;

    /**
     * Compared case-insensitively with test info field names in onDisplay; the values of the
     * matching field fill the job number combo.
     */
    public static final String JOB_NUMBER = "Job Number";
    /**
     * Compared with a result's model name in isResultValidForExport; results of this model are
     * kept or dropped by the PCS Cal checkbox instead of by their lead action level.
     */
    public static final String PCS_CAL_MODEL = "PCS Cal";

    private JPanel mLeftPanel;
    private JRadioButton mDateFilterButton, mJobFilterButton;
    private JButton mSelectAllButton;
    // Job and date filtering
    private JPanel mJobFilterPanel;
    private JLabel mJobNumFilter;
    /**
     * True while the job combo model is being rebuilt. Adding or removing elements can change the
     * combo's selected item and fire its action listener, and selectJobNumber checks this flag so
     * a rebuild does not start a database query for every element.
     */
    private boolean mInitializingJobs = false;
    private JComboBox mSelectJobNumCombo;
    private DefaultComboBoxModel mSelectJobNumModel;
    private DateRangePanel mDateRangePanel;
    // Display Tests list
    private JScrollPane mResultScrollPane;
    /**
     * One checkbox per loaded result. The list's selection is what getCheckedAnalysisResults reads
     * at export time.
     */
    private DefaultListModel<JCheckBox> mResultModel;
    private CheckBoxList mResultCheckBoxes;

    private JButton mSortableButton;

    // Mid panel
    private JPanel mMidPanel;
    // Custom Logo upload
    private JButton mCustomLogo;
    private JPanel mLogoPanel;
    private JLabel mLogoName;
    private JTextField mLogoFileName;
    private JButton mLogoCloseButton, mLogoFolderButton;
    // JLabel used to have full File path... JTextfield only for filename.
    private JLabel mLogoFilePath;
    // Expandable Model Panels
    //  - Header / Inspection Company
    private JPanel mHeader;
    private JLabel mHeaderName, mHeaderStreet, mHeaderCity, mHeaderState, mHeaderZip;
    private JCheckBox mFooterBetweenPages;
    private JTextField mHeaderNameField, mHeaderStreetField, mHeaderCityField, mHeaderStateField, mHeaderZipField;
    //  - Inspection Sites
    private JPanel mFooter;
    private JLabel mFooterName, mFooterStreet, mFooterCity, mFooterState, mFooterZip;
    private JTextField mFooterNameField, mFooterStreetField, mFooterCityField, mFooterStateField, mFooterZipField;
    //  - Report info
    private JPanel mReportPanel;
    private JLabel mReportTitle, mReportNum, mAnalyzer, mNotes;
    private JTextField mReportTitleField, mReportNumField, mAnalyzerField;
    private JTextArea mNotesTextArea;

    // Right Panel
    // - Include readings
    private JPanel mRightPanel, mFieldsPanel;
    /**
     * Holds the column checkboxes in display order. getCheckedFieldNames returns the selected ones
     * in this order, so the model order is the column order handed to the exporters, and the
     * Reorder button lets the user drag to change it.
     */
    private DefaultListModel mFieldsModel;
    private CheckBoxList mFieldsBoxes;

    private JCheckBox mPosReadingsCheckBox, mNegReadingsCheckBox, mInconclusiveCheckBox, mPcsCalCheckbox;
    // - Additional Options
    private JCheckBox mColorResultsCheckBox;
    //Fields
    private JCheckBox mTestModeCheckBox, mTestNumCheckBox, mTestResultCheckBox, mTestLeadCheckBox, mTestDateTimeCheckBox;
    private JCheckBox mClassificationLevelCheckBox, mActionLevelCheckBox;
    /**
     * Current selection cap. It is switched by the format-change event and used both for the
     * "n/max Selected" title and for the auto-selection limit in onDisplay.
     */
    private int mMaxFieldsNumber = FIELDS_MAX_NUMBER_PDF;

    // Export helpers
    private long mStartDate = -1L, mEndDate = -1L;
    /**
     * Default level strings computed in onDisplay and handed to the PDF export through the asset
     * provider; they are empty until the panel has been displayed once.
     */
    private String mActionLevel = "";
    private String mClassificationLevel = "";

    /**
     * Starts as PDF and is changed only by the format-change event. It decides which columns
     * onDisplay offers and which branch doMultipleTestsExport takes.
     */
    private ResultExportUtil.ExportFormat mExportFormat;

    /**
     * Only the first onDisplay seeds the date range from the latest lead paint test; later
     * displays keep whatever range the user left.
     */
    private boolean mIsFirstOpened = true;

    @Inject
    EventBus mGlobalEventBus;

    @Inject
    void setGlobalEventBus(EventBus eventBus)
    {
        mGlobalEventBus = eventBus;
        mGlobalEventBus.register(this);
    }

    /**
     * Builds all three columns up front and defaults the format to PDF. The field list stays empty
     * until onDisplay fills it.
     */
    public LeadPaintExportPanel()
    {
        mExportFormat = ResultExportUtil.ExportFormat.Pdf;

        // Insets of 5/10/10/20 logical pixels, three filling columns at 26%, 37% and 37%, and one
        // row that takes all the height.
        setLayout(new MigLayout("ins 5lp 10lp 10lp 20lp", "[fill, 26%][fill, 37%][fill, 37%]", "[fill, grow]"));

        // All three panels must be built before they are added below; the mid panel in particular
        // is wrapped in a scroll pane that needs the finished mMidPanel.
        buildLeftPanel();

        buildMidPanel();

        buildRightPanel();

        add(mLeftPanel, "grow, gap 0");

        // Make mid panel scrollable
        JScrollPane midPanelScrollPane = new JScrollPane(mMidPanel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
        );
        midPanelScrollPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(midPanelScrollPane, "grow, gap 50lp 5lp 20lp 0");

        add(mRightPanel, "grow, gap 20lp 30lp 20lp 0");
    }

    /**
     * Snapshots the current form with getExportTemplate and writes it as JSON to "<export
     * dir>/<template name>.json", replacing any file of that name. Any exception becomes a log
     * entry and a failure dialog. Guava's EventBus calls this on the posting thread; unlike
     * onLeadPaintPanelEvent, it is not moved to the Swing event thread.
     */
    @Subscribe
    public void onTemplateSaved(SaveTemplateEvent event)
    {
        String message = "Export Template: " + event.mTemplateName;
        try
        {
            LeadPaintExportTemplate leadPaintTemplate = getExportTemplate();
            File file = new File(LeadPaintExportUtils.getExportDir() + File.separator + event.mTemplateName + ".json");
            JSONConfigFile<LeadPaintExportTemplate> jsonConfigFile = new JSONConfigFile<>(file);
            // Clears a read-only flag on an existing file so the overwrite can succeed. The
            // boolean result is ignored, and for a file that does not exist yet this changes
            // nothing.
            file.setWritable(true);
            jsonConfigFile.overWriteSave(leadPaintTemplate);
            MainFrame.showMessageDialog(message + " saved successfully");
        }
        catch (Exception e)
        {
            logger.error("Exception while saving template file: " + e.toString());
            MainFrame.showMessageDialog(message + " failed to save!");
        }
    }

    /**
     * An empty name or the "-- Select Template --" placeholder resets the form with
     * setDefaults(false), which keeps the column list and job list. Any other name loads "<export
     * dir>/<name>.json" and applies it through loadTemplate. Only IOException is caught here.
     */
    @Subscribe
    public void onLoadTemplate(LoadSelectedTemplateEvent event)
    {
        String selectedTemplate = event.mSelectedTemplate;
        if (!selectedTemplate.isEmpty() && !selectedTemplate.equals("-- Select Template --"))
        {
            try
            {
                File file = new File(LeadPaintExportUtils.getExportDir() + File.separator + selectedTemplate + ".json");
                JSONConfigFile<LeadPaintExportTemplate> jsonConfigFile = new JSONConfigFile<>(file);
                LeadPaintExportTemplate leadPaintTemplate = jsonConfigFile.load(LeadPaintExportTemplate.class);
                loadTemplate(leadPaintTemplate);
            }
            catch (IOException e)
            {
                logger.error("Exception while reading template file: " + e.toString());
                MainFrame.showMessageDialog("Export Template: " + selectedTemplate + " failed to load!");
            }
        } else
        {
            setDefaults(false);
        }
    }

    /**
     * Copies a template's values into the form. Column selection is rebuilt by matching each
     * checkbox's label text, so the switch labels must stay identical to the labels created in
     * buildRightPanel, or those columns silently fall to the default case.
     */
    private void loadTemplate(LeadPaintExportTemplate template)
    {
        // Set Text Fields
        mLogoFileName.setText(template.logoFileName);
        mLogoFilePath.setText(template.logoFilePath);
        mHeaderNameField.setText(template.headerName);
        mHeaderStreetField.setText(template.headerStreetAddress);
        mHeaderCityField.setText(template.headerCity);
        mHeaderStateField.setText(template.headerState);
        mHeaderZipField.setText(template.headerZipCode);
        mFooterBetweenPages.setSelected(template.isFooterBetweenPages);
        mFooterNameField.setText(template.footerName);
        mFooterStreetField.setText(template.footerStreetAddress);
        mFooterCityField.setText(template.footerCity);
        mFooterStateField.setText(template.footerState);
        mFooterZipField.setText(template.footerZipCode);
        mReportTitleField.setText(template.reportTitle);
        mReportNumField.setText(template.reportNum);
        mAnalyzerField.setText(template.analyzer);
        mNotesTextArea.setText(template.notes);

        //Set Checkboxes
        List<Integer> selectedIndexes = new ArrayList<>();

        if (mFieldsBoxes != null)
        {
            for (int i = 0; i < mFieldsModel.getSize(); i++)
            {
                JCheckBox checkbox = (JCheckBox) mFieldsModel.getElementAt(i);

                boolean isSelected;

                switch (checkbox.getText())
                {
                    case "Test #":
                        isSelected = template.isTestNumEnabled;
                        break;
                    case "Result":
                        isSelected = template.isTestResultEnabled;
                        break;
                    case "Lead":
                        isSelected = template.isTestLeadEnabled;
                        break;
                    case "Mode":
                        isSelected = template.isTestModeEnabled;
                        break;
                    case "Date/Time":
                        isSelected = template.isTestDateTimeEnabled;
                        break;
                    case "Action Level":
                        isSelected = template.isActionLevelEnabled;
                        break;
                    case "Classification Level":
                        isSelected = template.isClassificationLevelEnabled;
                        break;
                    default:
                        // Test info field columns are not stored in the template, so they keep
                        // their current selection state.
                        isSelected = checkbox.isSelected();
                        break;
                }

                if (isSelected)
                {
                    selectedIndexes.add(i);
                }
            }
            // Replaces the whole list selection in one call; the selection listener then updates
            // the "n/max Selected" title.
            mFieldsBoxes.setSelectedIndices(selectedIndexes.stream().mapToInt(i -> i).toArray());
        }
        // Reading filters and colorize are restored after the columns. The footer checkbox was
        // restored with the text fields above.
        mColorResultsCheckBox.setSelected(template.isColorizeEnabled);
        mPosReadingsCheckBox.setSelected(template.isPositiveEnabled);
        mNegReadingsCheckBox.setSelected(template.isNegativeEnabled);
        mInconclusiveCheckBox.setSelected(template.isInconclusiveEnabled);
        mPcsCalCheckbox.setSelected(template.isPcsCalEnabled);
    }

    /**
     * Builds a template from the current form. Each column flag is read from that checkbox's own
     * selected state. Test info field columns and the column order are not captured, so loading a
     * template cannot restore them.
     */
    private LeadPaintExportTemplate getExportTemplate()
    {
        final LeadPaintExportTemplate template = new LeadPaintExportTemplate();
        template.logoFileName = mLogoFileName.getText();
        template.logoFilePath = mLogoFilePath.getText();
        template.headerName = mHeaderNameField.getText();
        template.headerStreetAddress = mHeaderStreetField.getText();
        template.headerCity = mHeaderCityField.getText();
        template.headerState = mHeaderStateField.getText();
        template.headerZipCode = mHeaderZipField.getText();
        template.isFooterBetweenPages = mFooterBetweenPages.isSelected();
        template.footerName = mFooterNameField.getText();
        template.footerStreetAddress = mFooterStreetField.getText();
        template.footerCity = mFooterCityField.getText();
        template.footerState = mFooterStateField.getText();
        template.footerZipCode = mFooterZipField.getText();
        template.reportTitle = mReportTitleField.getText();
        template.reportNum = mReportNumField.getText();
        template.analyzer = mAnalyzerField.getText();
        template.notes = mNotesTextArea.getText();
        template.isTestNumEnabled = mTestNumCheckBox.isSelected();
        template.isTestModeEnabled = mTestModeCheckBox.isSelected();
        template.isTestResultEnabled = mTestResultCheckBox.isSelected();
        template.isTestLeadEnabled = mTestLeadCheckBox.isSelected();
        template.isTestDateTimeEnabled = mTestDateTimeCheckBox.isSelected();
        template.isClassificationLevelEnabled = mClassificationLevelCheckBox.isSelected();
        template.isActionLevelEnabled = mActionLevelCheckBox.isSelected();
        template.isColorizeEnabled = mColorResultsCheckBox.isSelected();
        template.isPositiveEnabled = mPosReadingsCheckBox.isSelected();
        template.isNegativeEnabled = mNegReadingsCheckBox.isSelected();
        template.isInconclusiveEnabled = mInconclusiveCheckBox.isSelected();
        template.isPcsCalEnabled = mPcsCalCheckbox.isSelected();

        return template;
    }

    /**
     * Builds the filter controls and the result list. The two radio buttons are not in a
     * ButtonGroup; each listener unselects the other button, which keeps them mutually exclusive.
     */
    private void buildLeftPanel()
    {
        mLeftPanel = new JPanel(new MigLayout("fill, ins 0"));

        // Filter Selection
        mDateFilterButton = new JRadioButton("Filter By Date");
        // Switching to the date filter reruns the date query, because the list may still hold
        // job-filtered results.
        mDateFilterButton.addActionListener(l ->
        {
            mJobFilterButton.setSelected(false);
            mJobFilterPanel.setVisible(false);
            mDateRangePanel.setVisible(true);
            // need to update the Results too
            onDateRangeSelected(mDateRangePanel.getStartDate(), mDateRangePanel.getEndDate());
        });
        mDateFilterButton.setSelected(true);
        mJobFilterButton = new JRadioButton("Filter By Job Number");
        // Switching to the job filter queries for whatever job is currently selected in the combo,
        // with the same guards as a combo change.
        mJobFilterButton.addActionListener(l ->
        {
            mDateFilterButton.setSelected(false);
            mDateRangePanel.setVisible(false);
            mJobFilterPanel.setVisible(true);
            // need to update the Results too
            selectJobNumber();
        });

        // Results box, Select All/Deselect All
        mSelectAllButton = new JButton("Select All");
        mSelectAllButton.setFont(UiUtils.getPlainHelveticaFont(13));
        // Toggles between selecting every row (indices 0 to size-1) and clearing the selection.
        // The selection listener below also sets the label, so the label follows the selection
        // however it changes.
        mSelectAllButton.addActionListener(l ->
        {
            if (mResultCheckBoxes.isSelectionEmpty())
            {
                mResultCheckBoxes.getSelectionModel().setSelectionInterval(0, mResultModel.size() - 1);
                mSelectAllButton.setText("Deselect All");
            } else
            {
                mResultCheckBoxes.clearSelection();
                mSelectAllButton.setText("Select All");
            }
        });
        // Date range filtering
        mDateRangePanel = new DateRangePanel();
        // Date changes in this panel arrive at onDateRangeSelected.
        mDateRangePanel.setListener(this);
        mDateRangePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.lightGray), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // Job Filtering
        mJobFilterPanel = new JPanel(new MigLayout("fill"));
        mJobFilterPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.lightGray), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        mJobNumFilter = new JLabel("Job Number:");

        mSelectJobNumModel = new DefaultComboBoxModel();
        mSelectJobNumCombo = new JComboBox(mSelectJobNumModel);
        // Fires on user picks and also when the model's selected item changes during a rebuild;
        // selectJobNumber uses mInitializingJobs to tell them apart.
        mSelectJobNumCombo.addActionListener(l -> selectJobNumber());

        mJobFilterPanel.add(mJobNumFilter, "pushx, growx, split");
        mJobFilterPanel.add(mSelectJobNumCombo, "pushx, growx, w 70%");

        // Hidden until the job filter is chosen. With "hidemode 3" a hidden panel takes no space,
        // and the shared "sgy filterPanel" height keeps the result list from shifting when the two
        // filter panels swap.
        mJobFilterPanel.setVisible(false);
        // Query results
        mResultModel = new DefaultListModel<>();
        mResultCheckBoxes = new CheckBoxList(mResultModel);
        // Keeps the Select All/Deselect All label in step with the selection. Events still
        // adjusting (for example during a mouse drag) are ignored, and only the final state
        // updates the label.
        mResultCheckBoxes.getSelectionModel().addListSelectionListener(l ->
        {
            if (!l.getValueIsAdjusting())
            {
                if (mResultCheckBoxes.isSelectionEmpty())
                {
                    mSelectAllButton.setText("Select All");
                } else
                {
                    mSelectAllButton.setText("Deselect All");
                }
            }
        });

        mResultScrollPane = new JScrollPane(mResultCheckBoxes,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
        );
        mResultScrollPane.setViewportBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        mLeftPanel.add(mDateFilterButton, "split 3");
        mLeftPanel.add(mJobFilterButton);
        mLeftPanel.add(mSelectAllButton, "h pref + 15lp, w pref + 20lp, wrap");
        mLeftPanel.add(mDateRangePanel, "growx, hidemode 3, sgy filterPanel, sgx leftCol, wrap");
        mLeftPanel.add(mJobFilterPanel, "growx, hidemode 3, sgy filterPanel, sgx leftCol, wrap");
        // Fills the remaining space but caps the list width at 1.75 times its preferred width.
        mLeftPanel.add(mResultScrollPane, "push, grow, sgx leftCol, wmax pref * 1.75");
    }

    /**
     * Builds the middle column: a logo button that swaps with the logo chooser panel, followed by
     * the header, site and report sections.
     */
    private void buildMidPanel()
    {
        // Mid Panel
        mMidPanel = new JPanel(new MigLayout("fill, ins 5lp"));

        // Custom Logo upload
        mCustomLogo = new JButton("Attach Custom Logo");
        mCustomLogo.setFont(new Font("Helvetica", Font.PLAIN, 13));
        // Only swaps which component is visible; no file is chosen until the "..." button is used.
        mCustomLogo.addActionListener(l ->
        {
            mCustomLogo.setVisible(false);
            mLogoPanel.setVisible(true);
        });

        mLogoPanel = new JPanel(new MigLayout("fill, ins 0"));
        mLogoPanel.setVisible(false);

        mLogoName = new JLabel("Name:");
        mLogoFileName = new JTextField();
        mLogoFileName.setEditable(false);
        mLogoCloseButton = new JButton();
        mLogoCloseButton.getUI();
        mLogoCloseButton.setIcon(new UiUtils.CustomFlatWindowCloseIcon(new Dimension(20, 20), TRANSPARENT_COLOR, TRANSPARENT_COLOR));
        mLogoCloseButton.addActionListener(l ->
        {
            mLogoPanel.setVisible(false);
            mCustomLogo.setVisible(true);
        });

        mLogoFolderButton = new JButton("...");
        mLogoFolderButton.addActionListener(l ->
        {
            JFileChooser chooser = new JFileChooser(MainFrame.getFullPathToJalradexFolder());
            // Any return value other than 0 (JFileChooser.APPROVE_OPTION), meaning cancel or an
            // error, leaves the current logo unchanged.
            if (chooser.showOpenDialog(MainFrame.mLayeredPane) != 0)
            {
                return;
            }

            File chosenFile = chooser.getSelectedFile();
            if (chosenFile != null)
            {
                // The text field shows just the file name; the label keeps the absolute path that
                // getCompanyLogo later opens.
                mLogoFileName.setText(chosenFile.getName());
                mLogoFilePath.setText(chosenFile.getAbsolutePath());
            }
        });
        mLogoFilePath = new JLabel();
        mLogoFilePath.setFont(UiUtils.getPlainHelveticaFont(13));
        mLogoFilePath.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        JScrollPane filePathScrollPane = UiUtils.addScrollPane(mLogoFilePath);
        filePathScrollPane.setPreferredSize(filePathScrollPane.getSize());

        mLogoPanel.add(mLogoName, "w pref + 10px, split");
        mLogoPanel.add(mLogoFileName, "growx");
        mLogoPanel.add(mLogoCloseButton, "w pref + 5px, wrap");
        mLogoPanel.add(mLogoFolderButton, "split, w pref + 10px");
        mLogoPanel.add(filePathScrollPane, "grow");

        // - Header / Inspection Company
        mHeader = new JPanel(new MigLayout("fill"));
        mHeader.setBorder(UiUtils.getTitledBorder("Header / Inspection Company Information"));

        mHeaderName = UiUtils.getLabel("Name");
        mHeaderStreet = UiUtils.getLabel("Street Address:");
        mHeaderCity = UiUtils.getLabel("City:");
        mHeaderState = UiUtils.getLabel("State:");
        mHeaderZip = UiUtils.getLabel("Zip code:");

        mHeaderNameField = UiUtils.getTextField("");
        mHeaderStreetField = UiUtils.getTextField("");
        mHeaderCityField = UiUtils.getTextField("");
        mHeaderStateField = UiUtils.getTextField("");
        // Created with five digits so its preferred size fits a zip code. That size is then locked
        // and the text cleared, so the field keeps that width once empty.
        mHeaderZipField = UiUtils.getTextField("12345");
        mHeaderZipField.setPreferredSize(mHeaderZipField.getPreferredSize());
        mHeaderZipField.setText("");

        mFooterBetweenPages = UiUtils.createCheckBox("Include footer between pages");

        {
            // "split" lets a label and its field share one cell, and the size group gives every
            // header label the same width so the fields line up.
            final String headerLabelConstraints = "w pref + 10px, split, sg headlabels";
            final String headerFieldConstraints = "push, grow, sg headerField1, wrap";

            mHeader.add(mHeaderName, headerLabelConstraints);
            mHeader.add(mHeaderNameField, headerFieldConstraints);

            mHeader.add(mHeaderStreet, headerLabelConstraints);
            mHeader.add(mHeaderStreetField, headerFieldConstraints);

            mHeader.add(mHeaderCity, headerLabelConstraints);
            mHeader.add(mHeaderCityField, headerFieldConstraints);

            mHeader.add(mHeaderState, headerLabelConstraints);
            // The state row also holds the zip label and the narrow zip field, so it wraps only
            // after the zip field.
            mHeader.add(mHeaderStateField, "push, grow");
            mHeader.add(mHeaderZip, "w pref + 10px");
            mHeader.add(mHeaderZipField, "pushy, growy, w pref + 15px, wrap");

            mHeader.add(mFooterBetweenPages, "push, grow, span");
        }

        // - Inspection Sites
        mFooter = new JPanel(new MigLayout("fill"));
        mFooter.setBorder(UiUtils.getTitledBorder("Inspection Site Information"));

        mFooterName = UiUtils.getLabel("Name");
        mFooterStreet = UiUtils.getLabel("Street Address:");
        mFooterCity = UiUtils.getLabel("City:");
        mFooterState = UiUtils.getLabel("State:");
        mFooterZip = UiUtils.getLabel("Zip code:");
        mFooterZip.setHorizontalTextPosition(SwingConstants.RIGHT);

        mFooterNameField = UiUtils.getTextField("");
        mFooterStreetField = UiUtils.getTextField("");
        mFooterCityField = UiUtils.getTextField("");
        mFooterStateField = UiUtils.getTextField("");
        // Same sizing approach as the header zip field: measured with five digits, then locked and
        // cleared.
        mFooterZipField = UiUtils.getTextField("12345");
        mFooterZipField.setPreferredSize(mFooterZipField.getPreferredSize());
        mFooterZipField.setText("");

        {
            final String footerLabelConstraints = "w pref + 10px, split, sg footerlabels";
            final String footerFieldConstraints = "push, grow, sg footerField1, wrap";

            mFooter.add(mFooterName, footerLabelConstraints);
            mFooter.add(mFooterNameField, footerFieldConstraints);

            mFooter.add(mFooterStreet, footerLabelConstraints);
            mFooter.add(mFooterStreetField, footerFieldConstraints);

            mFooter.add(mFooterCity, footerLabelConstraints);
            mFooter.add(mFooterCityField, footerFieldConstraints);

            mFooter.add(mFooterState, footerLabelConstraints);
            mFooter.add(mFooterStateField, "push, grow");
            mFooter.add(mFooterZip, "w pref + 10px");
            mFooter.add(mFooterZipField, "pushy, growy, w pref + 15px");
        }

        // - Report info
        mReportPanel = new JPanel(new MigLayout("fill"));
        mReportPanel.setBorder(UiUtils.getTitledBorder("Report Info"));

        mReportTitle = UiUtils.getLabel("Report Title:");
        mReportNum = UiUtils.getLabel("Report Number:");
        mAnalyzer = UiUtils.getLabel("Analyzer:");
        mNotes = UiUtils.getLabel("Notes:");

        mReportTitleField = UiUtils.getTextField("");
        mReportNumField = UiUtils.getTextField("");
        mAnalyzerField = UiUtils.getTextField("");
        // The cast relies on getTextComponent returning a JTextArea when its first argument is
        // true; the notes field is the only multi-line input.
        mNotesTextArea = (JTextArea) UiUtils.getTextComponent(true, "", 13);

        {
            final String reportLabelConstraints = "wmin pref + 10px, sg reportLabels";
            final String reportFieldConstraints = "push, grow, wrap";

            mReportPanel.add(mReportTitle, reportLabelConstraints);
            mReportPanel.add(mReportTitleField, reportFieldConstraints);
            mReportPanel.add(mReportNum, reportLabelConstraints);
            mReportPanel.add(mReportNumField, reportFieldConstraints);
            mReportPanel.add(mAnalyzer, reportLabelConstraints);
            mReportPanel.add(mAnalyzerField, reportFieldConstraints);
            // Pins the label to the top of the taller notes area.
            mReportPanel.add(mNotes, reportLabelConstraints + ", aligny top, gapy rel");
            mReportPanel.add(mNotesTextArea, "grow, hmin pref * 3");
        }

        // The button and the logo panel sit in consecutive rows with "hidemode 3"; only one of
        // them is visible at a time, and the hidden one takes no space.
        mMidPanel.add(mCustomLogo, "grow, hidemode 3, sg logoPanel, wrap 20");
        mMidPanel.add(mLogoPanel, "grow, hidemode 3, sg logopanel, wrap 20");
        mMidPanel.add(mHeader, "grow, wrap 20");
        mMidPanel.add(mFooter, "grow, wrap 20");
        mMidPanel.add(mReportPanel, "grow");

    }

    /**
     * Builds the right column: reading filters, the colorize option and the reorderable column
     * list with its selection counter.
     */
    private void buildRightPanel()
    {
        // Right panel
        mRightPanel = new JPanel(new MigLayout("fill, ins 0"));

        // - Include Readings
        final String checkboxConstraints = "pushx, growx, sg checkbox";

        // Reading-type filters applied by isResultValidForExport; setDefaults checks all four.
        JPanel includedReadings = new JPanel(new MigLayout("fill, wrap 1"));
        includedReadings.setBorder(UiUtils.getTitledBorder("Include Readings"));

        mPosReadingsCheckBox = UiUtils.createCheckBox("Positive");
        mNegReadingsCheckBox = UiUtils.createCheckBox("Negative");
        mInconclusiveCheckBox = UiUtils.createCheckBox("Inconclusive");
        mPcsCalCheckbox = UiUtils.createCheckBox("PCS Cal");

        includedReadings.add(mPosReadingsCheckBox, checkboxConstraints);
        includedReadings.add(mNegReadingsCheckBox, checkboxConstraints);
        includedReadings.add(mInconclusiveCheckBox, checkboxConstraints);
        includedReadings.add(mPcsCalCheckbox, checkboxConstraints);
        // - Additional Options
        JPanel additionalOptions = new JPanel(new MigLayout("fill, wrap 1"));
        additionalOptions.setBorder(UiUtils.getTitledBorder("Additional Options"));

        mColorResultsCheckBox = UiUtils.createCheckBox("Colorize Results");
        additionalOptions.add(mColorResultsCheckBox, "pushx, growx, sg checkbox, ay top");

        // Fields
        mFieldsPanel = new JPanel(new MigLayout("fill, insets 5 5 0 0"));
        // Starting title matches the PDF cap of 16; the selection listener rewrites it on the
        // first selection change.
        mFieldsPanel.setBorder(UiUtils.getTitledBorder("Fields, 0/16 Selected"));

        mTestNumCheckBox = UiUtils.createCheckBox("Test #", true);
        mTestModeCheckBox = UiUtils.createCheckBox("Mode", true);
        mTestResultCheckBox = UiUtils.createCheckBox("Result", true);
        mTestLeadCheckBox = UiUtils.createCheckBox("Lead", true);
        mTestDateTimeCheckBox = UiUtils.createCheckBox("Date/Time", true);
        mClassificationLevelCheckBox = UiUtils.createCheckBox("Classification Level", true);
        mActionLevelCheckBox = UiUtils.createCheckBox("Action Level", true);

        // sorting checkboxes
        mSortableButton = new JButton("Reorder");
        mSortableButton.addActionListener(l -> onSortableButtonClick());

        mFieldsModel = new DefaultListModel();
        mFieldsBoxes = new CheckBoxList(mFieldsModel, false, 16);
        mFieldsBoxes.setForeground(Color.black);
        mFieldsBoxes.setSelectionForeground(Color.black);
        // Keeps the border title at "Fields, n/max Selected", for example "Fields, 5/18 Selected"
        // in CSV mode. Updates are skipped while reorder (drag) mode is on.
        mFieldsBoxes.addListSelectionListener(l ->
        {
            if (mFieldsBoxes.getDragEnabled())
            {
                return;
            }
            // update display of # selected
            int numSelected = mFieldsBoxes.getSelectedValuesList().size();
            TitledBorder titledBorder = (TitledBorder) mFieldsPanel.getBorder();
            // Changing a TitledBorder's title does not repaint by itself, hence the repaint and
            // revalidate.
            titledBorder.setTitle(String.format("Fields, %d/%d Selected", numSelected, mMaxFieldsNumber));
            repaint();
            revalidate();
        });

        mFieldsPanel.add(mSortableButton, "w pref + 15lp!, h pref!, aligny top, dock east, wrap, gap 18lp 18lp 18lp 18lp");
        mFieldsPanel.add(mFieldsBoxes, "push, grow");

        JScrollPane fieldsScrollPane = new JScrollPane(mFieldsPanel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
        );
        fieldsScrollPane.setBorder(BorderFactory.createEmptyBorder());

        mRightPanel.add(includedReadings, "split 2, pushx, grow, ay top");
        mRightPanel.add(additionalOptions, "pushx, grow, ay top, wrap");
        mRightPanel.add(fieldsScrollPane, "push, grow");
    }

    /**
     * Toggles the field list's drag-to-reorder mode. The button reads "Set" while dragging is on
     * and "Reorder" otherwise. onHide and the export handler call this to leave reorder mode, so
     * an export always uses a settled column order.
     */
    private void onSortableButtonClick()
    {
        if (mFieldsBoxes != null && mSortableButton != null)
        {
            mFieldsBoxes.setSortable();
            mSortableButton.setText(mFieldsBoxes.getDragEnabled() ? "Set" : "Reorder");

            mFieldsBoxes.repaint();
            mFieldsBoxes.revalidate();
        }
    }

    /**
     * Resets the form. With shouldClearModels true, it also empties the column list and resets the
     * job combo to a single placeholder entry, with the guard raised so the rebuild starts no
     * query. All four reading filters and the footer option end up checked. Colorize and the
     * column checkboxes' own states are left as they are.
     */
    private void setDefaults(boolean shouldClearModels)
    {
        if (shouldClearModels)
        {
            mFieldsModel.clear();

            mInitializingJobs = true;
            mSelectJobNumModel.removeAllElements();
            mSelectJobNumModel.addElement("Select Job Number");
            mInitializingJobs = false;
        }

        mLogoFileName.setText("");
        mLogoFilePath.setText("");
        mHeaderNameField.setText("");
        mHeaderStreetField.setText("");
        mHeaderCityField.setText("");
        mHeaderStateField.setText("");
        mHeaderZipField.setText("");
        mFooterBetweenPages.setSelected(true);
        mFooterNameField.setText("");
        mFooterStreetField.setText("");
        mFooterCityField.setText("");
        mFooterStateField.setText("");
        mFooterZipField.setText("");
        mReportTitleField.setText("");
        mReportNumField.setText("");
        mAnalyzerField.setText("");
        mNotesTextArea.setText("");
        mPosReadingsCheckBox.setSelected(true);
        mNegReadingsCheckBox.setSelected(true);
        mInconclusiveCheckBox.setSelected(true);
        mPcsCalCheckbox.setSelected(true);
    }

    // DisplayInterface
    @Override
    public void onDisplay()
    {
        setDefaults(true);

        // Populate most recent tests
        if (mIsFirstOpened)
        {
            IAnalysisResult lastTest = SqliteDbObjLoader.getInstance().getLastResult(ApplicationType.LeadPaint);
            // if there is no test, use current date
            Long date = lastTest != null ? lastTest.getDate() : System.currentTimeMillis();
            Calendar lastTestDate = Calendar.getInstance();
            lastTestDate.setTimeInMillis(date);
            mDateRangePanel.setDateForFirstOpening(lastTestDate);
            mIsFirstOpened = false;
        }
        if (mDateRangePanel.getStartDate() != null && mDateRangePanel.getEndDate() != null)
        {
            // The date range is reloaded on every display, even when the job filter was the last
            // mode used; onHide has already switched the filter back to date.
            populateResultsListByDate(mDateRangePanel.getStartDate().getTime(), mDateRangePanel.getEndDate().getTime());
        }

        // Populate fields
        boolean isPdf = mExportFormat == ResultExportUtil.ExportFormat.Pdf;

        // Test Naming  (always selected)
        mFieldsModel.addElement(mTestNumCheckBox);
        // Date/Time (always selected)
        mFieldsModel.addElement(mTestDateTimeCheckBox);

        if (!isPdf)
        {
            // Action Level (always selected, CSV only)
            mFieldsModel.addElement(mActionLevelCheckBox);
            // Classification Level (always selected, CSV only)
            if (!BaseFrame.mIsTungstenAnode) mFieldsModel.addElement(mClassificationLevelCheckBox);
        }

        // Lead Results (always selected with Lead)
        mFieldsModel.addElement(mTestResultCheckBox);

        // select the first 3 for PDF, the first 5 for CSV
        mFieldsBoxes.addSelectionInterval(0, isPdf ? 2 : 4);

        // Add the fields from Test Info Fields
        List<ITestInfoField> fields = SqliteDbObjLoader.getInstance().getTestInfoFields();

        // Select test info fields while the limit still leaves room for Lead and Mode
        for (ITestInfoField field : fields)
        {
            // Sample ID and Barcode fields, matched case-insensitively, are never offered as
            // columns.
            if (!field.getName().equalsIgnoreCase("Sample ID") && !field.getName().equalsIgnoreCase("Barcode"))
            {
                // This field's non-empty values fill the job combo. Duplicates are not filtered
                // here, and the guard keeps each addition from running a query.
                if (field.getName().equalsIgnoreCase(JOB_NUMBER))
                {
                    mInitializingJobs = true;
                    // add Job Number values to list
                    List<String> values = SqliteDbObjLoader.getInstance().getTestInfoValues(field.getId());
                    for (String value : values)
                    {
                        if (!value.isEmpty())
                        {
                            mSelectJobNumModel.addElement(value);
                        }
                    }
                    mInitializingJobs = false;
                }
                JCheckBox checkBox = UiUtils.createCheckBox(field);
                mFieldsModel.addElement(checkBox);
                // A field is auto-selected only while the model size stays at or below cap minus
                // 2. With the PDF cap of 16, a field appended as item 14 is selected but one
                // appended as item 15 is not, which leaves two of the 16 for Lead and Mode.
                if (mFieldsModel.size() <= mMaxFieldsNumber - 2)
                {
                    mFieldsBoxes.setSelectedIndex(mFieldsModel.size() - 1);
                }
            }
        }

        // Leads  (always with Result selected)
        mFieldsModel.addElement(mTestLeadCheckBox);
        // Test Mode (always selected)
        mFieldsModel.addElement(mTestModeCheckBox);

        // Adds the last two items, Lead and Mode, to the existing selection.
        mFieldsBoxes.addSelectionInterval(mFieldsModel.size() - 2, mFieldsModel.size() - 1);

        // save default action/classification levels
        mClassificationLevel = ResultExportUtil.getLeadPaintFormulaPassCriteriaValue(new ExportController(), "Timed", true);
        mActionLevel = ResultExportUtil.getLeadPaintFormulaPassCriteriaValue(new ExportController(), "Quick", true);
    }

    /**
     * Puts the filter back to date mode without reloading, since onDisplay reloads by date anyway.
     * It also leaves reorder mode so the list is not left draggable.
     */
    @Override
    public void onHide()
    {
        mJobFilterButton.setSelected(false);
        mJobFilterPanel.setVisible(false);
        mDateFilterButton.setSelected(true);
        mDateRangePanel.setVisible(true);

        // disable reordering when the panel is hidden
        if (mFieldsBoxes.getDragEnabled()) {
            onSortableButtonClick();
        }
    }

    /**
     * Queries for the combo's selected job. It does nothing when the model is empty (null item) or
     * while the model is being rebuilt.
     */
    private void selectJobNumber()
    {
        String jobNumber = (String) mSelectJobNumModel.getSelectedItem();
        // Skip while the job list is being rebuilt
        if (jobNumber != null && !mInitializingJobs)
        {
            populateResultsListByJob(jobNumber);
        }
    }

    /**
     * Clears the list, reads every lead paint result descriptor for the job from the database into
     * new checkboxes, then adds them in one addAll. try-with-resources closes the iterator. A null
     * iterator yields an empty list, and an IOException, including one from close, is logged and
     * rethrown unchecked.
     */
    private void populateResultsListByJob(String jobNumber)
    {
        mResultModel.clear();

        Stopwatch sw = Stopwatch.createStarted();
        logger.error("FTR: Starting to load results by job");

        List<JCheckBox> checkBoxes = new ArrayList<>();
        try (IResultsDescriptorIterator iterator = SqliteDbObjLoader.getInstance().getResultsDescriptorIterator(ApplicationType.LeadPaint, jobNumber))
        {
            if (iterator != null)
            {
                while (iterator.hasNext())
                {
                    checkBoxes.add(UiUtils.createCheckBox(iterator.next()));
                }
            }
        } catch (IOException e)
        {
            logger.error("", e);
            throw new RuntimeException(e);
        }
        logger.error("FTR: Done loading results by job, took: {}ms", sw.elapsed(TimeUnit.MILLISECONDS));
        // Adding in one batch makes the list model fire a single interval-added event instead of
        // one per result.
        mResultModel.addAll(checkBoxes);
    }

    /**
     * Loads lead paint results between the two dates, widened to whole days. Picking the same day
     * for both ends covers that day from its first to its last millisecond. Unlike the job query,
     * the iterator is used without a null check.
     */
    private void populateResultsListByDate(long start, long end)
    {
        start = DateUtils.startOfDayInMillis(start);
        end = DateUtils.endOfDayInMillis(end);

        mResultModel.clear();

        Stopwatch sw = Stopwatch.createStarted();
        logger.error("FTR: Starting to load results by date");

        List<JCheckBox> checkBoxes = new ArrayList<>();
        try (IResultsDescriptorIterator iterator = SqliteDbObjLoader.getInstance().getResultsDescriptorIterator(ApplicationType.LeadPaint, start, end))
        {
            while (iterator.hasNext())
            {
                checkBoxes.add(UiUtils.createCheckBox(iterator.next()));
            }
        } catch (IOException e)
        {
            logger.error("", e);
            throw new RuntimeException(e);
        }
        logger.error("FTR: Done loading results by date, took: {}ms", sw.elapsed(TimeUnit.MILLISECONDS));
        mResultModel.addAll(checkBoxes);
    }

    /**
     * Returns the selected results' descriptors in list order. As a side effect it widens
     * mStartDate/mEndDate to cover their dates, and the PDF export reads that span later.
     */
    public List<IAnalysisResultDescriptor> getCheckedAnalysisResults()
    {
        List<AnalysisResultCheckBox> resultList = mResultCheckBoxes.getSelectedValuesList();
        List<IAnalysisResultDescriptor> retval = new ArrayList<>();
        for (AnalysisResultCheckBox resultCheckBox : resultList)
        {
            IAnalysisResultDescriptor result = resultCheckBox.getAnalysisResultDescriptor();
            retval.add(result);
            setDate(result.getDate());
        }
        return retval;
    }

    /**
     * Widens the tracked span to include the date. For dates 5, 3 and 9 in that order: the first
     * call sets start = end = 5, 3 lowers start to 3, and 9 raises end to 9. A single date can
     * only be beyond one end of the span, so the else-if chain is enough.
     */
    private void setDate(long date)
    {
        if (mStartDate == -1L && mEndDate == -1L)
        {
            mStartDate = date;
            mEndDate = date;
        } else if (date > mEndDate)
        {
            mEndDate = date;
        } else if (date < mStartDate)
        {
            mStartDate = date;
        }
    }

    /**
     * Returns the span to its "nothing seen" state so the next export starts fresh.
     */
    private void resetDate()
    {
        mStartDate = -1L;
        mEndDate = -1L;
    }

    /**
     * Returns the selected column names in list order, which is the column order both exporters
     * receive. Test info fields contribute their field name and built-in columns their label text.
     * With nothing selected the list is empty.
     */
    public List<String> getCheckedFieldNames()
    {
        List<String> retval = new ArrayList<>();
        if (mFieldsBoxes != null)
        {
            List<JCheckBox> fields = mFieldsBoxes.getSelectedValuesList();
            for (JCheckBox checkbox : fields)
            {
                if (checkbox instanceof TestInfoFieldCheckBox)
                {
                    retval.add(((TestInfoFieldCheckBox) checkbox).getTestInfoField().getName());
                } else
                {
                    retval.add(checkbox.getText());
                }
            }
        }
        return retval;
    }

    /**
     * Returns an adapter whose getters read the form components each time they are called, not a
     * snapshot, so the values reflect the form at the moment the PDF export asks.
     */
    public IMultipleExportAssetProvider getMultipleTestsExportAssetsProvider()
    {
        return new IMultipleExportAssetProvider()
        {
            @Override
            public PdfImageEntity getCompanyLogo()
            {
                // Stays null when no logo path is set or the file fails the PDF image checks; a
                // read failure is logged.
                PdfImageEntity pdfImageEntity = null;
                // Company Logo
                String logoPath = mLogoFilePath.getText();
                // The path comes from the label, so a logo still applies after the logo panel is
                // closed as long as the path text remains.
                if (!StringUtils.isEmptyString(logoPath))
                {
                    File imageFile = new File(logoPath);
                    try
                    {
                        int imageType = NgExportUtils.getPdfImageType(imageFile);
                        // The image type is found first and then used to check that the file can
                        // be embedded in a PDF; only a valid file is opened.
                        if (NgExportUtils.isImageFileValidForPdf(imageFile, imageType))
                        {
                            pdfImageEntity = new PdfImageEntity(new FileInputStream(imageFile), imageType);
                        } else
                        {
                            logger.error("Company logo image file is not valid!");
                        }
                    } catch (FileNotFoundException e)
                    {
                        logger.error("Can't read image file {}, {}", imageFile.getPath(), e);
                    }
                }
                return pdfImageEntity;
            }

            @Override
            public long getStartDate()
            {
                // -1 here means no selected result has been read since the last reset.
                return mStartDate;
            }

            @Override
            public long getEndDate()
            {
                return mEndDate;
            }

            @Override
            public String getActionLevel()
            {
                return mActionLevel;
            }

            @Override
            public String getClassificationLevel()
            {
                return mClassificationLevel;
            }

            @Override
            public String getReportTitle()
            {
                return mReportTitleField.getText();
            }

            @Override
            public String getReportNumber()
            {
                return mReportNumField.getText();
            }

            @Override
            public String getAnalyzerInfo()
            {
                return mAnalyzerField.getText();
            }

            @Override
            public String getNotes()
            {
                return mNotesTextArea.getText();
            }

            @Override
            public String getInspectionCompanyName()
            {
                return mHeaderNameField.getText();
            }

            @Override
            public String getInspectionCompanyAddressStreet()
            {
                return mHeaderStreetField.getText();
            }

            @Override
            public String getInspectionCompanyAddressCity()
            {
                return mHeaderCityField.getText();
            }

            @Override
            public String getInspectionCompanyAddressState()
            {
                return mHeaderStateField.getText();
            }

            @Override
            public String getInspectionCompanyAddressZipCode()
            {
                return mHeaderZipField.getText();
            }

            @Override
            public String getInspectionSiteName()
            {
                return mFooterNameField.getText();
            }

            @Override
            public String getInspectionSiteAddressStreet()
            {
                return mFooterStreetField.getText();
            }

            @Override
            public String getInspectionSiteAddressCity()
            {
                return mFooterCityField.getText();
            }

            @Override
            public String getInspectionSiteAddressState()
            {
                return mFooterStateField.getText();
            }

            @Override
            public String getInspectionSiteAddressZipCode()
            {
                return mFooterZipField.getText();
            }

            @Override
            public String getInspectionSiteGeoLocation()
            {
                // No geolocation is collected on this panel, so the site geolocation is always
                // empty.
                return "";
            }

            @Override
            public String getLocalizedApplicationName(ApplicationType appType)
            {
                return UiUtils.getModeName(appType);
            }
        };
    }

    /**
     * PDF options: the columns from getCheckedFieldNames, the footer and colorize checkboxes, and
     * a classification level that is shown unless the tungsten anode flag is set.
     */
    public NgLeadPaintPdfMultipleExport.NgLeadPaintPdfMultipleExportOptions getNgPdfMultipleTestsExportOptions()
    {
        return new NgLeadPaintPdfMultipleExport.NgLeadPaintPdfMultipleExportOptions()
        {
            @Override
            public List<String> getFields()
            {
                return getCheckedFieldNames();
            }

            @Override
            public boolean isIncludeFooter()
            {
                return mFooterBetweenPages.isSelected();
            }

            @Override
            public boolean isColorizeResults()
            {
                return mColorResultsCheckBox.isSelected();
            }

            @Override
            public boolean isShowClassificationLevel()
            {
                return !BaseFrame.mIsTungstenAnode;
            }
        };
    }

    /**
     * Called by the date panel; the query runs only when both ends are set.
     */
    @Override
    public void onDateRangeSelected(Date start, Date end)
    {
        if (start != null && end != null)
        {
            populateResultsListByDate(start.getTime(), end.getTime());
        }
    }

    /**
     * EventBus may deliver on any thread, so the work is queued onto the Swing event thread. A
     * return inside the lambda only ends that queued task.
     */
    @Subscribe
    public void onLeadPaintPanelEvent(final LeadPaintPanelEvent event)
    {
        SwingUtilities.invokeLater(() ->
        {
            switch (event.mAction)
            {
                case LeadPaintPanelEvent.LEAD_PAINT_EXPORT_FORMAT_CHANGED: // set export format
                    mExportFormat = event.mExportFormat;
                    boolean isPdf = mExportFormat == ResultExportUtil.ExportFormat.Pdf;

                    // Enable/Disable panels
                    mCustomLogo.setEnabled(isPdf);
                    mLogoPanel.setEnabled(isPdf);
                    mLogoName.setEnabled(isPdf);
                    mLogoFileName.setEnabled(isPdf);
                    mLogoCloseButton.setEnabled(isPdf);
                    mLogoFolderButton.setEnabled(isPdf);
                    mLogoFilePath.setEnabled(isPdf);

                    mHeader.setEnabled(isPdf);
                    mHeaderName.setEnabled(isPdf);
                    mHeaderStreet.setEnabled(isPdf);
                    mHeaderCity.setEnabled(isPdf);
                    mHeaderState.setEnabled(isPdf);
                    mHeaderZip.setEnabled(isPdf);
                    mFooterBetweenPages.setEnabled(isPdf);
                    mHeaderNameField.setEnabled(isPdf);
                    mHeaderStreetField.setEnabled(isPdf);
                    mHeaderCityField.setEnabled(isPdf);
                    mHeaderStateField.setEnabled(isPdf);
                    mHeaderZipField.setEnabled(isPdf);

                    mFooter.setEnabled(isPdf);
                    mFooterName.setEnabled(isPdf);
                    mFooterStreet.setEnabled(isPdf);
                    mFooterCity.setEnabled(isPdf);
                    mFooterState.setEnabled(isPdf);
                    mFooterZip.setEnabled(isPdf);
                    mFooterNameField.setEnabled(isPdf);
                    mFooterStreetField.setEnabled(isPdf);
                    mFooterCityField.setEnabled(isPdf);
                    mFooterStateField.setEnabled(isPdf);
                    mFooterZipField.setEnabled(isPdf);

                    mReportNum.setEnabled(isPdf);
                    mAnalyzer.setEnabled(isPdf);
                    mNotes.setEnabled(isPdf);
                    mReportNumField.setEnabled(isPdf);
                    mAnalyzerField.setEnabled(isPdf);
                    mNotesTextArea.setEnabled(isPdf);

                    // The two CSV-only columns are visible only in CSV mode. Classification is
                    // also hidden when the tungsten anode flag is set.
                    mClassificationLevelCheckBox.setVisible(!isPdf && !BaseFrame.mIsTungstenAnode);
                    mActionLevelCheckBox.setVisible(!isPdf);

                    mColorResultsCheckBox.setEnabled(isPdf);

                    // Applies the new cap both to the title counter and to the list's own
                    // selection limit.
                    mMaxFieldsNumber = isPdf ? FIELDS_MAX_NUMBER_PDF : FIELDS_MAX_NUMBER_CSV;
                    mFieldsBoxes.setMaxAllowedSelection(mMaxFieldsNumber);

                    if (isPdf)
                    {
                        // Removing a column that is not in the model does nothing.
                        mFieldsModel.removeElement(mClassificationLevelCheckBox);
                        mFieldsModel.removeElement(mActionLevelCheckBox);
                    } else
                    {
                        // Inserts the CSV-only columns right after Date/Time and shifts the saved
                        // selection past them. Example: [Test # 0, Date/Time 1, Result 2, X 3,
                        // Lead 4, Mode 5] with {0,1,2,4,5} selected. Classification goes in at 2,
                        // then Action Level at 2, pushing Classification to 3. The saved indices
                        // above 1 move up by 2, giving {0,1,4,6,7}, and then indices 2 and 3 are
                        // selected.
                        int dateTimeColumnIndex = mFieldsModel.indexOf(mTestDateTimeCheckBox);
                        int[] selectedIndices = mFieldsBoxes.getSelectedIndices();
                        // Classification is inserted first so the later Action Level insert at the
                        // same index lands in front of it.
                        if (!BaseFrame.mIsTungstenAnode)
                            mFieldsModel.insertElementAt(mClassificationLevelCheckBox, dateTimeColumnIndex + 1);
                        mFieldsModel.insertElementAt(mActionLevelCheckBox, dateTimeColumnIndex + 1);
                        int insertedCount = BaseFrame.mIsTungstenAnode ? 1 : 2;
                        // increase index of selected elements
                        for (int i = 0; i < selectedIndices.length; i++)
                        {
                            if (selectedIndices[i] > dateTimeColumnIndex)
                            {
                                selectedIndices[i] = selectedIndices[i] + insertedCount;
                            }
                        }
                        // The inserts moved every later row, so the old selection indices must be
                        // reapplied shifted by insertedCount.
                        mFieldsBoxes.setSelectedIndices(selectedIndices);
                        // and select them
                        mFieldsBoxes.setSelectedIndex(dateTimeColumnIndex + 1);
                        if (!BaseFrame.mIsTungstenAnode)
                            mFieldsBoxes.setSelectedIndex(dateTimeColumnIndex + 2);
                    }
                    break;

                // Reading the selection here also sets the date span used by the PDF. Reorder mode
                // is turned off before exporting so the column order is final.
                case LeadPaintPanelEvent.LEAD_PAINT_EXPORT_RESULTS: // export to file
                    List<IAnalysisResultDescriptor> results = getCheckedAnalysisResults();
                    if (results == null || results.isEmpty())
                    {
                        MainFrame.showMessageDialog("No results selected");
                        return;
                    }
                    // Deactivate Sortable if it's active
                    if (this.mFieldsBoxes.getDragEnabled())
                    {
                        onSortableButtonClick();
                    }
                    doMultipleTestsExport(results, event.mDirPath);
                    break;

                default:
                    String msg = "Invalid Lead Paint Action: " + event.mAction;
                    MainFrame.showMessageDialog(msg);
                    logger.error(msg, "e");
                    break;
            }
        });
    }

    /**
     * Runs the export off the UI thread behind a loading overlay. Any exception in the background
     * work sets success to false, and onAfter then shows the failure dialog instead of the success
     * message.
     */
    private void doMultipleTestsExport(List<IAnalysisResultDescriptor> results, String dirPath)
    {
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane)
        {

            boolean success = true;

            @Override
            public void onBefore()
            {
                super.onBefore();
                mLoadingPane.mLabel.setText("Exporting ...");
            }

            @Override
            public void onBackground()
            {
                try
                {
                    // sort by test id
                    results.sort(Comparator.comparingInt(IAnalysisResultDescriptor::getTestId));

                    // One formatter is shared across all results, limited to lead, with no units
                    // and no precision calculation. formatChemResults takes no arguments, so each
                    // call must follow formatResult for the same result.
                    TestResultFormatter testResultFormatter = new TestResultFormatter(null);
                    testResultFormatter.setPrecisionCalculation(false);
                    testResultFormatter.setPreferredElements(Collections.singletonList(AtomicElement.Lead));
                    testResultFormatter.setShowUnits(false);
                    // The output file name comes from the report title.
                    String filename = NgExportUtils.formatFileName(mReportTitleField.getText());
                    ExportController exportController = new ExportController();
                    DisplaySettingsController displaySettingsController = new DisplaySettingsController();

                    switch (mExportFormat)
                    {
                        case Pdf:
                            IMultipleExportAssetProvider assetsProvider = getMultipleTestsExportAssetsProvider();
                            NgLeadPaintPdfMultipleExport.NgLeadPaintPdfMultipleExportOptions pdfOptions = getNgPdfMultipleTestsExportOptions();
                            // Get results
                            Map<IFormattedTestResult, List<IFormattedChemResult>> resultsMap = new LinkedHashMap<>(results.size());

                            for (IAnalysisResultDescriptor resultDescriptor : results)
                            {
                                IDisplaySettings displaySettings = ResultExportUtil.getDisplaySettings(
                                        resultDescriptor.getType(), resultDescriptor.getModelName(), displaySettingsController);
                                IAnalysisResult result = SqliteDbObjLoader.getInstance().getUserResultById(resultDescriptor.getTestId());
                                if (result != null)
                                {
                                    IFormattedTestResult formattedResult = ResultExportUtil.formatResult(result,
                                            testResultFormatter, displaySettings, Unit.MgPerCmSq.mDisplayString, 0.0, exportController);
                                    if (formattedResult != null)
                                    {
                                        List<IFormattedChemResult> formattedChemistry = testResultFormatter.formatChemResults();
                                        // Results whose reading type is unchecked are dropped
                                        // here; isResultValidForExport keeps empty chemistry.
                                        if (isResultValidForExport(formattedChemistry, formattedResult.getModelName()))
                                        {
                                            resultsMap.put(formattedResult, formattedChemistry);
                                        }
                                    }
                                }
                            }
                            File pdfFile = ResultExportUtil.getLeadPaintMultiExportPdfFile(dirPath, filename);
                            FileOutputStream pdfStream = new FileOutputStream(pdfFile);
                            NgLeadPaintPdfMultipleExport pdfMultipleTestsExport = new NgLeadPaintPdfMultipleExport();
                            pdfMultipleTestsExport.createPDF(assetsProvider, resultsMap, pdfOptions, pdfStream);
                            break;
                        case Csv:
                            // An empty title falls back to the default CSV file name; otherwise
                            // the name is given a .csv extension.
                            filename = filename.isEmpty() ? ResultExportUtil.getDefaultExportCsvFilename() :
                                    ResultExportUtil.getFilenameWithExtension(filename, ".csv");
                            NgLeadPaintCsvExport csvExport = new NgLeadPaintCsvExport(
                                    ResultExportUtil.getExportCsvFile(dirPath, filename),
                                    getCheckedFieldNames());

                            // Rows are collected with prepareResult and written once by writeAll.
                            // The finally block closes the export even when a row or the write
                            // throws.
                            try
                            {
                            for (IAnalysisResultDescriptor resultDescriptor : results)
                            {
                                IDisplaySettings displaySettings = ResultExportUtil.getDisplaySettings(
                                        resultDescriptor.getType(), resultDescriptor.getModelName(), displaySettingsController);
                                IAnalysisResult result = SqliteDbObjLoader.getInstance().getUserResultById(resultDescriptor.getTestId());
                                if (result != null)
                                {
                                    IFormattedTestResult formattedResult = ResultExportUtil.formatResult(result,
                                            testResultFormatter, displaySettings, 0.0, exportController);
                                    if (formattedResult != null)
                                    {
                                        //get classification level and action level
                                        String classificationLevel;
                                        List<IFormattedChemResult> formattedChemistry = testResultFormatter.formatChemResults();
                                        if (isResultValidForExport(formattedChemistry, formattedResult.getModelName()))
                                        {
                                            classificationLevel = "";
                                            // Classification comes from the result's own formulas,
                                            // computed when its column is selected or when the
                                            // tungsten anode flag is set.
                                            if (mClassificationLevelCheckBox.isSelected() || BaseFrame.mIsTungstenAnode)
                                            {
                                                classificationLevel = ResultExportUtil.getLeadPaintFormulaPassCriteriaValue(result.getFormulas(), false);
                                            }
                                            String actionLevel = "";
                                            if (mActionLevelCheckBox.isSelected())
                                            {
                                                // The action level is the default "Quick" criterion,
                                                // not a value taken from this result, and a new
                                                // ExportController is created for every row.
                                                actionLevel = ResultExportUtil.getLeadPaintFormulaPassCriteriaValue(new ExportController(), "Quick", false);
                                            }

                                            // With the tungsten anode flag, the third argument is
                                            // empty and the classification moves to the fourth;
                                            // otherwise classification and action level go in that
                                            // order.
                                            if (BaseFrame.mIsTungstenAnode)
                                            {
                                                csvExport.prepareResult(formattedResult, NgExportUtils.getLeadFormattedChemResult(formattedChemistry), "", classificationLevel);
                                            } else
                                            {
                                                csvExport.prepareResult(formattedResult, NgExportUtils.getLeadFormattedChemResult(formattedChemistry), classificationLevel, actionLevel);
                                            }
                                        }
                                    }
                                }
                            }
                            csvExport.writeAll();
                            } finally
                            {
                                csvExport.close();
                            }
                            break;
                    }

                    // Clears the date span gathered by getCheckedAnalysisResults. This is reached
                    // only when no exception was thrown.
                    resetDate();
                } catch (Exception e)
                {
                    logger.error("Lead Paint Result(s) Export Failed", e);
                    success = false;
                }
            }

            @Override
            public void onAfter()
            {
                super.onAfter();
                if (success)
                {
                    MainFrame.showMessageDialog("Lead Paint Result(s) Exported.");
                } else
                {
                    MainFrame.showMessageDialog("Lead Paint Result(s) Export Failed.");
                }
            }
        });
    }

    /**
     * Decides whether a formatted result is exported. Empty chemistry is always kept. PCS Cal
     * results follow their checkbox. Otherwise Pass maps to Negative, Fail to Positive and
     * Inconclusive to Inconclusive, and any other action level result is dropped. For example, a
     * Fail reading with Positive unchecked returns false.
     */
    private boolean isResultValidForExport(List<IFormattedChemResult> formattedChemistry, String modelName)
    {
        if (formattedChemistry.isEmpty())
        {
            return true;
        }
        ActionLevelResult actionLevelResult = NgExportUtils.getLeadActionLevelResult(formattedChemistry);
        return PCS_CAL_MODEL.equals(modelName) ? mPcsCalCheckbox.isSelected() :
                ((actionLevelResult == ActionLevelResult.Pass && mNegReadingsCheckBox.isSelected()) ||
                        (actionLevelResult == ActionLevelResult.Fail && mPosReadingsCheckBox.isSelected()) ||
                        (actionLevelResult == ActionLevelResult.Inconclusive && mInconclusiveCheckBox.isSelected()));
    }

}
