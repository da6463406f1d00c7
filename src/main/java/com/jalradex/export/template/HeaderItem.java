/*
 * A column item fixed to the Header type that also carries a free-text value, which the inherited
 * equality and hash leave out.
 */
package com.jalradex.export.template;

import com.jalradex.export.template.Constants.ColumnContent;
import com.jalradex.export.template.Constants.ColumnType;

import javax.annotation.Nonnull;

public class HeaderItem extends ColumnItem {
    private String mValue;

    public HeaderItem(@Nonnull String name, int index, boolean isSelected, @Nonnull String value, ColumnContent content) {
        super(name, index, isSelected, ColumnType.Header, content);
        mValue = value;
    }

    public HeaderItem(@Nonnull String name, int index, boolean isSelected, ColumnContent content) {
        super(name, index, isSelected, ColumnType.Header, content);
        // Starts the value as an empty string instead of null when none is given.
        mValue = "";
    }

    public void setValue(@Nonnull String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
