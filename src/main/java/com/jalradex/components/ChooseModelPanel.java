/*
 * Lists the given mode configurations as checkboxes, all checked at start, which Select All and
 * UnSelect All can change before Save is pressed. Save marks the panel saved and hides the dialog
 * from setDialog. getSelectedModels yields the checked configurations only once saved, and an
 * empty list otherwise.
 */
package com.jalradex.components;

import com.jalradex.ngdata.ModeConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class ChooseModelPanel extends JPanel {
	private JPanel mContentPanel;
	private PBButton mSelectAllButton;
	private PBButton mUnSelectAllButton;
	private PBButton mSaveButton;

	private boolean mSaved = false;
	private List<ModelCheckBox> mCheckboxes = new ArrayList<ModelCheckBox>(0);
	private JDialog mDialog;

	/**
	 * A null list gives an empty panel; a configuration listed twice gets two checkboxes.
	 */
	public ChooseModelPanel(List<ModeConfiguration> models) {
		mContentPanel = new JPanel(new MigLayout());

		JScrollPane scrollPane = new JScrollPane(mContentPanel);

		mSelectAllButton = new PBButton("Select All");
		mSelectAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doSelectAll(true);
			}
		});

		mUnSelectAllButton = new PBButton("UnSelect All");
		mUnSelectAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doSelectAll(false);
			}
		});

		mSaveButton = new PBButton("Save");
		mSaveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doSave();
			}
		});

		setLayout(new MigLayout());
		add(scrollPane, "push, grow, wrap");
		add(mSelectAllButton, "split, pushx, growx");
		add(mUnSelectAllButton, "pushx, growx");
		add(mSaveButton, "pushx, growx");

		if (models != null) {
			for (ModeConfiguration model : models) {
				ModelCheckBox checkBox = new ModelCheckBox(model);
				// Starting checked means pressing Save straight away returns every model.
				checkBox.setSelected(true);
				mCheckboxes.add(checkBox);
				mContentPanel.add(checkBox, "wrap");
			}
		}
	}

	private void doSelectAll(boolean val) {
		for (ModelCheckBox checkBox : mCheckboxes) {
			checkBox.setSelected(val);
		}
	}

	/**
	 * mSaved is never reset, so after one Save every later read reflects the current checks.
	 */
	private void doSave() {
		mSaved = true;
		if (mDialog != null) {
			mDialog.setVisible(false);
		}
	}

	public void setDialog(JDialog dialog) {
		mDialog = dialog;
	}

	public ArrayList<ModeConfiguration> getSelectedModels() {
		// Sized to the checkbox count, the largest possible result; a new list is built on each
		// call.
		ArrayList<ModeConfiguration> selectedModels = new ArrayList<ModeConfiguration>(mCheckboxes.size());
		if (mSaved) {
			for (ModelCheckBox checkBox : mCheckboxes) {
				if (checkBox.isSelected()) {
					selectedModels.add(checkBox.mModel);
				}
			}
		}
		return selectedModels;
	}

}
