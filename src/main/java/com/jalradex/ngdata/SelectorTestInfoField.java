/*
 * A test info field whose value is picked from a list of options. Its value is the name of the
 * first selected option; if none is selected, it is an archived text. setTestInfoFieldValue moves
 * between the two states. A value naming an option selects that option and clears the archive. A
 * value naming no option is archived, and the option list is dropped.
 */
package com.jalradex.ngdata;

import com.jalradex.ngdata.model.ISmartSelectorContainer;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"unused", "WeakerAccess"})
public class SelectorTestInfoField extends TestInfoField {
    static final String TYPE = "Selector";
    protected Vector<SelectorOptionValue> mOptions;
    protected String mArchivedValue;

    public SelectorTestInfoField(String name, boolean persistIfModified, boolean required) {
        super(name, false, persistIfModified, required);
        mOptions = new Vector<>();
    }

    // Deep copy: each option is duplicated, so selecting an option in the copy does not affect the
    // source.
    public SelectorTestInfoField(SelectorTestInfoField copy) {
        super(copy);
        mArchivedValue = copy.mArchivedValue;
        mOptions = new Vector<>();
        for (SelectorOptionValue option : copy.getOptions()) {
            mOptions.add(new SelectorOptionValue(option));
        }
    }

    // A null argument is ignored and the current list is kept; otherwise the caller's vector
    // itself is stored.
    public void setOptions(Vector<SelectorOptionValue> options) {
        if(options != null) {
            mOptions = options;
        }
    }

    @Override
    public Vector<SelectorOptionValue> getOptions() {
        return mOptions;
    }

    // The first selected option in list order wins; with no selection and no archive the result is
    // an empty string.
    @Override
    public String getTestInfoFieldValue() {
        if (mOptions != null) {
            for (SelectorOptionValue optionValue : mOptions) {
                if (optionValue.isSelected()) {
                    return optionValue.getName();
                }
            }
        }

        // no option selected, return what is archived...
        return mArchivedValue != null ? mArchivedValue : "";
    }

    // Returns null both when nothing is selected and when only an archived value exists.
    @Override
    public Long getTestInfoFieldValueId() {
        if (mOptions != null) {
            for (SelectorOptionValue optionValue : mOptions) {
                if (optionValue.isSelected()) {
                    return optionValue.getId();
                }
            }
        }
        return null;
    }

    // Worked cases. With no options the value is archived as given. With options A (selected) and
    // B, the value "b" matches B without regard to case, selects it and deselects A. With the
    // value "C" nothing matches, so "C" is archived and the options are replaced by an empty
    // vector. An empty value deselects every option and clears the archive.
    @Override
    public void setTestInfoFieldValue(String value) {
        if (mOptions == null || mOptions.isEmpty()) {
            mArchivedValue = value;
            return;
        } else {
            mArchivedValue = null;
            if (StringUtils.isEmpty(value)) {
                // an empty value unselects all the options
                if (mOptions != null) {
                    for (SelectorOptionValue optionValue : mOptions) {
                        optionValue.setIsSelected(false);
                    }
                }
                return;
            }
            if (mOptions != null) {
                boolean valueSet = false;
                // Only the last other selected option seen is remembered here, which is enough
                // while at most one option is selected.
                SelectorOptionValue previouslySelectedOptionValue = null;
                for (SelectorOptionValue optionValue : mOptions) {
                    String optionName = optionValue.getName();
                    if (value.equalsIgnoreCase(optionName)) {
                        optionValue.setIsSelected(true);
                        valueSet = true;

                    } else if (optionValue.isSelected()) {
                        previouslySelectedOptionValue = optionValue;
                    }
                }
                if (!valueSet) {
                    // the value matches none of the options. Store as archived...
                    mArchivedValue = value;
                } else if(previouslySelectedOptionValue != null) {
                    // if the value was set and there was another selected option value that needed be be deselected, do that...
                    previouslySelectedOptionValue.setIsSelected(false);
                }
            }
        }

        // Reached only from the options branch, so options are discarded exactly when a non-empty
        // value matched none of them.
        if (!StringUtils.isEmpty(mArchivedValue)) {
            mOptions = new Vector<>();
        }
    }

    @Override
    public boolean autoIncrement() {
        return false;
    }

    @Override
    public void setAutoIncrementValue(float autoIncrementValue) {
    }

    @Override
    public float getAutoIncrementValue() {
        return 0;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Vector<? extends ISmartSelectorContainer> getContainers() {
        return null;
    }

    // Needs non-null options on this side. Options are compared element by element with
    // SelectorOptionValue.equals, and archived values are compared null-safely.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SelectorTestInfoField that = (SelectorTestInfoField) o;

        return mOptions != null && (mOptions.equals(that.mOptions) && StringUtils.equals(mArchivedValue, that.mArchivedValue));
    }

    // Leaves out mArchivedValue; equal fields still always produce equal hashes.
    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = 32 * hash + (mOptions != null ? mOptions.hashCode() : 0);
        return hash;
    }

    // True for any non-null archive, including an empty string stored while the field had no
    // options.
    public boolean hasArchivedValue() {
        return mArchivedValue != null;
    }

    @Override
    public void setTestInfoFieldValueType(Integer valueType) {
        //NA.
    }

    @Override
    public Integer getTestInfoFieldValueType() {
        return null;  //not supported
    }
}
