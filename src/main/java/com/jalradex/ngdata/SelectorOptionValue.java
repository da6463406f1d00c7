/*
 * A serializable selectable option with an id, a name and a selected flag, compared by name and
 * selection state only.
 */
package com.jalradex.ngdata;

import com.jalradex.ngdata.model.ISelectorOptionValue;

import java.io.Serializable;

@SuppressWarnings({"unused", "WeakerAccess"})
public class SelectorOptionValue implements ISelectorOptionValue, Serializable {

    private final long mId;
    private String mOptionName;
    private boolean mIsSelected;


    public SelectorOptionValue(long id, String name, boolean isSelected) {
        mId = id;
        mOptionName = name;
        mIsSelected = isSelected;
    }
    // Leaves the id at 0.
    public SelectorOptionValue(String name, boolean isSelected) {
        this(0, name, isSelected);
    }

    public SelectorOptionValue(SelectorOptionValue copy) {
        this.mId = copy.getId();
        this.mOptionName = copy.getName();
        this.mIsSelected = copy.isSelected();
    }

    @Override
    public long getId(){
        return mId;
    }
    public void setName(String name){
        mOptionName = name;
    }
    public void setIsSelected(boolean isSelected){
        mIsSelected = isSelected;
    }
    @Override
    public String getName() {
        return mOptionName;
    }

    @Override
    public boolean isSelected() {
        return mIsSelected;
    }

    // Ignores mId, so options with different ids but the same name and state are equal. An option
    // with a null name equals only itself.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SelectorOptionValue that = (SelectorOptionValue) o;
        return mIsSelected == that.mIsSelected &&
                (mOptionName != null && mOptionName.equals(that.mOptionName));
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal options get equal hashes.
        int hash = 555;
        hash = 32 * hash + (mOptionName != null ? mOptionName.hashCode() : 0);
        hash = 32 * hash + Boolean.valueOf(mIsSelected).hashCode();
        return hash;
    }
}
