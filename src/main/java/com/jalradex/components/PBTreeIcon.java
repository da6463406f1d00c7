/*
 * Paints an expand/collapse box for tree nodes: a filled square with a darker outline and a
 * horizontal bar. While collapsed it adds a vertical bar, turning the minus into a plus sign.
 */
package com.jalradex.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

public class PBTreeIcon implements Icon {
    protected final int mWidth;
    protected final int mHeight;
    protected Color mColor;
    protected boolean mIsCollapsed = true;

    public PBTreeIcon(boolean isCollapsed) {
        this(11, 11, Color.black);
        mIsCollapsed = isCollapsed;
    }

    public PBTreeIcon(int width, int height, Color color) {
        mWidth = width;
        mHeight = height;
        mColor = color;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Draws on a copy so the color changes do not carry over to the caller's Graphics.
        Graphics g2 = g.create();

        // Fill background
        g2.setColor(UIManager.getColor("Tree.background"));
        g2.fillRect(x, y, getIconWidth() - 1, getIconHeight() - 1);

        // Draw the border
        g2.setColor(UIManager.getColor("Tree.hash").darker());
        g2.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);

        // Draw the sign
        g2.setColor(mColor);
        // For the default 11 by 11 icon, this bar runs at y+5 from x+2 to x+8, and the collapsed
        // vertical bar runs at x+5 from y+2 to y+8.
        g2.drawLine(x + 2, y + getIconHeight() / 2, x + getIconWidth() - 3, y + getIconHeight() / 2);
        if (mIsCollapsed) {
            g2.drawLine(x + getIconWidth() / 2, y + 2, x + getIconWidth() / 2, y + getIconHeight() - 3);
        }
    }

    @Override
    public int getIconWidth() {
        return mWidth;
    }

    @Override
    public int getIconHeight() {
        return mHeight;
    }
}
