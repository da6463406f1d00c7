/*
 * Lists one check box per formula, grouped under a header for each application type that has
 * formulas, and copies the checked state to and from a template's list of formula items, each of
 * which pairs an application type name with a formula name. setupUi must run first, because it
 * rebuilds both the components and the mCheckBoxes map that every other method reads. Each click
 * is passed straight to the listener given to setupUi, with the box text and its new state.
 */
package com.jalradex.components.export;

import com.jalradex.ApplicationType;
import com.jalradex.components.FormulaCheckBox;
import com.jalradex.export.template.FormulaItem;
import com.jalradex.interfaces.ExportControllerInterface;
import com.jalradex.ngdata.model.IFormula;
import com.jalradex.utils.UiUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ExportTemplateFormulasPanel extends JPanel
{
    // ApplicationType by FormulaCheckBox
    Map<FormulaCheckBox, ApplicationType> mCheckBoxes = new HashMap<>();

    public ExportTemplateFormulasPanel() {
        super();
        setLayout(new MigLayout("fill"));

        UiUtils.setTitledBorder(this,"Active Formulas");
    }

    public void setupUi(ExportControllerInterface exportController, ExportTemplateFieldsPanel.OnSelectionChangedListener onSelectionChangedListener) {
        // Clearing both the components and the map makes setupUi repeatable without duplicate
        // boxes or stale map entries.
        this.removeAll();
        mCheckBoxes.clear();

        for (ApplicationType applicationType : ApplicationType.values()) {
            // do not display Rohs or LeadPaint modes
            if (applicationType == ApplicationType.Rohs || applicationType == ApplicationType.LeadPaint) {
                continue;
            }

            List<? extends IFormula> formulasForAppType = exportController.getFormulasPerMode(applicationType, true);
            // An application type with no formulas gets neither a header nor boxes.
            if (formulasForAppType.size() > 0) {
                JLabel header = new JLabel(applicationType.name() + ":");
                this.add(header, "pushx, growx, wrap");
                for (IFormula formula : formulasForAppType) {
                    FormulaCheckBox checkBox = new FormulaCheckBox(formula);
                    // The lambda reads checkBox when the click happens, so the listener receives
                    // the state after the toggle.
                    checkBox.addActionListener(changeEvent -> onSelectionChangedListener.onChanged(checkBox.getText(), checkBox.isSelected()));
                    this.add(checkBox, "pushx, growx, wrap");
                    mCheckBoxes.put(checkBox, applicationType);
                }
            }
        }
    }

    public void updateUiFromTemplate(List<FormulaItem> formulas) {
        for (Iterator<Map.Entry<FormulaCheckBox, ApplicationType>> it = mCheckBoxes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<FormulaCheckBox, ApplicationType> entry = it.next();
            FormulaCheckBox checkBox = entry.getKey();

            // Every box is unchecked first, so it ends up checked only if some item matches both
            // its type name and its text; an empty list unchecks every box.
            checkBox.setSelected(false);
            for (FormulaItem formulaItem : formulas) {
                if (entry.getValue().name().equals(formulaItem.getAppTypeName())
                    && checkBox.getText().equals(formulaItem.getFormulaName())) {

                    checkBox.setSelected(true);
                    break;
                }
            }
        }
    }

    public void updateTemplateFromUi(List<FormulaItem> formulas) {
        // The caller's list is replaced rather than merged: it ends up holding exactly one item
        // per checked box, ordered by map iteration.
        formulas.clear();

        for (Iterator<Map.Entry<FormulaCheckBox, ApplicationType>> it = mCheckBoxes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<FormulaCheckBox, ApplicationType> entry = it.next();
            if (entry.getKey().isSelected()) {
                formulas.add(new FormulaItem(entry.getValue().name(), entry.getKey().getText()));
            }
        }
    }

    public int getNumberOfSelectedFields() {
        int result = 0;
        for (Iterator<Map.Entry<FormulaCheckBox, ApplicationType>> it = mCheckBoxes.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<FormulaCheckBox, ApplicationType> entry = it.next();
            // A box counts only if it is enabled, selected and visible at once; a checked but
            // disabled box adds nothing.
            if (entry.getKey().isEnabled() && entry.getKey().isSelected() && entry.getKey().isVisible()) {
                result++;
            }
        }
        return result;
    }

    public interface OnSelectionChangedListener {
        void onChanged(String text, boolean isSelected);
    }
}
