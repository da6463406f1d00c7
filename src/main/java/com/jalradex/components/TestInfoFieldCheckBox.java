/*
 * Check box labelled with a test info field's name, keeping that field so handlers can get it back
 * through getTestInfoField.
 */
package com.jalradex.components;

import com.jalradex.ngdata.model.ITestInfoField;

import javax.swing.JCheckBox;

public class TestInfoFieldCheckBox extends JCheckBox {
    private final ITestInfoField mTestInfoField;

    public TestInfoFieldCheckBox(ITestInfoField testInfoField){
        super(testInfoField.getName());
        mTestInfoField = testInfoField;
    }

    public ITestInfoField getTestInfoField() {
        return mTestInfoField;
    }
}
