/*
 * Button with shared defaults applied by its text, icon and no-argument constructors: BaseFrame's
 * ROBOTO_BLACK font, no keyboard focus, and margins of 5 pixels vertically and 10 horizontally. It
 * can also carry an ApplicationType, which getValue returns.
 */
package com.jalradex.components;

import com.formdev.flatlaf.ui.FlatButtonUI;
import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;

public class PBButton extends JButton
{
	private ApplicationType mAppType;

	public PBButton()
	{
		setDefaultSetting();
	}

	public PBButton(String title)
	{
		super(title);

		setDefaultSetting();
	}

	public PBButton(final String title, final ApplicationType modelTypeCode)
	{
		// Chains to the title constructor so that the defaults are applied; mAppType stays null
		// for every other constructor.
		this(title);
		mAppType = modelTypeCode;
	}

	public PBButton(final Icon icon)
	{
		super(icon);

		setDefaultSetting();
	}

	public ApplicationType getValue()
	{
		return mAppType;
	}
	
	private void setDefaultSetting()
	{
		setFont(BaseFrame.ROBOTO_BLACK);
		setFocusable(false);
		setMargin(new Insets(5, 10, 5, 10));
	}

	/**
	 * Installs a new FlatLaf button UI whose installDefaults overrides the disabled background;
	 * setUI runs installDefaults, so the colour applies at once.
	 */
	public void setDisabledBackgroundColor(Color disabledBgColor)
	{
		setUI(new FlatButtonUI(false)
		{
			@Override
			protected void installDefaults(AbstractButton b)
			{
				super.installDefaults(b);
				
				this.disabledBackground = disabledBgColor;
			}
		});
	}
}
