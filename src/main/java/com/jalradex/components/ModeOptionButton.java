/*
 * Text button that never takes keyboard focus and uses BaseFrame's ROBOTO_BLACK font.
 */
package com.jalradex.components;

import com.jalradex.BaseFrame;

import javax.swing.JButton;

public class ModeOptionButton extends JButton
{
	public ModeOptionButton(String title)
	{
		super(title);
		setFocusable(false);
		setFont(BaseFrame.ROBOTO_BLACK);
	}
}
