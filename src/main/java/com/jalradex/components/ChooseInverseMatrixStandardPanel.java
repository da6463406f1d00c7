/*
 * Shows one checkbox per standard from the model, unchecked at start, with Select All, UnSelect
 * All and Save buttons. Save sets mSaved and hides the dialog passed to setDialog.
 * getSelectedStandards returns the checked standards only after Save and an empty list otherwise,
 * so closing the dialog any other way reads as no choice.
 */
package com.jalradex.components;

import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.model.IStandard;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class ChooseInverseMatrixStandardPanel extends JPanel {
	private JPanel mContentPanel;
	private PBButton mSelectAllButton;
	private PBButton mUnSelectAllButton;
	private PBButton mSaveButton;

	private boolean mSaved = false;
	private List<StandardCheckBox> mCheckboxes = new ArrayList<StandardCheckBox>(0);
	private JDialog mDialog;

	/**
	 * A null model leaves the checkbox list empty.
	 */
	public ChooseInverseMatrixStandardPanel(NGXModel model) {
		mContentPanel = new JPanel(new MigLayout());

		JScrollPane scrollPane = new JScrollPane(mContentPanel);

		mSelectAllButton = new PBButton("Select All");
		mSelectAllButton.addActionListener((e) -> doSelectAll(true));

		mUnSelectAllButton = new PBButton("UnSelect All");
		mUnSelectAllButton.addActionListener((e) -> doSelectAll(false));

		mSaveButton = new PBButton("Save");
		mSaveButton.addActionListener((e) -> doSave());

		setLayout(new MigLayout("fill"));
		// W and H with equal min, preferred and max values fix the scroll area at 300 by 400
		// whatever the number of standards.
		add(scrollPane, "push, grow, wrap, W 300:300:300, H 400:400:400");
		add(mSelectAllButton, "split, pushx, growx");
		add(mUnSelectAllButton, "pushx, growx");
		add(mSaveButton, "pushx, growx");

		if (model != null) {
			for (IStandard standard : model.getStandards()) {
				StandardCheckBox checkBox = new StandardCheckBox(standard);
				mCheckboxes.add(checkBox);
				mContentPanel.add(checkBox, "pushx, growx, wrap");
			}
		}
	}

	private void doSelectAll(boolean val) {
		for (StandardCheckBox checkBox : mCheckboxes) {
			checkBox.setSelected(val);
		}
	}

	private void doSave() {
		mSaved = true;
		if (mDialog != null) {
			mDialog.setVisible(false);
		}
	}

	public void setDialog(JDialog dialog) {
		mDialog = dialog;
	}

	public List<NGXStandard> getSelectedStandards() {
		List<NGXStandard> selectedStandards = new ArrayList<>(mCheckboxes.size());
		if (mSaved) {
			for (StandardCheckBox checkBox : mCheckboxes) {
				if (checkBox.isSelected()) {
					// Expects each standard to be an NGXStandard; any other IStandard type makes
					// this cast throw ClassCastException.
					selectedStandards.add((NGXStandard) checkBox.mStandard);
				}
			}
		}
		return selectedStandards;
	}

}
