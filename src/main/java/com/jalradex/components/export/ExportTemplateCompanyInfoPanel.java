/*
 * Builds a form that edits a Template's inspection company, inspection site, logo and report
 * details, with the Save button in the right-hand column. The constructor fills every control from
 * the template's getters. The logo chooser only changes the two logo controls. Save copies every
 * control back through saveDataToTemplate and then hides the dialog, so the template changes only
 * on Save. The logo path label's foreground colour is shared state between the constructor, the
 * chooser listener and the save step: grey means the placeholder is shown, and black means the
 * label holds a real path.
 */
package com.jalradex.components.export;

import com.jalradex.BaseFrame;
import com.jalradex.components.PBButton;
import com.jalradex.export.template.Template;
import com.jalradex.utils.UiUtils;

import java.awt.Color;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class ExportTemplateCompanyInfoPanel extends JPanel {
    public ExportTemplateCompanyInfoPanel(final JDialog dialog, final Template template) {
        setLayout(new MigLayout("insets 20"));

        // Both columns keep at least 440px width; the right column's 10px left inset is the gap
        // between them.
        mLeftPanel = new JPanel(new MigLayout("wmin 440, insets 0 0 0 0"));
        mRightPanel = new JPanel(new MigLayout("wmin 440, insets 0 10 0 0"));
        // Logo section initialization
        mLogoPanel = new JPanel(new MigLayout("fill, ins 13 17 12 15"));
        mLogoPanel.setBorder(UiUtils.getTitledBorder("Company Logo"));
        mLogoNameLabel = UiUtils.getLabel("Name:");
        
        mLogoFilePath = new JLabel();
        mLogoFileName = new JTextField();
        mLogoFileName.setText(template.getLogoFileName());
        // Read-only, so the logo name can change only through the chooser below and always matches
        // the chosen file.
        mLogoFileName.setEditable(false);
        mLogoFolderButton = new JButton("...");
        mLogoFolderButton.addActionListener(e -> {
        	// The chooser opens in the application folder each time, not in the last folder
        	// picked.
        	JFileChooser chooser = new JFileChooser(BaseFrame.getFullPathToJalradexFolder());
            // Cancel, close or an error leaves the current name, path and colour as they were.
            if (chooser.showOpenDialog(ExportTemplateCompanyInfoPanel.this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            File chosenFile = chooser.getSelectedFile();
            if (chosenFile != null) {
                mLogoFileName.setText(chosenFile.getName());
                mLogoFilePath.setText(chosenFile.getAbsolutePath());
                // Turning the label black marks it as a real path, so saveDataToTemplate stores
                // this text instead of an empty string.
                mLogoFilePath.setForeground(Color.black);
            }
        });
        mLogoFilePath.setFont(UiUtils.getPlainHelveticaFont(13));
        mLogoFilePath.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
        // getLogoFilePath must not return null here, since isEmpty on null throws and the panel
        // would not be built.
        final boolean isLogoPathEmpty = template.getLogoFilePath().isEmpty();
        // An empty stored path shows grey placeholder text. For example, "" displays
        // LOGO_FILE_PATH in grey, and Save writes "" back rather than the placeholder text.
        mLogoFilePath.setForeground(isLogoPathEmpty ? Color.gray : Color.black);
        mLogoFilePath.setText(isLogoPathEmpty ? LOGO_FILE_PATH : template.getLogoFilePath());
        JScrollPane filePathScrollPane = UiUtils.addScrollPane(mLogoFilePath);
        // The preferred size is pinned to the pane's size at this point instead of being derived
        // from the path text, so a long path does not drive the panel's preferred width; the grow
        // and hmin 20 constraints below size it, and the pane scrolls the text.
        filePathScrollPane.setPreferredSize(filePathScrollPane.getSize());
        // The label, name field and "..." button share one row; the button's "wrap 15" leaves 15px
        // before the path row, which spans the full width.
        mLogoPanel.add(mLogoNameLabel, "w pref + 10px, split");
        mLogoPanel.add(mLogoFileName, "push, grow");
        mLogoPanel.add(mLogoFolderButton, "w pref + 10px, align right, wrap 15");
        mLogoPanel.add(filePathScrollPane, "push, grow, span, hmin 20");

        // Header section initialization
        mHeader = new JPanel(new MigLayout("fill"));
        mHeader.setBorder(UiUtils.getTitledBorder("Header / Inspection Company Information"));
        mHeaderName = UiUtils.getLabel("Name:");
        mHeaderStreet = UiUtils.getLabel("Street Address:");
        mHeaderCity = UiUtils.getLabel("City:");
        mHeaderState = UiUtils.getLabel("State:");
        mHeaderZip = UiUtils.getLabel("Zip code:");
        mHeaderNameField = UiUtils.getTextField(template.getHeaderName());
        mHeaderStreetField = UiUtils.getTextField(template.getHeaderStreetAddress());
        mHeaderCityField = UiUtils.getTextField(template.getHeaderCity());
        mHeaderStateField = UiUtils.getTextField(template.getHeaderState());
        mHeaderZipField = UiUtils.getTextField(template.getHeaderZipCode());
        // Pinning the zip field's preferred size to its initial value keeps its width fixed in the
        // State/Zip row whatever text it later holds.
        mHeaderZipField.setPreferredSize(mHeaderZipField.getPreferredSize());
        mFooterBetweenPages = UiUtils.createCheckBox("Include footer between pages");
        mFooterBetweenPages.setSelected(template.isFooterBetweenPages());
        // Through "sg headlabels" every header label gets the same width, so the fields in the
        // rows line up; "split" puts a label and its field in one cell.
        String headerLabelConstraints = "w pref + 10px, split, sg headlabels";
        String headerFieldConstraints = "push, grow, sg headerField1, wrap";
        mHeader.add(mHeaderName, headerLabelConstraints);
        mHeader.add(mHeaderNameField, headerFieldConstraints);
        mHeader.add(mHeaderStreet, headerLabelConstraints);
        mHeader.add(mHeaderStreetField, headerFieldConstraints);
        mHeader.add(mHeaderCity, headerLabelConstraints);
        mHeader.add(mHeaderCityField, headerFieldConstraints);
        // State and Zip share the last address row: the State field grows, and the Zip label and
        // field take their preferred widths plus padding.
        mHeader.add(mHeaderState, headerLabelConstraints);
        mHeader.add(mHeaderStateField, "push, grow");
        mHeader.add(mHeaderZip, "w pref + 10px");
        mHeader.add(mHeaderZipField, "pushy, growy, w pref + 15px, wrap");
        // The checkbox spans the whole last row of the header box, and its value is saved with the
        // header fields.
        mHeader.add(mFooterBetweenPages, "push, grow, span");

        // Footer section initialization
        mFooter = new JPanel(new MigLayout("fill"));
        mFooter.setBorder(UiUtils.getTitledBorder("Inspection Site Information"));
        mFooterName = UiUtils.getLabel("Name:");
        mFooterStreet = UiUtils.getLabel("Street Address:");
        mFooterCity = UiUtils.getLabel("City:");
        mFooterState = UiUtils.getLabel("State:");
        mFooterZip = UiUtils.getLabel("Zip code:");
        mFooterGeoLocation = UiUtils.getLabel("Geo Location:");
        mFooterZip.setHorizontalTextPosition(SwingConstants.RIGHT);
        mFooterNameField = UiUtils.getTextField(template.getFooterName());
        mFooterStreetField = UiUtils.getTextField(template.getFooterStreetAddress());
        mFooterCityField = UiUtils.getTextField(template.getFooterCity());
        mFooterStateField = UiUtils.getTextField(template.getFooterState());
        mFooterZipField = UiUtils.getTextField(template.getFooterZipCode());
        mFooterZipField.setPreferredSize(mFooterZipField.getPreferredSize());
        mFooterGeoLocationField = UiUtils.getTextField(template.getFooterGeoLocation());
        // Same alignment scheme as the header box, with its own size group so the two boxes size
        // their labels independently.
        String footerLabelConstraints = "w pref + 10px, split, sg footerlabels";
        String footerFieldConstraints = "push, grow, sg footerField1, wrap";
        mFooter.add(mFooterName, footerLabelConstraints);
        mFooter.add(mFooterNameField, footerFieldConstraints);
        mFooter.add(mFooterStreet, footerLabelConstraints);
        mFooter.add(mFooterStreetField, footerFieldConstraints);
        mFooter.add(mFooterCity, footerLabelConstraints);
        mFooter.add(mFooterCityField, footerFieldConstraints);
        mFooter.add(mFooterState, footerLabelConstraints);
        mFooter.add(mFooterStateField, "push, grow");
        mFooter.add(mFooterZip, "w pref + 10px");
        mFooter.add(mFooterZipField, "pushy, growy, w pref + 15px, wrap");
        // Geo Location reuses the label and field constraints, so it lines up with the Name,
        // Street and City rows above the State/Zip row.
        mFooter.add(mFooterGeoLocation, footerLabelConstraints);
        mFooter.add(mFooterGeoLocationField, footerFieldConstraints);

        // Report section initialization
        mReportPanel = new JPanel(new MigLayout("fill"));
        mReportPanel.setBorder(UiUtils.getTitledBorder("Report Info"));
        mReportTitle = UiUtils.getLabel("Report Title:");
        mReportNum = UiUtils.getLabel("Report Number:");
        mAnalyzer = UiUtils.getLabel("Analyzer:");
        mNotes = UiUtils.getLabel("Notes:");
        mReportTitleField = UiUtils.getTextField(template.getTitle());
        mReportNumField = UiUtils.getTextField(template.getReportNum());
        mAnalyzerField = UiUtils.getTextField(template.getAnalyzer());
        // The cast relies on getTextComponent returning a JTextArea when the first argument is
        // true; any other type throws ClassCastException while the panel is being built.
        mNotesTextArea = (JTextArea) UiUtils.getTextComponent(true, template.getNotes(), 13);
        JScrollPane notesScrollPane = UiUtils.addScrollPane(mNotesTextArea);
        String reportLabelConstraints = "wmin pref + 10px, sg reportLabels";
        String reportFieldConstraints = "push, grow, wrap";
        mReportPanel.add(mReportTitle, reportLabelConstraints);
        mReportPanel.add(mReportTitleField, reportFieldConstraints);
        mReportPanel.add(mReportNum, reportLabelConstraints);
        mReportPanel.add(mReportNumField, reportFieldConstraints);
        mReportPanel.add(mAnalyzer, reportLabelConstraints);
        mReportPanel.add(mAnalyzerField, reportFieldConstraints);
        // Top alignment keeps the Notes label beside the first line of the 80px-tall notes area
        // instead of centred on it.
        mReportPanel.add(mNotes, "wmin pref + 10px, sg reportLabels, aligny top, gapy rel");
        mReportPanel.add(notesScrollPane, "grow, h 80");
        PBButton saveToTemplate = new PBButton("Save");
        // Save writes into the same Template object passed in, then hides the dialog without
        // disposing it; no other path in this class writes to the template.
        saveToTemplate.addActionListener(e -> {
            saveDataToTemplate(template);
            dialog.setVisible(false);
        });

        // The right column stacks logo, report info and Save; the left column stacks the header
        // and site boxes. The right column is bottom-aligned so Save sits at the bottom edge.
        mRightPanel.add(mLogoPanel, "pushx, growx, wrap 20");
        mRightPanel.add(mReportPanel, "pushx, growx, wrap 20");
        mRightPanel.add(saveToTemplate, "pushx, growx, hmin 40");
        mLeftPanel.add(mHeader, "pushx, growx, wrap 20");
        mLeftPanel.add(mFooter, "pushx, growx");

        add(mLeftPanel);
        add(mRightPanel, "pushx, growx, aligny bottom");
    }

    /**
     * Overwrites every template field with the current UI text, including empty strings, exactly
     * as typed. The logo path is taken from the label's text, or is empty while the grey
     * placeholder is shown.
     */
    private void saveDataToTemplate(final Template template) {
        template.setLogoFileName(mLogoFileName.getText());
        template.setLogoFilePath(Color.gray.equals(mLogoFilePath.getForeground()) ? "" : mLogoFilePath.getText());
        template.setHeaderName(mHeaderNameField.getText());
        template.setHeaderStreetAddress(mHeaderStreetField.getText());
        template.setHeaderCity(mHeaderCityField.getText());
        template.setHeaderState(mHeaderStateField.getText());
        template.setHeaderZipCode(mHeaderZipField.getText());
        template.setFooterBetweenPages(mFooterBetweenPages.isSelected());
        template.setFooterName(mFooterNameField.getText());
        template.setFooterStreetAddress(mFooterStreetField.getText());
        template.setFooterCity(mFooterCityField.getText());
        template.setFooterState(mFooterStateField.getText());
        template.setFooterZipCode(mFooterZipField.getText());
        template.setFooterGeoLocation(mFooterGeoLocationField.getText());
        template.setTitle(mReportTitleField.getText());
        template.setReportNum(mReportNumField.getText());
        template.setAnalyzer(mAnalyzerField.getText());
        template.setNotes(mNotesTextArea.getText());
    }

    private final JPanel mLeftPanel;
    private final JPanel mRightPanel;
    private final JPanel mLogoPanel;
    private final JLabel mLogoNameLabel;
    private final JTextField mLogoFileName;
    private final JButton mLogoFolderButton;
    /**
     * Holds either a real absolute path (black) or LOGO_FILE_PATH (grey); saveDataToTemplate reads
     * the colour to tell these apart.
     */
    private final JLabel mLogoFilePath;
    private final JPanel mHeader;
    private final JLabel mHeaderName;
    private final JLabel mHeaderStreet;
    private final JLabel mHeaderCity;
    private final JLabel mHeaderState;
    private final JLabel mHeaderZip;
    private final JCheckBox mFooterBetweenPages;
    private final JTextField mHeaderNameField;
    private final JTextField mHeaderStreetField;
    private final JTextField mHeaderCityField;
    private final JTextField mHeaderStateField;
    private final JTextField mHeaderZipField;
    private final JPanel mFooter;
    private final JLabel mFooterName;
    private final JLabel mFooterStreet;
    private final JLabel mFooterCity;
    private final JLabel mFooterState;
    private final JLabel mFooterZip;
    private final JLabel mFooterGeoLocation;
    private final JTextField mFooterNameField;
    private final JTextField mFooterStreetField;
    private final JTextField mFooterCityField;
    private final JTextField mFooterStateField;
    private final JTextField mFooterZipField;
    private final JTextField mFooterGeoLocationField;
    private final JPanel mReportPanel;
    private final JLabel mReportTitle;
    private final JLabel mReportNum;
    private final JLabel mAnalyzer;
    private final JLabel mNotes;
    private final JTextField mReportTitleField;
    private final JTextField mReportNumField;
    private final JTextField mAnalyzerField;
    private final JTextArea mNotesTextArea;

    /**
     * Display-only text for an empty logo path; it is never written to the template, because the
     * grey colour maps it to "".
     */
    private static final String LOGO_FILE_PATH = "File Path Placeholder";
}
