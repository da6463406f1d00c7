package com.jalradex.common;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Text editor for Double cells. An empty field gives null; text that is not a number keeps the
 * editor open with a red border.
 */
public class DoubleTableCellEditor extends DefaultCellEditor
{
    private Double mValue;

    public DoubleTableCellEditor()
    {
        super(new JTextField());
        getComponent().setName("Table.editor");
        ((JTextField) getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    public boolean stopCellEditing()
    {
        String text = ((JTextField) getComponent()).getText().trim();
        try
        {
            mValue = text.isEmpty() ? null : Double.valueOf(text);
        }
        catch (NumberFormatException e)
        {
            ((JTextField) getComponent()).setBorder(BorderFactory.createLineBorder(Color.RED));
            return false;
        }
        return super.stopCellEditing();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
        mValue = null;
        ((JTextField) getComponent()).setBorder(BorderFactory.createLineBorder(Color.BLACK));
        // The plain Double text, without grouping, so it parses back unchanged.
        return super.getTableCellEditorComponent(table, value == null ? "" : value.toString(), isSelected, row, column);
    }

    @Override
    public Object getCellEditorValue()
    {
        return mValue;
    }
}
