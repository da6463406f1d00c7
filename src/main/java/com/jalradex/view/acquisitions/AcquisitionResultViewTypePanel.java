/*
 * Offers a choice between an acquisitions view and a results view through two grouped radio
 * buttons, and passes the chosen view type constant to a registered callback. Each button's
 * listener records its constant in the shared selected-type field and then notifies. The
 * acquisitions button starts selected, which matches the field's initial value.
 */
package com.jalradex.view.acquisitions;

import com.jalradex.components.PBRadioButton;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class AcquisitionResultViewTypePanel extends JPanel {
	// For what view type the view is navigate to
	public static final int ACQUISITION_VIEW_TYPE = 0;
	/**
	 * These values are what the callback receives; the stored type and the initially selected
	 * button both start on ACQUISITION_VIEW_TYPE, so the two must be changed together.
	 */
	public static final int RESULT_VIEW_TYPE 	  = 1;

	// Controls;
	private ButtonGroup mViewButtonGroup;
	private PBRadioButton mAcquisitionButton;
	private PBRadioButton mResultButton;
	
	// call back
	private AcquisitionResultViewTypeCallback mCallback;
	
	// current view type
	private int mSelectedViewType = ACQUISITION_VIEW_TYPE;
	
	// View type selection panel
	public AcquisitionResultViewTypePanel() {
		//setup the component
		mAcquisitionButton = new PBRadioButton("Acquisitions");
		mAcquisitionButton.setSelected(true);
		mAcquisitionButton.addActionListener(onAcquisitionViewSelected);
		
		mResultButton = new PBRadioButton("Results");
		mResultButton.addActionListener(onResultViewSelected);
		
		// Grouping makes the buttons mutually exclusive, so only one can be selected at a time.
		mViewButtonGroup = new ButtonGroup();
		mViewButtonGroup.add(mAcquisitionButton);
		mViewButtonGroup.add(mResultButton);
		
	    setLayout(new MigLayout("fill, insets 0"));
	    this.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true), 
				"View Types", TitledBorder.LEFT, TitledBorder.TOP, getFont().deriveFont(Font.BOLD)));

	    add(mAcquisitionButton, "split");
	    add(mResultButton, "wrap");
	}
	
	// Action lisetner for acquisition view select
	private ActionListener onAcquisitionViewSelected = new ActionListener() {
		// Runs on every click, including a click on the button that is already selected, so the
		// callback may receive the same type twice in a row.
		public void actionPerformed(ActionEvent e) {
			mSelectedViewType = ACQUISITION_VIEW_TYPE;
			notifyCallback();
		}
	};
	
	// Action listener for result view select
	private ActionListener onResultViewSelected = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			mSelectedViewType = RESULT_VIEW_TYPE;
			notifyCallback();
		}
	};
	
	// Callback
	private void notifyCallback() {
		// Without a registered callback, a click only updates the stored type.
		if (mCallback != null) {
			mCallback.onAcquisitionResultViewTypeSelected(mSelectedViewType);
		}
	}
	
	public void setCallback(AcquisitionResultViewTypeCallback callback) {
		mCallback = callback;
	}
	
	// callback interface 
	public interface AcquisitionResultViewTypeCallback {
		public void onAcquisitionResultViewTypeSelected(int viewType);
	}
}
