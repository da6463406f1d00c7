/*
 * Text field that mirrors a JSpinner: the constructor registers it as the spinner's change
 * listener, and it then shows "None" for the value 3 and the number otherwise. The text stays
 * empty until the first change event.
 */
package com.jalradex.common;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SmoothingSpinnerEditor extends JFormattedTextField implements ChangeListener
{
    private JSpinner mSpinner;

    public SmoothingSpinnerEditor(JSpinner spinner) 
    {
        mSpinner = spinner;
        spinner.addChangeListener(this);
        setHorizontalAlignment(JTextField.RIGHT);
    }

    public JSpinner getSpinner() { return mSpinner; }
    
    @Override
    public void stateChanged(ChangeEvent e) {
    	// The spinner's value must be an Integer, otherwise this cast throws a ClassCastException.
    	int val = (Integer) mSpinner.getValue();
    	if(val==3)
    		setText("None");
    	else
    		setText(String.valueOf(val));
    }
}
