/*
 * Shows a Unit in a combo list as its formatted data type name. Any other value goes to
 * StringCellRenderer, which is given a select-type placeholder text.
 */
package com.jalradex.common;

import com.jalradex.Unit;
import com.jalradex.utils.DataUnitTypeUtils;

public class DataUnitTypeComboRenderer extends StringCellRenderer
{
    public DataUnitTypeComboRenderer()
    {
        super("-- Select Data Unit Type --");
    }

    @Override
    protected String getValue(Object value)
    {
        if(value instanceof Unit)
        {
            return DataUnitTypeUtils.getFormattedDataTypeName((Unit) value);
        }
        else
        {
            return super.getValue(value);
        }
    }
}
