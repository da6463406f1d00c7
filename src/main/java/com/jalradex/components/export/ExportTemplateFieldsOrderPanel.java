/*
 * Shows the chosen export columns as a draggable checkbox list whose row order is the column
 * order. mIndexes runs parallel to the list model: row i pairs with mIndexes.get(i).
 * updateUiFromTemplate rebuilds both from ColumnItems, and handleFieldSelectionChanged adds or
 * removes rows in both at the same position. updateTemplateFromUi hands the stored indexes out by
 * row position, so a drag reassigns index slots among names. setTestInfoNames supplies the names
 * that get the info marker.
 */
package com.jalradex.components.export;

import com.formdev.flatlaf.icons.FlatFileChooserDetailsViewIcon;
import com.jalradex.BaseFrame;
import com.jalradex.common.TwoIcon;
import com.jalradex.export.template.ColumnItem;
import com.jalradex.export.template.Constants;
import com.jalradex.utils.IconFactory;
import com.jalradex.utils.UiUtils;
import com.jalradex.view.CheckBoxList;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ExportTemplateFieldsOrderPanel extends JPanel {
    public ExportTemplateFieldsOrderPanel() {
        setLayout(new MigLayout("fill"));
        UiUtils.setTitledBorder(this, "Drag fields to set the order:");

        DefaultListModel fieldsListModel = new DefaultListModel<>();
        mFieldsList = new CheckBoxList(fieldsListModel, true, fieldsListModel.capacity());
        mFieldsList.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
        mFieldsList.setForeground(Color.black);
        mFieldsList.setSelectionForeground(Color.black);
        mFieldsList.setSortable();
        // Rows are rendered as the JCheckBox objects themselves; any other value renders as null.
        mFieldsList.setCellRenderer((list, value, idx, isSel, cellHasFocus) -> {
            if (value instanceof JCheckBox) {
                JCheckBox checkBox = (JCheckBox) value;
                checkBox.setEnabled(list.isEnabled());
                // The check state shown reflects list selection, not whether the column is
                // included.
                checkBox.setSelected(isSel);
                Icon drag = new FlatFileChooserDetailsViewIcon();
                Icon extra = getExtraIcon(checkBox.getText());
                // Each row shows the drag icon, plus a marker icon when getExtraIcon returns one.
                checkBox.setIcon(extra == null ? drag : new TwoIcon(drag, extra));
                return checkBox;
            }
            return null;
        });
        add(mFieldsList, "grow, wrap");
    }

    public void setTestInfoNames(List<String> list) {
        mTestInfoNames = list;
    }

    /**
     * Removal deletes the first row whose text matches, at the same position in both lists so they
     * stay paired; with no match, nothing changes.
     */
    public void handleFieldSelectionChanged(String text, int index, boolean selected) {
        if (!selected) {
            DefaultListModel listModel = (DefaultListModel)mFieldsList.getModel();
            for (int i = 0; i < listModel.size(); ++i) {
                JCheckBox checkBox = (JCheckBox)listModel.getElementAt(i);
                if (checkBox.getText().equals(text)) {
                    listModel.removeElement(checkBox);
                    mIndexes.remove(i);
                    return;
                }
            }
        } else {
            JCheckBox checkBox = getFieldCheckBox(text);
            // Insertion keeps mIndexes ascending. For example, with [1,4,7] and index 5, the loop
            // stops at i=2 (5<7), giving [1,4,5,7], and the box goes to row 2. An index equal to
            // the last stored one meets neither condition and adds nothing.
            if (mIndexes.isEmpty() || index > mIndexes.get(mIndexes.size() - 1)) {
                mIndexes.add(index);
                ((DefaultListModel) mFieldsList.getModel()).addElement(checkBox);
            } else {
                for (int i = 0; i < mIndexes.size(); ++i) {
                    if (index < mIndexes.get(i)) {
                        mIndexes.add(i, index);
                        ((DefaultListModel)mFieldsList.getModel()).add(i, checkBox);
                        return;
                    }
                }
            }
        }
    }

    public void updateUiFromTemplate(final List<ColumnItem> columnItems, boolean isMultiPdf) {
        mIndexes.clear();
        DefaultListModel fieldsListModel = new DefaultListModel<>();
        for (ColumnItem columnItem : columnItems) {
            // Since && binds tighter than ||, these are four separate skip cases: BeamInfo under
            // LIBZ or multi-PDF, and ClassificationLevel or ActionLevel under multi-PDF. Skipped
            // items add no row and no index.
            if (BaseFrame.isLIBZ() && columnItem.getContent() == Constants.ColumnContent.BeamInfo
                    || columnItem.getContent() == Constants.ColumnContent.BeamInfo && isMultiPdf
                    || columnItem.getContent() == Constants.ColumnContent.ClassificationLevel && isMultiPdf
                    || columnItem.getContent() == Constants.ColumnContent.ActionLevel && isMultiPdf) {
                continue;
            }
            JCheckBox checkBox = getFieldCheckBox(columnItem.getName());
            fieldsListModel.addElement(checkBox);
            mIndexes.add(columnItem.getIndex());
        }
        // Setting a fresh model drops every row added earlier, matching the cleared mIndexes.
        mFieldsList.setModel(fieldsListModel);
    }

    /**
     * Row i gives its name's first matching ColumnItem the index mIndexes.get(i). For example,
     * rows [B, A] with mIndexes [0, 3] set B to 0 and A to 3. Items with no row keep their index.
     */
    public void updateTemplateFromUi(final List<ColumnItem> columnItems) {
        DefaultListModel listModel = (DefaultListModel)mFieldsList.getModel();
        for (int i = 0; i < listModel.size(); ++i) {
            JCheckBox checkBox = (JCheckBox)listModel.getElementAt(i);
            for (ColumnItem columnItem : columnItems) {
                if (!columnItem.getName().equals(checkBox.getText())) {
                    continue;
                }
                columnItem.setIndex(mIndexes.get(i));
                break;
            }
        }
    }

    private JCheckBox getFieldCheckBox(String str) {
        JCheckBox checkBox = UiUtils.createCheckBox(str);
        checkBox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // New rows always start checked.
        checkBox.setSelected(true);
        return checkBox;
    }

    private Icon getExtraIcon(@Nonnull String text) {
        Icon extra = null;
        // These three names get the section marker; otherwise a name in mTestInfoNames gets the
        // info marker, which never applies before setTestInfoNames is called.
        if ("Beam Info".equals(text) || "Chemistry".equals(text) || "Formulas".equals(text)) {
            extra = IconFactory.createIcon("/icons/svg/section_marker.svg", 16, 16);
        } else if (mTestInfoNames != null && mTestInfoNames.contains(text)) {
            extra = IconFactory.createIcon("/icons/svg/info_marker.svg", 16, 16);
        }
        return extra;
    }

    private final CheckBoxList mFieldsList;
    /**
     * Parallel to the list model; every add or remove must touch both at the same position.
     */
    private final List<Integer> mIndexes = new ArrayList<>();
    private List<String> mTestInfoNames;
}
