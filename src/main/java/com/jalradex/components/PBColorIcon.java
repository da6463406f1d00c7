/*
 * Fixed 10 by 10 icon filled with a settable colour and outlined in a darker shade of it.
 */
package com.jalradex.components;

import com.formdev.flatlaf.icons.FlatAbstractIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;

/**
 * Icon that contains a colored square with a darker border
 */
public class PBColorIcon extends FlatAbstractIcon
{
	public PBColorIcon(Color color)
	{
		// A null colour becomes fully transparent black, so getColor().darker() in paintIcon has a
		// colour to work with after construction.
		super(10, 10, color == null ? new Color(0, 0, 0, 0) : color);
	}

	public void setColor(Color c)
	{
		color = c;
	}

	public Color getColor()
	{
		return color;
	}

	@Override
	protected void paintIcon(Component c, Graphics2D g2)
	{
		// No setColor precedes the fill, so it uses the colour already set on the graphics before
		// this method is called.
		g2.fillRect(0, 0, getIconWidth(), getIconHeight());

		g2.setColor(getColor().darker());
		// drawRect covers width + 1 by height + 1 pixels, so the outline extends one pixel past
		// the fill on the right and bottom.
		g2.drawRect(0, 0, getIconWidth(), getIconHeight());
	}
}
