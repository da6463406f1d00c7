/*
 * Wraps a PBButton and rebuilds its HTML title and its enabled state from a set of flags. Most
 * setters store their value and then call configureScanButton. reset and setRequiresModelName only
 * store, so their effect appears on the next configureScanButton call or refreshing setter. The
 * title shows, in priority order, laser cooling, auto calibration, WL calibration or the normal
 * scan text. The button is enabled only when isScanBlocked returns false.
 */
package com.jalradex.components;

import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.StringUtils;
import com.jalradex.utils.UiUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;

public class ScanButton {

	private static final String DEFAULT_BUTTON_TITLE_PREFIX = "<html> <center> Scan";
	private static final String LASER_COOLING_TITLE_PREFIX = "<html><center> Laser Cooling...";
	private static final String BUTTON_TITLE_POSTFIX = "</center></html>";
	private static final String NOT_SET = " (not set)";
	private static final String WL_CAL_TITLE = "<html><center> Calibrate";
	private static final String AUTO_Cal="<html> <center> Start Auto Calibration";
	
	private PBButton mButton;
	private ApplicationType mAppType;
	private String mModelName;
	private String mBeamTimes;
	private String mInfoMessage;
	private String mSelectedBase = "";
	private boolean mDeviceConnected;
	private boolean mAnalyzerPresentInBrineBox;
	private boolean mShowBeamTimes = true;
	private boolean mAppHasCalibration;
	private boolean mLaserCoolingOn;
	private boolean mTestInProgress;
	private boolean mAutoCalOn;
	private boolean mWlCalNeeded;
	private boolean mRequiresModelName;

	public ScanButton() {
		mButton = new PBButton();

		// Stays disabled until configureScanButton first runs.
		mButton.setEnabled(false);
	}

	public Component getUIComponent() {
		return mButton;
	}

	public void addActionListener(ActionListener l) {
		mButton.addActionListener(l);
	}

	public void setVisible(boolean isVisible){
		mButton.setVisible(isVisible);
	}

	public void setBackground(Color bg) {
		mButton.setBackground(bg);
	}

	/**
	 * For the default branch, with a mode set, model "A" and beam times "5s", the text becomes
	 * "<html> <center> Scan <mode name>: A<br>(5s)</center></html>". Missing beam times or
	 * calibration give " (not set)" instead. The beam-time part is dropped only when both mode and
	 * model are null, or when it is hidden.
	 */
	public void configureScanButton() {
		StringBuilder builder = new StringBuilder();
		if (mLaserCoolingOn) {
			builder.append(LASER_COOLING_TITLE_PREFIX);
		} else if(mAutoCalOn){
			builder.append(AUTO_Cal);
			if ((mAppType != null || mModelName != null) && mShowBeamTimes) {
				if (mBeamTimes != null && doesAppTypeHaveCalibration()) {
					builder.append("<br>(").append(mBeamTimes).append(")");
				} else {
					builder.append(NOT_SET);
				}
			}
		}else if (mWlCalNeeded){
			builder.append(WL_CAL_TITLE);
		}else {
			builder.append(DEFAULT_BUTTON_TITLE_PREFIX);
			if (mAppType != null) {
			    builder.append(" ").append(UiUtils.getModeName(mAppType));
			}

			if (mModelName != null) {
				if (mAppType != null){
					builder.append(": ");
				} else {
					builder.append(" ");
				}
				builder.append(mModelName);
			}

			if ((mAppType != null || mModelName != null) && mShowBeamTimes) {
				if (mBeamTimes != null && doesAppTypeHaveCalibration()) {
					builder.append("<br>(").append(mBeamTimes).append(")");
				} else {
					builder.append(NOT_SET);
				}
			}

			if (mInfoMessage != null) {
				builder.append(mInfoMessage);
			}
		}
		builder.append(BUTTON_TITLE_POSTFIX);

		mButton.setText(builder.toString());
		mButton.setEnabled(!isScanBlocked());
	}

