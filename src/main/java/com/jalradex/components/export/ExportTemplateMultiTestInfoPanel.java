/*
 * Shows one check box per test info field name and merges those choices into a template's column
 * list. setupUi builds the boxes and the name-keyed map that the other methods read.
 * updateUiFromTemplate checks each box whose name appears among the columns, and
 * updateTemplateFromUi adds a test info column for each newly checked box and removes the matching
 * column for each unchecked one, leaving all other columns in place. Clicks are forwarded to the
 * caller's listener with the box text and new state.
 */
package com.jalradex.components.export;

import com.jalradex.components.PBCheckBox;
import com.jalradex.export.template.ColumnItem;
import com.jalradex.export.template.Constants;
import com.jalradex.ngdata.model.ITestInfoField;
import com.jalradex.utils.UiUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ExportTemplateMultiTestInfoPanel extends JPanel
{
    /**
     * Keyed by field name; a repeated name replaces the earlier map entry, while both boxes stay
     * on the panel.
     */
    private final Map<String, PBCheckBox> mTestInfoBoxes = new HashMap<>();

    public ExportTemplateMultiTestInfoPanel() {
        super();
        setLayout(new MigLayout("fill, insets 5"));
        UiUtils.setTitledBorder(this,"Test Info");
    }

    public void setupUi(Vector<? extends ITestInfoField> testInfoFieldsNames, OnSelectionChangedListener onSelectionChangedListener) {
        // A null vector returns before anything is cleared, so the existing boxes remain.
        if (testInfoFieldsNames == null) {
            return;
        }

        this.removeAll();
        mTestInfoBoxes.clear();

        ITestInfoField testInfoField;
        for (Iterator<? extends ITestInfoField> it = testInfoFieldsNames.iterator(); it.hasNext(); )
        {
            testInfoField = it.next();

            // Null entries in the vector are skipped, so they get no box.
            if (testInfoField != null) {
                final PBCheckBox checkBox = new PBCheckBox(testInfoField.getName());
                checkBox.addActionListener(changeEvent -> onSelectionChangedListener.onChanged(checkBox.getText(), checkBox.isSelected()));
                this.add(checkBox, "dock north, gap 5 5 5 5, wrap");
                mTestInfoBoxes.put(testInfoField.getName(), checkBox);
            }
        }
    }

    public void updateUiFromTemplate(List<ColumnItem> testInfoFields) {
        PBCheckBox checkBox;
        for (Iterator<Map.Entry<String, PBCheckBox>> it = mTestInfoBoxes.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<String, PBCheckBox> entry = it.next();
            checkBox = entry.getValue();
            // Matching is by column name alone, whatever the column's type or content.
            entry.getValue().setSelected(isContainItemWithName(testInfoFields, checkBox.getText()));
        }
    }

    public void updateTemplateFromUi(List<ColumnItem> fields, int lastFieldId) {
        PBCheckBox checkBox;
        // New ids start one above the larger of 600 and the given value, so 10 gives 601 and 700
        // gives 701, and each added column takes the next id; the caller's variable is not
        // advanced.
        lastFieldId = Math.max(600, lastFieldId) + 1;

        for (Iterator<Map.Entry<String, PBCheckBox>> it = mTestInfoBoxes.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<String, PBCheckBox> entry = it.next();
            checkBox = entry.getValue();

            if (checkBox.isSelected()) {
                // A column is added only when none has this name, so calling this repeatedly does
                // not duplicate columns.
                if (!isContainItemWithName(fields, checkBox.getText())) {
                    fields.add(new ColumnItem(checkBox.getText(), lastFieldId++, Constants.ColumnType.TestInfo, Constants.ColumnContent.TestInfo));
                }
            } else {
                if (isContainItemWithName(fields, checkBox.getText())) {
                    // Only the first column whose name equals the box text is removed, whatever
                    // that column's type.
                    for (ListIterator<ColumnItem> iterator = fields.listIterator(); iterator.hasNext(); ) {
                        ColumnItem columnItem = iterator.next();
                        if (columnItem.getName().equals(checkBox.getText())) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    private static boolean isContainItemWithName(List<ColumnItem> fields, String name) {
        // True when any column has exactly this name; an empty list gives false.
        ColumnItem result = fields.stream().filter(f -> f.getName().equals(name)).findFirst().orElse(null);
        return result != null;
    }

    public int getNumberOfSelectedFields() {
        int result = 0;
        for (Iterator<Map.Entry<String, PBCheckBox>> it = mTestInfoBoxes.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<String, PBCheckBox> entry = it.next();
            // Only boxes that are enabled, selected and visible are counted.
            if (entry.getValue().isEnabled() && entry.getValue().isSelected() && entry.getValue().isVisible()) {
                result++;
            }
        }
        return result;
    }

    public interface OnSelectionChangedListener {
        void onChanged(String text, boolean isSelected);
    }
}
