package com.jalradex.common;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a Boolean cell as a centred check box, ticked for true. Selected cells take the table's
 * selection colours and the focused cell gets the look-and-feel focus border.
 */
public class BooleanRenderer extends JCheckBox implements TableCellRenderer {

    public BooleanRenderer() {
        super();
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorderPainted(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setSelected(value != null && ((Boolean) value));
        setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") : BorderFactory.createEmptyBorder(1, 1, 1, 1));
        return this;
    }
}
