/*
 * Builds a Swing panel of cleaning-shot settings whose current values live in public fields that
 * other code reads directly. A checkbox gates the settings: its action listener enables or
 * disables every label, text field and radio button below it, and the constructor ends with them
 * disabled. Each text field rewrites its int field on every key release through a Utils validator.
 * The two radio buttons share one ButtonGroup, so only one is selected, and each sets mAvgMethod
 * when chosen.
 */
package com.jalradex.components;

import com.jalradex.utils.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class CleaningShotSettingPanel extends JPanel {

	public PBCheckBox mChkBoxApplyCleaningShotSetting;
	private PBLabel mLocationLabel;
	private JTextField mLocationTextField;
	private PBLabel mCleaningShotsLabel;
	private JTextField mCleaningShotsTextField;
	private PBLabel mNumShotAvgLabel;
	private JTextField mNumShotAvgTextField;

	private PBRadioButton mLinearRadioButton;

	private PBRadioButton mRandomRadioButton;

	private ButtonGroup mButtonGroup;

	public static enum AvgMethod {
		Linear, Random
	};

	/**
	 * These defaults also seed the text fields' initial text, so each field and its value agree
	 * before any typing; a value changes only when a key is released in its field.
	 */
	public int mLocation = 10;
	public int mCleaningShots = 2;
	public int mNumShotsAvg = 10;
	public AvgMethod mAvgMethod = AvgMethod.Linear;

	public CleaningShotSettingPanel() {

		mChkBoxApplyCleaningShotSetting = new PBCheckBox(
				"Apply Cleaning Shot Setting to IR Curve");

		mChkBoxApplyCleaningShotSetting.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				if (mChkBoxApplyCleaningShotSetting.isSelected()) {
					enableDisableSetting(true);
				} else {
					enableDisableSetting(false);
				}
			}
		});

		mLocationLabel = new PBLabel("Num Locations:");
		mLocationTextField = new JTextField(String.valueOf(mLocation));
		// Listens on key release rather than key press, so the text already holds the typed
		// character when it is validated; the field takes whatever the validator returns.
		mLocationTextField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent evt) {
				mLocation = Utils.validateOneOrGreater(mLocationTextField);
			}
		});

		mCleaningShotsLabel = new PBLabel("Cleaning Shots:");
		mCleaningShotsTextField = new JTextField(String.valueOf(mCleaningShots));
		mCleaningShotsTextField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent evt) {
				// Uses the zero-or-greater validator, unlike the one-or-greater check on the other
				// two fields.
				mCleaningShots = Utils
						.validateZeroOrGreater(mCleaningShotsTextField);
			}
		});

		mNumShotAvgLabel = new PBLabel("Num Shots Avg:");
		mNumShotAvgTextField = new JTextField(String.valueOf(mNumShotsAvg));
		mNumShotAvgTextField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent evt) {
				mNumShotsAvg = Utils
						.validateOneOrGreater(mNumShotAvgTextField);
			}
		});

		mLinearRadioButton = new PBRadioButton("Use Linear Avg Method");
		// Acts only on selection; the ButtonGroup deselects the other button, so neither listener
		// needs to reset anything.
		mLinearRadioButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				if (mLinearRadioButton.isSelected()) {
					mAvgMethod = AvgMethod.Linear;
				}
			}
		});

		mRandomRadioButton = new PBRadioButton("Use Random Ave Method");
		mRandomRadioButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				if (mRandomRadioButton.isSelected()) {
					mAvgMethod = AvgMethod.Random;
				}
			}
		});

		mButtonGroup = new ButtonGroup();
		mButtonGroup.add(mLinearRadioButton);
		mButtonGroup.add(mRandomRadioButton);

		// Selecting in code does not fire the action listener, so this depends on mAvgMethod
		// already defaulting to Linear.
		mLinearRadioButton.setSelected(true);

		this.setLayout(new MigLayout("fill"));
		this.add(mChkBoxApplyCleaningShotSetting, "span, wrap");

		// Each label is fixed at exactly 100 pixels wide while its text field grows to fill the
		// rest of the row.
		this.add(mLocationLabel, "split, w 100!");
		this.add(mLocationTextField, "growx, pushx, wrap");

		this.add(mCleaningShotsLabel, "split, w 100!");
		this.add(mCleaningShotsTextField, "growx, pushx, wrap");

		this.add(mNumShotAvgLabel, "split, w 100!");
		this.add(mNumShotAvgTextField, "growx, pushx, wrap");

		this.add(mLinearRadioButton, "wrap");
		this.add(mRandomRadioButton, "wrap");
		
		// Settings start disabled; ticking the checkbox enables them, because its listener passes
		// its selected state straight through.
		enableDisableSetting(false);
	}

	/**
	 * Toggles every input below the checkbox but not the checkbox itself, and leaves the stored
	 * values unchanged.
	 */
	private void enableDisableSetting(boolean val) {
		mLocationLabel.setEnabled(val);
		mLocationTextField.setEnabled(val);
		mCleaningShotsLabel.setEnabled(val);
		mCleaningShotsTextField.setEnabled(val);
		mNumShotAvgLabel.setEnabled(val);
		mNumShotAvgTextField.setEnabled(val);
		mLinearRadioButton.setEnabled(val);
		mRandomRadioButton.setEnabled(val);
	}

}
