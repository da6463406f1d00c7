/*
 * Builds the lead-paint export toolbar: an Export button, a Select/New template switch, a template
 * area that alternates between a combo of saved templates and a name field with Save, a PDF/CSV
 * toggle, and an export-folder chooser. Each user action is posted on the global event bus as a
 * LeadPaintPanelEvent, LoadSelectedTemplateEvent or SaveTemplateEvent. The panel itself only
 * updates its widgets and the export folder in MainFrame.mConfigs. onDisplay fills the folder
 * label and returns to select mode, and loadTemplates refills the combo from the template folder.
 */
package com.jalradex.view.leadpaintexport;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.jalradex.MainFrame;
import com.jalradex.events.LeadPaintPanelEvent;
import com.jalradex.events.LoadSelectedTemplateEvent;
import com.jalradex.events.SaveTemplateEvent;
import com.jalradex.utils.ResultExportUtil;
import com.jalradex.utils.UiUtils;
import com.jalradex.view.DisplayInterface;

import java.awt.Color;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class LeadPaintNavPanel extends JPanel implements DisplayInterface {

    /**
     * Always the first combo entry; choosing it posts a LoadSelectedTemplateEvent carrying this
     * very text.
     */
    public static final String DEFAULT_TEMPLATE_COMBOBOX_TEXT = "-- Select Template --";
    private JPanel mRadioPanel;
    private JRadioButton mSelectTemplate;
    private JRadioButton mCreateTemplate;

    private JPanel mTemplatePanel;
    private JButton mSaveTemplateButton;
    private JTextField mTemplateTextField;
    private JComboBox mTemplateComboBox;
    private DefaultComboBoxModel mTemplateComboModel;

    private JPanel mExportPanel;
    private JButton mFolderSelect;
    private JLabel mPathField;

    private JButton mExportResults;

    @Inject
    EventBus mGlobalEventBus;

    @Inject
    void setGlobalEventBus(EventBus eventBus) {
        mGlobalEventBus = eventBus;
        mGlobalEventBus.register(this);
    }


    public LeadPaintNavPanel() {

        setLayout(new MigLayout("fill, gapx 4, nogrid, insets 5 2 5 5"));

        mExportResults = new JButton("Export");
        mExportResults.setFont(UiUtils.getPlainHelveticaFont(13));
        // Action 0: export button pressed
        mExportResults.addActionListener(e -> {
            // Sends the folder shown in the label, which onDisplay or the folder chooser set, as
            // the export destination.
            mGlobalEventBus.post(new LeadPaintPanelEvent(LeadPaintPanelEvent.LEAD_PAINT_EXPORT_RESULTS, mPathField.getText()));
        });
        add(mExportResults, "growy, al right");

        mRadioPanel = new JPanel(new MigLayout("fill"));
        mRadioPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        mSelectTemplate = new JRadioButton("Select Template");
        mSelectTemplate.setSelected(true);
        // Back to select mode. Setting the placeholder fires the combo listener when the selection
        // actually changes, posting a load event for the placeholder.
        mSelectTemplate.addActionListener(e -> {
            resetDefaults();
            mTemplateComboModel.setSelectedItem(DEFAULT_TEMPLATE_COMBOBOX_TEXT);
        });
        mCreateTemplate = new JRadioButton("New");
        mCreateTemplate.addActionListener(e -> {
            // The radio buttons share no ButtonGroup, and clicking a selected one would clear it,
            // so the state is forced back on here.
            mCreateTemplate.setSelected(true);
            // already creating: keep the typed name
            if (mTemplateTextField.isVisible()) {
                return;
            }
            mTemplateTextField.setText("");
            // combo should not be showing if creating
            mSelectTemplate.setSelected(false);
            mTemplateComboBox.setVisible(false);

            // show fields needed to add new template
            mTemplateTextField.setVisible(true);
            mSaveTemplateButton.setVisible(true);
            // Reset the loaded template
            mGlobalEventBus.post(new LoadSelectedTemplateEvent(""));
        });

        mRadioPanel.add(mSelectTemplate, "push, grow");
        mRadioPanel.add(mCreateTemplate, "push, grow");
        add(mRadioPanel, "growy, al right");

        mTemplatePanel = new JPanel(new MigLayout("fill"));
        mTemplatePanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        mTemplateTextField = new JTextField("Enter Template Name");
        mTemplateTextField.setBackground(Color.white);
        mTemplateTextField.setForeground(Color.black);
        mTemplateTextField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.lightGray), BorderFactory.createEmptyBorder(2, 3, 2, 3)));
        mTemplateTextField.setFont(UiUtils.getPlainHelveticaFont(13));
        mTemplateTextField.setVisible(false);

        mSaveTemplateButton = new JButton("Save");
        mSaveTemplateButton.setVisible(false);
        mSaveTemplateButton.addActionListener(e -> {
            // The save event is posted first. addTemplate then selects the name in the combo,
            // which posts a load event for it. An empty name still posts a save but is not added
            // to the combo.
            mGlobalEventBus.post(new SaveTemplateEvent(mTemplateTextField.getText()));
            addTemplate();
        });

        mTemplateComboModel = new DefaultComboBoxModel();
        mTemplateComboModel.addElement(DEFAULT_TEMPLATE_COMBOBOX_TEXT);

        mTemplateComboBox = new JComboBox(mTemplateComboModel);

        mTemplateComboBox.setFont(UiUtils.getPlainHelveticaFont(13));
        mTemplateComboBox.setBackground(Color.WHITE);
        // The null check covers the moment loadTemplates empties the model, when there is no
        // selected item.
        mTemplateComboBox.addActionListener(e -> {
            // send the selected template name
            if (mTemplateComboBox.getSelectedItem() != null) {
                mGlobalEventBus.post(new LoadSelectedTemplateEvent(mTemplateComboBox.getSelectedItem().toString()));
            }

        });
        // With hidemode 3, hidden components take no space, so the name field with Save and the
        // combo swap places in the same area.
        mTemplatePanel.add(mTemplateTextField, "hidemode 3, grow, split");
        mTemplatePanel.add(mSaveTemplateButton, "hidemode 3, w pref + 10lp");
        mTemplatePanel.add(mTemplateComboBox, "hidemode 3, span 3, grow");

        add(mTemplatePanel, "wmin 250lp");

        //Build export format panel; action 1: export format changed
        JRadioButton pdfButton = new JRadioButton("PDF");
        JRadioButton csvButton = new JRadioButton("CSV");

        pdfButton.setSelected(true);

        // Without a ButtonGroup each listener sets both buttons itself so exactly one stays
        // selected. PDF starts selected, but no event is posted for that default.
        pdfButton.addActionListener(e -> {
            pdfButton.setSelected(true);
            csvButton.setSelected(false);
            mGlobalEventBus.post(new LeadPaintPanelEvent(LeadPaintPanelEvent.LEAD_PAINT_EXPORT_FORMAT_CHANGED, ResultExportUtil.ExportFormat.Pdf));
        });

        csvButton.addActionListener(e -> {
            pdfButton.setSelected(false);
            csvButton.setSelected(true);
            mGlobalEventBus.post(new LeadPaintPanelEvent(LeadPaintPanelEvent.LEAD_PAINT_EXPORT_FORMAT_CHANGED, ResultExportUtil.ExportFormat.Csv));
        });

        JPanel formatPanel = new JPanel(new MigLayout("fill"));
        formatPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        formatPanel.add(pdfButton, "push, grow");
        formatPanel.add(csvButton, "push, grow");

        add(formatPanel, "growy, al right");

        mExportPanel = new JPanel(new MigLayout("fill"));
        mExportPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        mFolderSelect = new JButton("...");
        mFolderSelect.addActionListener(e -> {
            // The chooser opens at the folder saved in the config; an approved choice updates both
            // the label and the config, so the next onDisplay shows it again.
            JFileChooser fileChooser = new JFileChooser(MainFrame.mConfigs.leadPaintExportDir);
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            if (fileChooser.showOpenDialog(MainFrame.mLayeredPane) == JFileChooser.APPROVE_OPTION) {
                String dirPath = fileChooser.getSelectedFile().getAbsolutePath();

                if (dirPath != null) {
                    mPathField.setText(dirPath);
                    MainFrame.mConfigs.leadPaintExportDir = dirPath;
                }

            }
        });
        mPathField = UiUtils.getLabel("");
        // The label sits in a scroll pane so a long path scrolls instead of widening the toolbar.
        JScrollPane filePathScrollPane = UiUtils.addScrollPane(mPathField);
        mExportPanel.add(mFolderSelect, " w pref + 10lp, split");
        mExportPanel.add(filePathScrollPane, "pushx, growx");
        add(mExportPanel, "push, grow");

    }

    /**
     * Rebuilds the combo as the placeholder followed by one entry per file in the template folder,
     * in listFiles order, with ".json" removed anywhere in the name; for example, "kitchen.json"
     * becomes "kitchen".
     */
    public void loadTemplates() {
        // empty the current combo model
        mTemplateComboModel.removeAllElements();
        mTemplateComboModel.addElement(DEFAULT_TEMPLATE_COMBOBOX_TEXT);
        File exportTemplateDir = LeadPaintExportUtils.getExportDir();
        for (File file : exportTemplateDir.listFiles()) {
            String templateName = file.getName().replace(".json", "");
            mTemplateComboModel.addElement(templateName);
        }
    }

    /**
     * Removes the first entry equal to the typed name and appends it again, so a resaved name
     * moves to the end. For example, [placeholder, A, B] becomes [placeholder, B, A] after saving
     * "A".
     */
    private void addTemplate() {
        String templateName = mTemplateTextField.getText();
        if (!templateName.isEmpty()) {
            // remove if it already exists so the same template isn't added twice
            for (int i = 0; i < mTemplateComboModel.getSize(); i++) {
                if (mTemplateComboModel.getElementAt(i).toString().equals(templateName)) {
                    mTemplateComboModel.removeElementAt(i);
                    break;
                }
            }
            // add it back to the list
            mTemplateComboModel.addElement(templateName);
            mTemplateComboBox.setSelectedItem(templateName);
        }
    }

    @Override
    public void onDisplay() {
        // An empty configured folder falls back to MainFrame.getFullPathToExportFolder().
        mPathField.setText(MainFrame.mConfigs.leadPaintExportDir.isEmpty() ? MainFrame.getFullPathToExportFolder() : MainFrame.mConfigs.leadPaintExportDir);
        resetDefaults();
    }

    @Override
    public void onHide() {
    }

    /**
     * Returns to select mode without changing the combo's current selection or posting any event.
     */
    private void resetDefaults() {
        mTemplateTextField.setText("");
        // back to template selection: show the combo, hide the create fields
        mSelectTemplate.setSelected(true);
        mCreateTemplate.setSelected(false);
        mTemplateTextField.setVisible(false);
        mSaveTemplateButton.setVisible(false);
        mTemplateComboBox.setVisible(true);
    }
}
