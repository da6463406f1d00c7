/*
 * Check box whose two constructors both set BaseFrame's ROBOTO_BLACK font.
 */
package com.jalradex.components;

import com.jalradex.BaseFrame;

import javax.swing.JCheckBox;

public class PBCheckBox extends JCheckBox
{
	public PBCheckBox()
	{
		setDefaultSetting();
	}

	public PBCheckBox(final String label)
	{
		super(label);

		setDefaultSetting();
	}

	private void setDefaultSetting()
	{
		setFont(BaseFrame.ROBOTO_BLACK);
	}
}
