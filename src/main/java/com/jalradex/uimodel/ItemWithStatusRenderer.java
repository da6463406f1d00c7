/*
 * Draws each list entry as a name on the left and a status on the right, with the status coloured
 * by CalibrationUtils.getColorByStatus. One panel is reused for every cell, so each call resets
 * both labels, the colours and the border. setBaseStatus lets a caller override the status shown
 * for the entry whose name matches.
 */
package com.jalradex.uimodel;

import com.jalradex.BaseFrame;
import com.jalradex.utils.CalibrationUtils;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import net.miginfocom.swing.MigLayout;

public class ItemWithStatusRenderer extends JPanel implements ListCellRenderer {

    private final JLabel mNameLabel = new JLabel();
    private final JLabel  mStatusLabel = new JLabel();
    private final ItemWithStatus mModelWithStatus;
    private final String mDefaultText = "-- Select A Base --";

    public ItemWithStatusRenderer(){

        super();

        setLayout(new MigLayout("fill, insets 0"));
        mNameLabel.setFont(BaseFrame.ROBOTO_BLACK_14);
        mStatusLabel.setFont(BaseFrame.ROBOTO_BLACK_14);

        add(mNameLabel, "pushx,grow");
        add(mStatusLabel, "growx,east");

        // Holds the override set by setBaseStatus; it starts with the placeholder text as its
        // name.
        mModelWithStatus = new ItemWithStatus(mDefaultText);
    }

    public void setBaseStatus(String name, String status){
        mModelWithStatus.setName(name);
        mModelWithStatus.setStatus(status);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

        ItemWithStatus modelValue = (ItemWithStatus) value;
        // A null value means nothing is selected and is shown as the placeholder with no status.
        // For other values the override's status wins when the names match; after
        // setBaseStatus("B1", "Done"), the entry named B1 shows Done whatever its own status is.
        String status = (value == null)? "" : (modelValue.getName().equals(mModelWithStatus.getName()))? mModelWithStatus.getStatus() : modelValue.getStatus();

        mNameLabel.setText(value == null? mDefaultText : modelValue.getName());
        mStatusLabel.setText(status);
        mStatusLabel.setForeground(CalibrationUtils.getColorByStatus(status));

        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        // Border, background and foreground are reapplied on each call because the same panel is
        // returned for every cell.
        setBorder(BorderFactory.createEmptyBorder(5, 5, 4, 5));

        return this;
    }
}
