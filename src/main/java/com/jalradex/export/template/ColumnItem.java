/*
 * Describes one selectable export column by display name, position index, selection flag, column
 * type and content kind; the index and selection flag are plain mutable state, while equality
 * rests on name, content and type only.
 */
package com.jalradex.export.template;

import com.jalradex.export.template.Constants.ColumnContent;
import com.jalradex.export.template.Constants.ColumnType;

import java.io.Serializable;

import javax.annotation.Nonnull;

public class ColumnItem implements Serializable {
    private String mName;
    private int mIndex;
    private boolean mIsSelected;
    private ColumnType mType;
    private ColumnContent mContent;

    public ColumnItem(@Nonnull String name, boolean isSelected, ColumnType type, ColumnContent content) {
        mIsSelected = isSelected;
        mName = name;
        mType = type;
        mContent = content;
    }

    /**
     * Shorthand that marks the column as selected.
     */
    public ColumnItem(@Nonnull String name, ColumnType type, ColumnContent content) {
        this(name, true, type, content);
    }

    public ColumnItem(@Nonnull String name, int index, ColumnType type, ColumnContent content) {
        this(name, index, true, type, content);
    }

    /**
     * Runs the four-argument constructor first and only then sets the index, so every constructor
     * without an index parameter leaves mIndex at its default of 0.
     */
    public ColumnItem(@Nonnull String name, int index, boolean isSelected, ColumnType type, ColumnContent content) {
        this(name, isSelected, type, content);
        mIndex = index;
    }

    public String getName() {
        return mName;
    }

    public int getIndex() {
        return mIndex;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public ColumnType getType() {
        return mType;
    }

    public ColumnContent getContent() {
        return mContent;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public void setSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ColumnItem)) return false;

        ColumnItem that = (ColumnItem) o;

        // Index and selection are left out, so the same column moved to another position or
        // deselected still compares equal, while a renamed item no longer does.
        return mName.equals(that.mName) && mContent == that.mContent && mType == that.mType;
    }

    @Override
    public int hashCode() {
        // Cannot add result for mName because it is not constant and may change during object lifetime.
        // Will add only mContent's hashCode to avoid breaking contract of hashCode
        return mContent.hashCode();
    }
}
