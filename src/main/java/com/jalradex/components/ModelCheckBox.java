/*
 * Check box labelled with a mode configuration's name and the application type, and keeping that
 * configuration in mModel for code that reads the selection.
 */
package com.jalradex.components;

import com.jalradex.MainFrame;
import com.jalradex.ngdata.ModeConfiguration;

import javax.swing.JCheckBox;

public class ModelCheckBox extends JCheckBox
{
	public ModeConfiguration mModel;

	public ModelCheckBox(ModeConfiguration modeConfiguration)
	{
		// The label reads as the name followed by the application type's enum name in parentheses.
		super(String.format("%s (%s)", modeConfiguration.getName(), MainFrame.mAppType.name()));

		setDefaultSetting();

		mModel = modeConfiguration;
	}

	private void setDefaultSetting()
	{
		setFont(MainFrame.ROBOTO_BLACK);
	}
}
