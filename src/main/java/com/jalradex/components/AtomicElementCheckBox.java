/*
 * A check box for one AtomicElement, labelled as its symbol followed by its name in parentheses.
 * It paints itself green when checked and white when not, and reports user clicks to one optional
 * callback. Boxes sort by element symbol.
 */
package com.jalradex.components;

import com.jalradex.AtomicElement;

import java.awt.Color;

import javax.swing.JCheckBox;

/*
 * this class is checkbox that represents an atomic element.
 */
public class AtomicElementCheckBox extends JCheckBox implements Comparable
{
	public AtomicElement mElement;
	
	private AtomicCheckBoxCallback mCallback;
	public interface AtomicCheckBoxCallback
	{
		void atomicCheckBoxClicked(AtomicElement atomicElement, Boolean isSelected);
	}
	
        public AtomicElementCheckBox(AtomicElement element)
        {
            super(element.symbol+" ("+ element.name()+")");

            this.mElement = element;
            this.addActionListener(e -> doClicked());
        }	
        
        public void setSelectionEnable(boolean enable)
        {
            setEnabled(enable);
        }
	
	/**
	 * Programmatic selection only recolors the box. JCheckBox.setSelected fires no ActionEvent, so
	 * doClicked and the callback do not run.
	 */
	@Override
	public void setSelected(boolean b)
	{
		super.setSelected(b);
		if(isSelected())
			setBackground(Color.GREEN);
		else
			setBackground(Color.WHITE);
	}
	
	@Override
	public String toString()
	{
		return mElement.name();
	}

	/**
	 * Symbols are compared as strings, so "Ag" sorts before "Al". The argument must be an
	 * AtomicElementCheckBox or the cast throws ClassCastException.
	 */
	@Override
	public int compareTo(final Object o)	
	{		
		return mElement.symbol.compareTo(((AtomicElementCheckBox)o).mElement.symbol);
	}
	
	/**
	 * Runs from the action listener after Swing has toggled the state, so isSelected already holds
	 * the new value.
	 */
	private void doClicked()
	{
            if (isSelected()) {
                setBackground(Color.GREEN);
            } else {
                setBackground(Color.WHITE);
            }
            if (mCallback != null) {
                mCallback.atomicCheckBoxClicked(mElement, isSelected());
            }
    }
	
	public void setCallback(AtomicCheckBoxCallback callback) {
		mCallback = callback;
	}
}
