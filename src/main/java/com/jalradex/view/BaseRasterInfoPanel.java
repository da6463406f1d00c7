/*
 * Abstract panel that gives subclasses a MigLayout and a bold "Acquisition Info" titled border at
 * the top left. It leaves refreshUI and testConditions, which takes conditions of type T plus a
 * beam name, to them.
 */
package com.jalradex.view;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public abstract class BaseRasterInfoPanel<T> extends JPanel
{
    public BaseRasterInfoPanel()
    {
        // Runs from the constructor, so an override runs before subclass fields are initialized.
        doScreenLayout();
    }

    protected void doScreenLayout()
    {
        setLayout(new MigLayout("insets 3, fill"));
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true),
                "Acquisition Info",
                TitledBorder.LEFT,
                TitledBorder.TOP, getFont().deriveFont(Font.BOLD)));

    }

    public abstract void refreshUI();
    public abstract void testConditions(T testConditions, String beamName);
}
