package com.jalradex.uimodel;

import com.jalradex.Unit;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a Unit cell by its display string, the same text the unit combo of UnitCellEditor shows.
 */
public class UnitCellRenderer extends DefaultTableCellRenderer
{
    @Override
    protected void setValue(Object value)
    {
        setText(value instanceof Unit ? ((Unit) value).mDisplayString : (value == null) ? "" : value.toString());
    }
}
