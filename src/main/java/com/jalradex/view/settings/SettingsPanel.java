/*
 * Builds a settings form for a dialog with two numeric fields, reminder minutes and acquisition
 * views per page, and an X-ray disclaimer checkbox, each seeded from a Configurations object. Save
 * validates both fields, sets the saved flag and hides the dialog given through setDialog. The
 * caller checks isSaved after the dialog closes and reads the getters, which parse the current
 * field text at call time rather than values captured at save.
 */
package com.jalradex.view.settings;

import com.jalradex.Configurations;
import com.jalradex.MainFrame;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBLabel;
import com.jalradex.utils.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsPanel extends JPanel
{
	static Logger logger = LoggerFactory.getLogger(SettingsPanel.class);
	private PBButton mSaveButton;
	private JPanel mContentPanel;
	private JScrollPane mScrollPane;
	private JTextField mAcquisitionViewPerPageTxt;

	private JTextField mReminderMeLaterTxt;
	private JCheckBox mXRayCheckbox;
	/**
	 * Set true only by a successful save; any key release in either numeric field sets it back to
	 * false, so typing after Save must be saved again.
	 */
	private boolean mSaved = false;
	private JDialog mDialog;

	public SettingsPanel(Configurations configurations)
	{
		mSaveButton = new PBButton("Save");

		mSaveButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				doSave();
			}
		});

		//General header.

		PBLabel generalHeader = new PBLabel("General:");

		PBLabel remindLaterLabel = new PBLabel("Reminder Later(min):");

		mReminderMeLaterTxt = new JTextField(String.valueOf(configurations.remindMeLaterMin));

		mReminderMeLaterTxt.addKeyListener(new KeyAdapter()
		{

			@Override
			public void keyReleased(KeyEvent e)
			{
				mSaved = false;
				// Runs on every key release; its return value is ignored here.
				Utils.validateZeroOrGreater(mReminderMeLaterTxt);
			}
		});

		//Acquistion/results

		PBLabel acquisitionresultHeader = new PBLabel("Acquisition And Result:");

		PBLabel viewperpageLabel = new PBLabel("Acq. View Per Page:");

		mAcquisitionViewPerPageTxt = new JTextField(String.valueOf(configurations.acquisitionViewPerPage));
		mAcquisitionViewPerPageTxt.addKeyListener(new KeyAdapter()
		{

			@Override
			public void keyReleased(KeyEvent e)
			{
				mSaved = false;
				Utils.validateZeroOrGreater(mAcquisitionViewPerPageTxt);
			}
		});

		mXRayCheckbox = new JCheckBox("Show XRay Disclaimer", configurations.showXRayWarning);
		mXRayCheckbox.setFont(MainFrame.ROBOTO_BLACK);

		mContentPanel = new JPanel(new MigLayout());
		mContentPanel.add(generalHeader, "wrap");
		mContentPanel.add(remindLaterLabel, "gapx 20, split, w 125");
		mContentPanel.add(mReminderMeLaterTxt, "pushx, growx, wrap");

		mContentPanel.add(acquisitionresultHeader, "wrap");

		mContentPanel.add(viewperpageLabel, "gapx 20, split, w 125");
		mContentPanel.add(mAcquisitionViewPerPageTxt, "pushx, growx, wrap");

		mContentPanel.add(mXRayCheckbox, "pushx, growx, wrap");

		mScrollPane = new JScrollPane(mContentPanel);

		setLayout(new MigLayout("fill"));

		// Fixed 300 by 400 size; content beyond that scrolls.
		add(mScrollPane, "push, grow, W 300:300:300, H 400:400:400, wrap");
		add(mSaveButton, "align center");

	}

	/**
	 * An invalid form leaves the dialog open, and with no dialog set a valid save only sets the
	 * flag.
	 */
	private void doSave()
	{
		if(validateData())
		{
			mSaved = true;

			if(mDialog != null)
				mDialog.setVisible(false);
		}
		else
		{
			mSaved = false;
		}
	}

	private boolean validateData()
	{
		// Both results must be strictly positive, so a result of 0 from either field fails
		// validation.
		if(Utils.validateZeroOrGreater(mReminderMeLaterTxt) > 0 && Utils.validateZeroOrGreater(mAcquisitionViewPerPageTxt) > 0)
			return true;
		return false;
	}

	public boolean isSaved()
	{
		return mSaved;
	}

	/**
	 * Parses the field again on each call, so it reflects edits made after the last save.
	 */
	public int getAcquisitionViewPerPage()
	{
		return Utils.validateZeroOrGreater(mAcquisitionViewPerPageTxt);
	}

	public boolean getShowXRayWarning()
	{
		return mXRayCheckbox.isSelected();
	}

	public int getRemindMeLater()
	{
		return Utils.validateZeroOrGreater(mReminderMeLaterTxt);
	}

	public void setDialog(JDialog dialog)
	{
		mDialog = dialog;
	}
}
