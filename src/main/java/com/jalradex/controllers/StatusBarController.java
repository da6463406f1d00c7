/*
 * Handles two status-bar actions: starting an energy calibration on the analyzer, and resetting
 * the serial number stored in the database. The energy calibration uses this object as its
 * AnalyzerCallback, so the outcome arrives in onAnalyzerRequestFinished, which reports errors and
 * posts a CalibrationCompleteEvent. The stored serial number is compared case-insensitively with
 * BaseFrame.mInstrumentID, and both serial methods set the shared flag
 * BaseFrame.mInstrumentIDMatched from that comparison.
 */
package com.jalradex.controllers;

import com.jalradex.BaseFrame;
import com.jalradex.Main;
import com.jalradex.StringUtils;
import com.jalradex.events.CalibrationCompleteEvent;
import com.jalradex.events.SetIPAddressEvent;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.StatusBarControllerInterface;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.Settings;
import com.jalradex.utils.AnalyzerControl;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.statusbar.StatusBar;

import javax.swing.JButton;
import javax.swing.JOptionPane;

public class StatusBarController extends BaseController implements StatusBarControllerInterface, AnalyzerControl.AnalyzerCallback {

	@Override
	public void onActionEvent(BaseControllerInterface.ActionEvent actionEvent, Object data) {
		switch (actionEvent) {
			case DO_ENERGY_CAL:
				int retval = JOptionPane.showConfirmDialog(BaseFrame.mLayeredPane, "Continue with energy calibration?", "Energy Calibration", JOptionPane.YES_NO_OPTION);
				if (retval == JOptionPane.YES_OPTION) {
					String ip = getAnalyzerIPAddress();
					// With no usable analyzer address the calibration is not started.
					if (StringUtils.isEmptyString(ip)) return;

					AnalyzerControl analyzerControl = Main.mInjector.getInstance(AnalyzerControl.class);

					JButton abortButton = new JButton("Abort Scan");
					abortButton.setBackground(BaseFrame.LIGHT_RED);
					// The button captures the same address, so an abort goes to the analyzer that
					// is running the scan.
					abortButton.addActionListener(e-> analyzerControl.doXRFScanAbort(ip));

					// Passing this as the callback routes the calibration outcome to
					// onAnalyzerRequestFinished.
					analyzerControl.doEnergyCal(ip, BaseFrame.mLayeredPane, this, abortButton);
				}
				break;
			case DO_SETUP_SERIAL_NUM:
				doSetupSerialNumber();
				break;
		}
	}

	/**
	 * The configured address wins. Otherwise one is obtained from BaseFrame, and it is broadcast
	 * with SetIPAddressEvent only when it is non-null.
	 */
	public String getAnalyzerIPAddress() {
		String ip = BaseFrame.mConfigs.ipAddress;
		if (StringUtils.isEmptyString(ip)) {
			ip = BaseFrame.getIPAddress();
			if (ip == null) {
				return null;
			}
			mControllerInterface.getGlobalEventBus().post(new SetIPAddressEvent(ip));
		}
		return ip;
	}

	@Override
	public String getSerialNumString() {
		Settings settings = SqliteDbObjLoader.getInstance().getSettings();
		// "Unknown" remains when there is no settings record or its serial number is empty, and in
		// that case the match flag is left as it was.
		String serialNumText = "Unknown";
		if (settings != null) {
			String sn = settings.getSerialNumber();
			if (!StringUtils.isEmptyString(sn)) {
				if (!sn.equalsIgnoreCase(BaseFrame.mInstrumentID)) {
					serialNumText = "Serial# Does Not Match";
					BaseFrame.mInstrumentIDMatched = false;
				} else {
					serialNumText = sn;
					BaseFrame.mInstrumentIDMatched = true;
				}
			}
		}
		return serialNumText;
	}

	@Override
	public void onScanFinish(AnalysisResult result, NGXStandard standard, NGXAcquisition theTest, int statusCode, String msg) {

	}

	@Override
	public void onScanFinish(AnalysisResult result, NGXStandard standard, NGXAcquisition theTest, int statusCode, String msg, int conditionCode, boolean isLastTest) {

	}

	@Override
	public void onAnalyzerRequestFinished(int statusCode, String msg, AnalysisResult result) {
		// An error message and a result are handled independently, so both can occur for one
		// request.
		if (!StringUtils.isEmptyString(msg))
			BaseFrame.displayHttpErrorMsg(BaseFrame.mLayeredPane, statusCode, msg);

		if (result != null)
			mControllerInterface.getGlobalEventBus().post(new CalibrationCompleteEvent(result, statusCode));
	}

	private void doSetupSerialNumber() {
		// Does nothing before a login or without a database.
		if(!BaseFrame.mWasLoggedIn || !BaseFrame.isDbPresent()) {
			return;
		}

		Settings settings = SqliteDbObjLoader.getInstance().getSettings();
		if (settings == null) {
			settings = new Settings();
		}

		// The dialog is prefilled with the current serial number. Cancel returns null and ends the
		// method without changes.
		String newSerialNum = JOptionPane.showInputDialog(BaseFrame.mLayeredPane,
				"Reset SN in DB", settings.getSerialNumber());

		if (newSerialNum == null) {
			return;
		}

		if (!StringUtils.isEmptyString(newSerialNum)) {
			// Settings are read again here for the update, instead of reusing the copy shown in
			// the dialog.
			Settings settingsToUpdate = SqliteDbObjLoader.getInstance().getSettings();
			if (settingsToUpdate == null) {
				settingsToUpdate = new Settings();
			}
			settingsToUpdate.setSerialNumber(newSerialNum);
			SqliteDbObjLoader.getInstance().saveSettings(settingsToUpdate);
			boolean doMatch = newSerialNum.equalsIgnoreCase(BaseFrame.mInstrumentID);
			((StatusBar)mControllerInterface).updateSetupInstrumentButton(doMatch ? newSerialNum : "Serial# Does Not Match", doMatch ? BaseFrame.LIGHT_GREEN : BaseFrame.LIGHT_RED);
			BaseFrame.mInstrumentIDMatched = doMatch;
		} else {
			BaseFrame.showMessageDialog("Serial number can not be empty");
		}

	}
}
