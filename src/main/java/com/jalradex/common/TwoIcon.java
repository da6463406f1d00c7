/*
 * Draws two icons side by side as one Swing icon, with a fixed 2-pixel gap between them.
 */
package com.jalradex.common;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class TwoIcon implements Icon
{
    private final int mIconGap = 2;
    private final Icon mIcon1;
    private final Icon mIcon2;

    public TwoIcon(Icon icon1, Icon icon2)
    {
        mIcon1 = icon1;
        mIcon2 = icon2;
    }


    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        int mid = getIconHeight() / 2;
        // Each icon is centred on the combined midline: with heights 16 and 10, mid is 8, so the
        // second icon starts 8 - 5 = 3 pixels below y.
        int y1 = y + mid - mIcon1.getIconHeight() / 2;
        int y2 = y + mid - mIcon2.getIconHeight() / 2;

        mIcon1.paintIcon(c, g, x, y1);
        mIcon2.paintIcon(c, g, x+mIcon1.getIconWidth()+mIconGap, y2);
    }

    @Override
    public int getIconWidth()
    {
        return mIcon1.getIconWidth() + mIcon2.getIconWidth() + mIconGap;
    }

    @Override
    public int getIconHeight()
    {
        return Math.max(mIcon1.getIconHeight(), mIcon2.getIconHeight());
    }

}
