/*
 * Mutable holder for one calibration check: a name, its actual value, its expected value as
 * strings, and a failure flag.
 */
package com.jalradex.uimodel;

public class CalibrationDetail {
    String mName;
    String mValue;

    String mExpectedValue;
    /**
     * The flag is stored as given; nothing here compares the value with the expected value.
     */
    boolean mFailure;

    public CalibrationDetail(String name, String value, String expectedValue, boolean failure) {
        mName = name;
        mValue = value;
        mExpectedValue = expectedValue;
        mFailure = failure;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public String getExpectedValue() {
        return mExpectedValue;
    }

    public boolean isFailure() {
        return mFailure;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public void setExpectedValue(String expectedValue) {
        mExpectedValue = expectedValue;
    }

    public void setFailure(boolean failure) {
        mFailure = failure;
    }

}
