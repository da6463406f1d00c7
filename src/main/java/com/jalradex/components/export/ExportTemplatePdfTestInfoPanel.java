/*
 * Lets the user either include all test info fields in the PDF export or pick and order a subset
 * from a check box list. The constructor creates the radio buttons, the list and the Reorder
 * button once, and setupUi lays them out and refills the list model from the given fields.
 * updateUiFromSettings marks the list rows named in the settings' stored field string and restores
 * the radio choice. updateSettingsFromUi writes the checked names as a JSON array in list order,
 * together with the all-fields flag. Choosing all fields disables both the list and the Reorder
 * button.
 */
package com.jalradex.components.export;

import com.google.gson.Gson;
import com.jalradex.common.ResultExportSettings;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBCheckBox;
import com.jalradex.components.PBRadioButton;
import com.jalradex.ngdata.model.ITestInfoField;
import com.jalradex.utils.ResultExportUtil;
import com.jalradex.utils.UiUtils;
import com.jalradex.view.CheckBoxList;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ExportTemplatePdfTestInfoPanel extends JPanel
{
    private final PBRadioButton mAllFieldsButton;
    private final PBRadioButton mFromTemplateButton;
    private final PBButton mReorderButton;
    private final CheckBoxList mFieldsList;

    public ExportTemplatePdfTestInfoPanel() {
        super();
        setLayout(new MigLayout("fill, insets 5"));
        UiUtils.setTitledBorder(this,"Test Info");

        // The HTML label lets the radio button text break across two lines.
        mAllFieldsButton = new PBRadioButton("<HTML>All Fields (including<BR>Archived)</HTML>");
        mFromTemplateButton = new PBRadioButton("Choose from template");
        final ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(mAllFieldsButton);
        buttonGroup.add(mFromTemplateButton);
        // Each radio button passes whether it means all fields, which drives the enabling in
        // onRadioButtonClicked.
        mAllFieldsButton.addActionListener(actionEvent -> onRadioButtonClicked(true));
        mFromTemplateButton.addActionListener(actionEvent -> onRadioButtonClicked(false));

        final DefaultListModel list = new DefaultListModel();
        mFieldsList = new CheckBoxList(list, true, list.capacity());
        mFieldsList.setForeground(Color.black);
        mFieldsList.setSelectionForeground(Color.black);

        mReorderButton = new PBButton("Reorder");
        // The same button toggles reorder mode on and off, and its text changes between Reorder
        // and Set.
        mReorderButton.addActionListener(actionEvent -> onReorderAction());
    }

    public void setupUi(Vector<? extends ITestInfoField> testInfoFields) {
        if (testInfoFields == null) {
            return;
        }

        // The same component instances are removed and added again, and the model is cleared, so
        // repeated calls neither duplicate components nor append fields twice.
        this.removeAll();

        ((DefaultListModel)mFieldsList.getModel()).clear();

        this.add(mAllFieldsButton, "wrap");
        this.add(mFromTemplateButton, "wrap");
        this.add(mReorderButton, "align right, wrap");

        for (ITestInfoField testInfoField : testInfoFields) {
            if (testInfoField != null) {
                final PBCheckBox checkBox = new PBCheckBox(testInfoField.getName());
                ((DefaultListModel)mFieldsList.getModel()).addElement(checkBox);
            }
        }

        this.add(mFieldsList, "grow, wrap");

        // This brings the enabled state of the new list into line with the current radio choice;
        // before any radio button is selected, the list and Reorder button stay enabled.
        onRadioButtonClicked(mAllFieldsButton.isSelected());
    }

    private static boolean containsItemWithName(List<String> fields, String name) {
        // True when some stored name equals this one exactly; an empty list gives false.
        String result = fields.stream().filter(f -> f.equals(name)).findFirst().orElse(null);
        return result != null;
    }

    public void updateUiFromSettings(ResultExportSettings settings) {
        List<String> testInfoFields = ResultExportUtil.getTestInfoFieldsFromString(settings.getPdfTestInfoFields());
        DefaultListModel model = (DefaultListModel)mFieldsList.getModel();

        PBCheckBox checkBox;
        List<Integer> indices = new ArrayList<>();
        // Collects the positions of the rows whose text appears in the stored names; rows not
        // named there get no index.
        for (int i = 0; i < model.size(); i++) {
            checkBox = (PBCheckBox)model.getElementAt(i);
            if (containsItemWithName(testInfoFields, checkBox.getText())) {
                indices.add(i);
            }
        }

        // The collected indices are handed to the list in one call, as a plain int array.
        mFieldsList.setSelectedIndices(indices.stream().mapToInt(i -> i).toArray());
        // Both radio buttons are set explicitly from one flag, so their state always follows the
        // settings.
        mAllFieldsButton.setSelected(settings.getIncludeAllTestInfoFields());
        mFromTemplateButton.setSelected(!settings.getIncludeAllTestInfoFields());
    }

    public void updateSettingsFromUi(ResultExportSettings settings) {
        List<String> testInfoFields = new ArrayList<>();
        DefaultListModel model = (DefaultListModel)mFieldsList.getModel();

        PBCheckBox checkBox;
        // The model is walked in its current order, so any order set in reorder mode is the order
        // the JSON keeps.
        for (int i = 0; i < model.size(); i++) {
            checkBox = (PBCheckBox)model.getElementAt(i);
            if (checkBox.isSelected()) {
                testInfoFields.add(checkBox.getText());
            }
        }

        final Gson gson = new Gson();
        // Gson writes the names as a JSON array of strings, so two checked fields give a
        // two-element array and no checked field gives an empty array.
        final String json = gson.toJson(testInfoFields);
        settings.setPdfTestInfoFields(json);
        settings.setIncludeAllTestInfoFields(mAllFieldsButton.isSelected());
    }

    private void onRadioButtonClicked(boolean isAllFields) {
        mFieldsList.setEnabled(!isAllFields);
        mReorderButton.setEnabled(!isAllFields);
        // If reorder mode is on when the radio choice changes, running the reorder action again
        // calls setSortable and resets the button label.
        if (mFieldsList.getDragEnabled()) {
            onReorderAction();
        }
    }

    private void onReorderAction() {
        mFieldsList.setSortable();
        // The label reads Set while dragging is enabled and Reorder otherwise.
        mReorderButton.setText(mFieldsList.getDragEnabled() ? "Set" : "Reorder");
        mFieldsList.repaint();
        mFieldsList.revalidate();
    }
}
