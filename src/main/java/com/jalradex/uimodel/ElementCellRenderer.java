/*
 * Shows atomic elements by their enum constant name and passes every other value to the base
 * string renderer, which is built with "Others".
 */
package com.jalradex.uimodel;

import com.jalradex.AtomicElement;
import com.jalradex.common.StringCellRenderer;

public class ElementCellRenderer extends StringCellRenderer {
    public ElementCellRenderer() {
        super("Others");
    }

    @Override
    protected String getValue(Object value)
    {
        if(value instanceof AtomicElement)
            return ((AtomicElement)value).name();
        return super.getValue(value);
    }
}
