package com.jalradex.common;

import java.text.NumberFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Right-aligned number renderer without grouping separators, so 12345.6 shows as "12345.6" rather
 * than "12,345.6". A null cell is blank.
 */
public class NoGroupingTableCellRenderer extends DefaultTableCellRenderer
{
    private final NumberFormat mFormat = NumberFormat.getInstance();

    public NoGroupingTableCellRenderer()
    {
        super();
        mFormat.setGroupingUsed(false);
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    protected void setValue(Object value)
    {
        setText((value instanceof Number) ? mFormat.format(value) : (value == null) ? "" : value.toString());
    }
}
