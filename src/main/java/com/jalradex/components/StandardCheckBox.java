/*
 * Check box labelled with a standard's name and drawn in the app's Roboto Black font, carrying
 * that standard in the public mStandard field.
 */
package com.jalradex.components;

import com.jalradex.MainFrame;
import com.jalradex.ngdata.model.IStandard;

import javax.swing.JCheckBox;

public class StandardCheckBox extends JCheckBox {
    public IStandard mStandard;

    public StandardCheckBox(IStandard standard) {
        super(standard.getName());
        setDefaultSetting();
        mStandard = standard;
    }

    private void setDefaultSetting(){
        this.setFont(MainFrame.ROBOTO_BLACK);
    }
}