	/**
	 * Also needs BaseFrame's login flag, so before login every app counts as uncalibrated, which
	 * blocks scanning unless WL calibration is needed.
	 */
	private boolean doesAppTypeHaveCalibration() {
		return BaseFrame.mWasLoggedIn && mAppType != null && mAppHasCalibration;
	}

	/**
	 * Blocked when any of these holds: no device is connected; the app being LithiumBrines
	 * disagrees with the brine-box flag, in either direction; laser cooling is on; outside WL
	 * calibration, the base is null, "Global" or "InverseMatrix", or there is no calibration; a
	 * test is running; the remote and local analyzer types differ; or a required model name is
	 * empty.
	 */
	private boolean isScanBlocked() {
		return !mDeviceConnected  ||
				(mAppType == ApplicationType.LithiumBrines) != mAnalyzerPresentInBrineBox ||
				(!mWlCalNeeded && (mSelectedBase == null || mSelectedBase.equals("Global") || mSelectedBase.equals("InverseMatrix") ||
						!doesAppTypeHaveCalibration()) || mLaserCoolingOn) ||
				mTestInProgress || BaseFrame.mRemoteAnalyzerType != BaseFrame.mAnalyzerType || (mRequiresModelName && StringUtils.isEmptyString(mModelName));
	}

	public void setModelName(String modelName) {
		mModelName = modelName;
		mInfoMessage = null;

		configureScanButton();
	}

	public void setBeamTimes(String beamTimes) {
		mBeamTimes = beamTimes;
		mInfoMessage = null;

		configureScanButton();
	}

	public void setBase(String base) {
		mSelectedBase = base;

		configureScanButton();
	}

	/**
	 * Clears mode, model and beam times, so the default title becomes "Scan" plus the message.
	 * With no app type there is no calibration, so scanning stays blocked unless WL calibration is
	 * needed.
	 */
	public void setInfoMessage(String message) {
		mInfoMessage = message;
		mModelName = null;
		mBeamTimes = null;
		mAppType = null;

		configureScanButton();
	}

	/**
	 * Does not call configureScanButton; mShowBeamTimes goes back to true.
	 */
	public void reset(ApplicationType appType) {
		mAppType = appType;

		mInfoMessage = null;
		mModelName = null;
		mBeamTimes = null;
		mShowBeamTimes = true;
	}

	public void setDeviceConnected(boolean isConnected) {
		mDeviceConnected = isConnected;

		configureScanButton();
	}

	public void setAnalyzerPresentInBrineBox(boolean isPresent) {
		mAnalyzerPresentInBrineBox = isPresent;

		configureScanButton();
	}

	public void showBeamTimes(boolean needToShow) {
		mShowBeamTimes = needToShow;
		configureScanButton();
	}

	public void setAppHasCalibration(boolean hasCalibration) {
		mAppHasCalibration = hasCalibration;

		configureScanButton();
	}

	public void setAutoCalOn(boolean autoCalOn){
		mAutoCalOn = autoCalOn;

		configureScanButton();
	}

	public void setLaserCoolingOn(boolean laserCoolingOn) {
		this.mLaserCoolingOn = laserCoolingOn;

		configureScanButton();
	}

	public void setTestInProgress(boolean testInProgress) {
		this.mTestInProgress = testInProgress;

		configureScanButton();
	}

	public boolean isTestInProgress() {
		return mTestInProgress;
	}

	public void setWlCalNeeded(boolean wlCalNeeded){
		mWlCalNeeded = wlCalNeeded;

		configureScanButton();
	}

	public boolean isWlCalNeeded(){
		return mWlCalNeeded;
	}

	/**
	 * Read only by isScanBlocked; it does not refresh the button.
	 */
	public void setRequiresModelName(boolean requiresModelName) {
		mRequiresModelName = requiresModelName;
	}
}
