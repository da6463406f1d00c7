/*
 * Two check boxes map an export template's action-level application types, Lead Paint and RoHS, to
 * and from a list of ApplicationType enum names. updateUiFromTemplate reads such a list, and
 * updateTemplateFromUi replaces the template's list with one built from the boxes.
 */
package com.jalradex.components.export;

import com.jalradex.ApplicationType;
import com.jalradex.components.PBCheckBox;
import com.jalradex.export.template.Template;
import com.jalradex.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ExportTemplateActionLevelsPanel extends JPanel {
    private final PBCheckBox mLeadPaintCheckBox;
    private final PBCheckBox mRohsCheckBox;

    public ExportTemplateActionLevelsPanel() {
        this.setLayout(new MigLayout("fill"));
        UiUtils.setTitledBorder(this, "Action Levels");

        mLeadPaintCheckBox = new PBCheckBox("Lead Paint");
        mRohsCheckBox = new PBCheckBox("RoHS");

        this.add(mLeadPaintCheckBox, "pushx, growx, wrap");
        this.add(mRohsCheckBox, "pushx, growx");
    }

    /**
     * The list must not be null. A box is checked only if its name is present; other names in the
     * list have no effect here.
     */
    public void updateUiFromTemplate(List<String> actionLevelAppTypeNames) {
        mLeadPaintCheckBox.setSelected(actionLevelAppTypeNames.contains(ApplicationType.LeadPaint.name()));
        mRohsCheckBox.setSelected(actionLevelAppTypeNames.contains(ApplicationType.Rohs.name()));
    }

    public void updateTemplateFromUi(Template template) {
        // Builds a fresh list, so any other names the template held before are dropped; Lead Paint
        // is added before RoHS.
        List<String> actionLevelApps = new ArrayList<>();
        if (mLeadPaintCheckBox.isSelected()) {
            actionLevelApps.add(ApplicationType.LeadPaint.name());
        }
        if (mRohsCheckBox.isSelected()) {
            actionLevelApps.add(ApplicationType.Rohs.name());
        }
        template.setActionLevelAppTypeNames(actionLevelApps);
    }
}
