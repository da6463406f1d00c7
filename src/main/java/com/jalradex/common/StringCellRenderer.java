package com.jalradex.common;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * List and combo renderer that shows the text getValue gives for each entry. A null entry shows the
 * default text. Subclasses override getValue for their own types.
 */
public class StringCellRenderer extends DefaultListCellRenderer {
    private final String mDefaultText;

    public StringCellRenderer() {
        this("");
    }

    public StringCellRenderer(String defaultText) {
        mDefaultText = defaultText;
    }

    protected String getValue(Object value) {
        return value == null ? mDefaultText : value.toString();
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        return super.getListCellRendererComponent(list, getValue(value), index, isSelected, cellHasFocus);
    }
}
