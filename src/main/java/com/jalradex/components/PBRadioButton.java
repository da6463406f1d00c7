/*
 * A radio button drawn in the application's shared font that can carry an integer id, which stays
 * 0 unless the id constructor is used.
 */
package com.jalradex.components;

import com.jalradex.BaseFrame;

import javax.swing.JRadioButton;

public class PBRadioButton extends JRadioButton {
    int mId;

    public PBRadioButton() {
        this.setDefaultSetting();
    }

    public PBRadioButton(String title) {
        super(title);
        this.setDefaultSetting();
    }

    public PBRadioButton(String title, int id) {
        this(title);
        mId = id;
    }

    public int getId() {
        return mId;
    }

    private void setDefaultSetting() {
        this.setFont(BaseFrame.ROBOTO_BLACK);
    }
}
