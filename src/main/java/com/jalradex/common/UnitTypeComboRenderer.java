package com.jalradex.common;

import com.jalradex.Unit;

/**
 * Combo renderer that shows Unit values by their display string. All other values go to
 * StringCellRenderer.
 */
public class UnitTypeComboRenderer extends StringCellRenderer
{
    public UnitTypeComboRenderer()
    {
        super("-- Select Unit --");
    }

    @Override
    protected String getValue(Object value)
    {
        if(value instanceof Unit)
        {
            return ((Unit) value).mDisplayString;
        }
        return super.getValue(value);
    }
}
