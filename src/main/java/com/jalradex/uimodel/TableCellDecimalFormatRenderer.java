/*
 * Right-aligned table renderer that prints Double cells to four decimal places and stripes the
 * rows, ignoring selection and focus state.
 */
package com.jalradex.uimodel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class TableCellDecimalFormatRenderer extends DefaultTableCellRenderer.UIResource
{
    Color defaultColor = UIManager.getColor("Table.alternateRowColor");
    Color alternateColor = Color.lightGray;

    public TableCellDecimalFormatRenderer()
    {
        super();
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column)
    {
        // The value must be a Double or null; null renders as blank and 2.5 renders as 2.5000.
        setText((value == null) ? "" : String.format("%.4f", (Double) value));
        setOpaque(true);

        // Odd rows use light gray, even rows the look and feel's alternate row color.
        if (row % 2 == 1)
            setBackground(alternateColor);
        else setBackground(defaultColor);

        return this;
    }
}
