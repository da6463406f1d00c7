/*
 * A named, serializable group of selector options with an id that may be unset. It reports the
 * first selected option. It is compared by id when set and by name otherwise.
 */
package com.jalradex.ngdata;

import com.google.common.base.Objects;
import com.jalradex.ngdata.model.ISelectorOptionValue;
import com.jalradex.ngdata.model.ISmartSelectorContainer;

import java.io.Serializable;
import java.util.Vector;

@SuppressWarnings("WeakerAccess")
public class SmartSelectorContainer implements ISmartSelectorContainer, Serializable {
    private long mId;
    private String mName;

    private Vector<SelectorOptionValue> mValues;

    /**
     * An id of 0 means no id; equals and hashCode fall back to the name in that case.
     */
    public SmartSelectorContainer() {
        mId = 0;
    }

    /**
     * Deep copy of the options; the source must have a non-null values list.
     */
    public SmartSelectorContainer(SmartSelectorContainer copy) {
        this.mId = copy.mId;
        this.mName = copy.mName;
        this.mValues = new Vector<>();
        for (ISelectorOptionValue option : copy.getValues()) {
            this.mValues.add(new SelectorOptionValue((SelectorOptionValue) option));
        }
    }

    void setId(long id){
        this.mId = id;
    }
    @Override
    public long getId() {
        return mId;
    }

    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }

    public void setValues(Vector<SelectorOptionValue> optionValues) {
        mValues = optionValues;
    }

    @Override
    public Vector<SelectorOptionValue> getValues() {
        return mValues;
    }

    /**
     * Returns the first selected option in list order, or null when the list is null, empty or has
     * no selection.
     */
    @Override
    public ISelectorOptionValue getSelectedValue() {
        if ((mValues != null) && (mValues.size() != 0)) {
            for (SelectorOptionValue optionValue : mValues) {
                if(optionValue.isSelected()){return optionValue;}
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SmartSelectorContainer that = (SmartSelectorContainer) o;

        // Example: two containers with id 0 and name "A" are equal. Containers with ids 3 and 0
        // are compared by id and are not equal even with matching names.
        if (mId == 0 && that.mId == 0) {
            // without ids on both sides, compare by name...
            return Objects.equal(mName, that.mName);
        }
        return mId == that.mId;
    }

    @Override
    public int hashCode() {
        // Follows equals: both ids 0 means equal names hash alike, and equal non-zero ids hash
        // alike.
        return mId == 0 ? Objects.hashCode(mName) : Objects.hashCode(mId);
    }
}
