/*
 * Holds a test info field whose value is a number. The value is stored as a double, together with
 * a flag telling whether any value has been set. Values arrive as strings through
 * setTestInfoFieldValue. They leave through getTestInfoFieldValue, formatted by one shared
 * DecimalFormat, and an unset field reads as the empty string. autoIncrement adds the configured
 * step to the value, but only once a value has been set.
 */
package com.jalradex.ngdata;

import com.jalradex.ngdata.model.ISelectorOptionValue;
import com.jalradex.ngdata.model.ISmartSelectorContainer;

import java.text.DecimalFormat;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumericTestInfoField extends TestInfoField {

    private static final String TYPE = "Numeric";

    private static final Logger LOGGER = LoggerFactory.getLogger(NumericTestInfoField.class.getSimpleName());
    /**
     * The pattern "#" gives no grouping separators, and the constructors cap fraction digits at
     * three. With that cap, 2.5 formats as "2.5" and 1.23456 as "1.235". The instance is static
     * and shared by all fields.
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#");
    private double mValue = 0.0d;
    private float mAutoIncrementValue;
    private boolean mIsInitialized = false;

    public NumericTestInfoField(String fieldName, boolean autoIncrement, float autoIncrementValue, boolean persistIfModified, boolean required) {
        super(fieldName, autoIncrement, persistIfModified, required);
        mAutoIncrementValue = autoIncrementValue;
        // Every construction sets the same limit on the shared format, so creating a field never
        // changes how other fields format.
        DECIMAL_FORMAT.setMaximumFractionDigits(3);
    }

    public NumericTestInfoField(String fieldName, boolean autoIncrement, boolean persistIfModified, boolean required) {
        // Uses a default step of 1.
        this(fieldName, autoIncrement, 1f, persistIfModified, required);
    }

    public NumericTestInfoField(NumericTestInfoField copy) {
        super(copy);
        this.mValue = copy.mValue;
        this.mIsInitialized = copy.mIsInitialized;
        this.mAutoIncrementValue = copy.mAutoIncrementValue;
    }

    @Override
    public void setAutoIncrementValue(float incrementValue) {
        mAutoIncrementValue = incrementValue;
    }

    @Override
    public float getAutoIncrementValue() {
        return mAutoIncrementValue;
    }

    @Override
    public String getTestInfoFieldValue() {
        return mIsInitialized ? DECIMAL_FORMAT.format(mValue) : "";
    }

    @Override
    public void setTestInfoFieldValue(String value) {
        // A null or empty string clears the value and the flag. A string that fails to parse is
        // only logged, and the previous value and flag are kept.
        if (StringUtils.isNotEmpty(value)) {
            try {
                mValue = Double.parseDouble(value);
                mIsInitialized = true;
            } catch (NumberFormatException ex) {
                LOGGER.info("unable to set value: {} ", value, ex);
            }
        } else {
            mValue = 0.0d;
            mIsInitialized = false;
        }
    }

    @Override
    public boolean autoIncrement() {
        // Example: a value of 10, auto-increment enabled and step 1 give 11 and return true. A
        // field that was never set returns false and stays unchanged.
        boolean canIncrement = getAutoIncrement() && mIsInitialized;
        if (canIncrement) {
            mValue += mAutoIncrementValue;
        }
        return canIncrement;
    }

    @Override
    public Vector<? extends ISelectorOptionValue> getOptions() {
        return null;
    }

    @Override
    public Vector<? extends ISmartSelectorContainer> getContainers() {
        return null;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void setTestInfoFieldValueType(Integer valueType) {
        //not implement yet
    }

    @Override
    public Integer getTestInfoFieldValueType() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so a subclass instance never equals a NumericTestInfoField.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        NumericTestInfoField that = (NumericTestInfoField) o;

        if (Double.compare(that.mValue, mValue) != 0) return false;
        if (Float.compare(that.mAutoIncrementValue, mAutoIncrementValue) != 0) return false;
        return mIsInitialized == that.mIsInitialized;

    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // Combines the same three fields that equals compares on top of the superclass hash.
        hash = 32 * hash + Double.valueOf(mValue).hashCode();
        hash = 32 * hash + Float.valueOf(mAutoIncrementValue).hashCode();
        hash = 32 * hash + Boolean.valueOf(mIsInitialized).hashCode();
        return hash;
    }
}
