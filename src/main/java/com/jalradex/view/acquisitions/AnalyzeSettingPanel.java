/*
 * Builds a form of four numeric fields bound to one AnalyzeParams object: search range, upper WL
 * search range, peaks found percentage and large peak percentage. Each field starts from the
 * object's current value. On every key release, each field writes its parsed value back through
 * getPositiveIntValue, which also colours the field. Callers check isAllDataValide before using
 * the object returned by getSetting.
 */
package com.jalradex.view.acquisitions;

import com.jalradex.common.AnalyzeParams;
import com.jalradex.components.PBLabel;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AnalyzeSettingPanel extends JPanel {
	/**
	 * Edited in place by the key listeners, so the instance handed out by getSetting keeps
	 * reflecting later edits.
	 */
	AnalyzeParams mAnalyzeParams = new AnalyzeParams();
	
    public AnalyzeSettingPanel() {
        doScreenLayout();
    }
    
    private void doScreenLayout()
    {
    	// Two columns: right-aligned labels, then fields that grow and fill the remaining width.
    	setLayout(new MigLayout("fillx", "[right]rel[grow,fill]", "[]10[]"));
    	
    	PBLabel label1 = new PBLabel("Search Range (+-nm):");
    	final JTextField txtSearchRange = new JTextField(String.valueOf(mAnalyzeParams.mSearchRange));
		txtSearchRange.addKeyListener(new KeyAdapter() {
		    @Override
		    public void keyReleased(KeyEvent evt) {
		    	// Runs after each key release, so the stored value tracks the text as it is typed
		    	// rather than waiting for focus to leave the field.
		    	mAnalyzeParams.mSearchRange = getPositiveIntValue(txtSearchRange);
		    }
		});
		add(label1, "");
		// Width fixed at 75 pixels, since minimum, preferred and maximum are all 75.
		add(txtSearchRange, "wrap, w 75:75:75");
		
    	PBLabel label = new PBLabel("Upper WL Search Range (+-nm):");
    	final JTextField txtUpperWLSearchRange = new JTextField(String.valueOf(mAnalyzeParams.mUpperWLSearchRange));
		txtUpperWLSearchRange.addKeyListener(new KeyAdapter() {
		    @Override
		    public void keyReleased(KeyEvent evt) {
		    	mAnalyzeParams.mUpperWLSearchRange = getPositiveIntValue(txtUpperWLSearchRange);
		    }
		});
		add(label, "");
		add(txtUpperWLSearchRange, "wrap, w 75:75:75");
		
		PBLabel label2 = new PBLabel("Peaks Found Percentage (%):");
		final JTextField txtPeaksFoundPercentage = new JTextField(String.valueOf(mAnalyzeParams.mPeakFoundPercentage));
		txtPeaksFoundPercentage.addKeyListener(new KeyAdapter() {
		    @Override
		    public void keyReleased(KeyEvent evt) {
		    	mAnalyzeParams.mPeakFoundPercentage = getPositiveIntValue(txtPeaksFoundPercentage);
		    }
		});
		add(label2, "");
		add(txtPeaksFoundPercentage, "wrap, w 75:75:75");
		
		PBLabel label3 = new PBLabel("Large Peak Percentage (%):");
		final JTextField txtLgPeakFoundPercentage = new JTextField(String.valueOf(mAnalyzeParams.mLgPeakFoundPercentage));
		txtLgPeakFoundPercentage.addKeyListener(new KeyAdapter() {
		    @Override
		    public void keyReleased(KeyEvent evt) {
		    	mAnalyzeParams.mLgPeakFoundPercentage = getPositiveIntValue(txtLgPeakFoundPercentage);
		    }
		});
		add(label3, "");
		add(txtLgPeakFoundPercentage, "wrap, w 75:75:75");
    }
    
    /**
     * Turns the field's text into a positive int, or 0 when it is not one, and paints the field
     * white or red to match. Example: "12" gives 12 and white; "0", "-3", "" or "1.5" give 0 and
     * red.
     */
    private int getPositiveIntValue(JTextField textField) {
    	int retVal = 0;

		try {
			retVal = Integer.parseInt(textField.getText());
			if (retVal > 0) {
				textField.setBackground(Color.white);
			}
			else {
				retVal = 0;
				textField.setBackground(Color.RED);
			}
		} catch (NumberFormatException e) {
			retVal = 0;
			textField.setBackground(Color.RED);
		}
		return retVal;
    }
    
    /**
     * Every stored value must be above 0; invalid text is stored as 0, so any red field makes this
     * false.
     */
    public boolean isAllDataValide() {
    	return (mAnalyzeParams.mSearchRange > 0 && 
    			mAnalyzeParams.mUpperWLSearchRange > 0 &&
    			mAnalyzeParams.mPeakFoundPercentage > 0 &&
    			mAnalyzeParams.mLgPeakFoundPercentage > 0);
    }
    
    public AnalyzeParams getSetting() {
    	return mAnalyzeParams;
    }
}
