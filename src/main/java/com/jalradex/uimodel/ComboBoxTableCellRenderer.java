package com.jalradex.uimodel;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a cell as a combo box over a fixed set of strings, showing the cell's value as the
 * selection.
 */
public class ComboBoxTableCellRenderer extends JComboBox<String> implements TableCellRenderer {
    public ComboBoxTableCellRenderer(String[] items) {
        super(items);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        setSelectedItem(value);
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        return this;
    }
}
