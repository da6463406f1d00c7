/*
 * Combo box whose constructors mirror JComboBox's for a model, an array, a Vector or no items,
 * each setting BaseFrame's ROBOTO_BLACK_14 font after the base setup.
 */
package com.jalradex.components;

import com.jalradex.BaseFrame;

import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

public class PBComboBox<E> extends JComboBox<E>
{
	public PBComboBox(final ComboBoxModel<E> aModel)
	{
		super(aModel);

		setDefaultSetting();
	}

	public PBComboBox()
	{
		setDefaultSetting();
	}

	public PBComboBox(final E[] items)
	{
		super(items);

		setDefaultSetting();
	}

	public PBComboBox(Vector<E> items)
	{
		super(items);

		setDefaultSetting();
	}

	private void setDefaultSetting()
	{
		setFont(BaseFrame.ROBOTO_BLACK_14);
	}
}
