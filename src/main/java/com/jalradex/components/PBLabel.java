/*
 * JLabel subclass with constructors for no content, text, text with an explicit font, an ImageIcon
 * or an SVGIcon, each running setDefaultSetting.
 */
package com.jalradex.components;

import com.jalradex.common.SVGIcon;

import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class PBLabel extends JLabel
{
	public PBLabel()
	{
		setDefaultSetting();
	}

	public PBLabel(String title)
	{
		super(title);
		
		setDefaultSetting();
	}

	public PBLabel(String title, Font font)
	{
		this(title);
		// The font is set after the title constructor's setup, so it takes precedence over
		// anything setDefaultSetting applies.
		setFont(font);
	}

	public PBLabel(ImageIcon imageIcon)
	{
		super(imageIcon);
		
		setDefaultSetting();
	}

	public PBLabel(SVGIcon svgIcon)
	{
		super(svgIcon);
		
		setDefaultSetting();
	}

	private void setDefaultSetting()
	{
	}
}
