/*
 * Two radio buttons show and set a template's date sort order, with Ascending standing for true
 * and Descending for false.
 */
package com.jalradex.components.export;

import com.jalradex.components.PBRadioButton;
import com.jalradex.export.template.Template;
import com.jalradex.utils.UiUtils;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ExportTemplateSortDatePanel extends JPanel
{
    private final PBRadioButton mAscendingButton;
    private final PBRadioButton mDescendingButton;

    public ExportTemplateSortDatePanel() {
        super();
        setLayout(new MigLayout("fill"));

        UiUtils.setTitledBorder(this,"Sort Date By");

        mAscendingButton = new PBRadioButton("Ascending");
        mDescendingButton = new PBRadioButton("Descending");
        // The group lets only one of the two buttons be selected at a time.
        final ButtonGroup sortDateButtonGroup = new ButtonGroup();
        sortDateButtonGroup.add(mAscendingButton);
        sortDateButtonGroup.add(mDescendingButton);

        this.add(mAscendingButton, "pushx, growx, wrap");
        this.add(mDescendingButton, "pushx, growx");
    }

    public void updateButtonsFromTemplate(boolean isAscendingSort) {
        mAscendingButton.setSelected(isAscendingSort);
        mDescendingButton.setSelected(!isAscendingSort);
    }

    public void updateTemplateFromButtons(Template template) {
        // Only the Ascending button is read, so if neither button is selected, false (descending)
        // is stored.
        template.setSortOrder(mAscendingButton.isSelected());
    }
}
