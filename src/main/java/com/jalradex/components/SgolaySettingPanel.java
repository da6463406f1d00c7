/*
 * Edits a smoothing window size and a derivative flag, and reports them as the text "[window, 2,
 * derivative]" through SgolaySettingCallback. A spinner change or checkbox click runs
 * getParamValues, which validates and builds the text. notifyListener then sends it under
 * "SGolayEasy" in LIBZ mode or "SGolayParams" otherwise. The setValues overloads and reset load
 * values in code and hold mIsSettingInitialValue true meanwhile, so no callback fires. The first
 * int[] passed to setValues is kept as the original until reset.
 */
package com.jalradex.components;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalradex.BaseFrame;
import com.jalradex.StringUtils;
import com.jalradex.common.JSpinnerUi;
import com.jalradex.common.SmoothingSpinnerEditor;

import java.awt.Color;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class SgolaySettingPanel extends JPanel {

	public static interface SgolaySettingCallback {
		void onSgolaySettingChanged(String name, String value);
	}


	private Color mDefaultColor;
	private SpinnerNumberModel mSmoothingSpinnerModel;
	private JSpinner mSmoothingSpinner;
	private PBCheckBox mDerivativeCheckbox;
	private SgolaySettingCallback mCallback = null;
	/**
	 * True only during updates made in code; notifyListener returns early while it is set.
	 */
	private Boolean mIsSettingInitialValue = false;
	/**
	 * Captured by the first setValues(int[]) call after construction or reset; later calls do not
	 * replace it.
	 */
	private int[] mOriginalSgolayValues;

	public SgolaySettingPanel() {
		createSettingPanel();
	}

	private void createSettingPanel() {
		PBLabel smoothingLabel = new PBLabel("Smoothing:");
		smoothingLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		PBLabel derivative = new PBLabel("Derivative:");

		// Starts at 3, with minimum 3, maximum 1000 and step 2, so the arrows only reach odd
		// values.
		mSmoothingSpinnerModel = new SpinnerNumberModel(3, 3, 1000, 2);
		mSmoothingSpinner = new JSpinner(mSmoothingSpinnerModel) {
			@Override
			public void updateUI() {
				setUI(new JSpinnerUi());
				invalidate();
			}
		};
		mSmoothingSpinner.addChangeListener(mOnSgolayParamValueChanged);

		SmoothingSpinnerEditor editor = new SmoothingSpinnerEditor(mSmoothingSpinner);
		// Typed text is checked here before it reaches the spinner; an invalid entry shows a
		// dialog and leaves the spinner value unchanged.
		editor.addActionListener((e) -> {
			String errMsg = "";
			try {
				int val = Integer.parseInt(editor.getText());
				// Even typed values and values below 3 are rejected. Non-numeric text lands in
				// the catch. Other values go straight to the spinner.
				if (val < 3 || (val % 2 == 0)) {
					errMsg = "Invalid value, must be positive odd number.";
				} else {
					mSmoothingSpinner.setValue(val);
				}
			} catch (Exception ex) {
				errMsg = "Invalid value, must be positive odd number.";
			}

			if (!StringUtils.isEmptyString(errMsg)) {
				BaseFrame.showMessageDialog(errMsg);
			}
		});
		mSmoothingSpinner.setEditor(editor);

		mDerivativeCheckbox = new PBCheckBox();
		mDerivativeCheckbox.addActionListener((e) -> doDerivativeChanged());

		PBLabel filler = new PBLabel("-");
		setLayout(new MigLayout("fill, insets 0"));
		add(smoothingLabel, "w 100:100:100, split");
		add(mSmoothingSpinner, "w 100:100:100, growy, pushy, split");
		add(filler, "w 10:10:10");
		add(derivative, "w 72:72:72");
		add(mDerivativeCheckbox, "wrap");

		filler.setVisible(false);

		mDefaultColor = mSmoothingSpinner.getBackground();

		// The model already holds 3, so setting 3 alone would fire no change. Going through 5 runs
		// the change listener and getParamValues, while mCallback is still null, so nothing is
		// sent.
		mSmoothingSpinnerModel.setValue(5);
		mSmoothingSpinnerModel.setValue(3);
	}

	/**
	 * JCheckBox.setSelected does not fire action events, so this runs on user clicks, not when
	 * setValues or reset change the checkbox.
	 */
	private void doDerivativeChanged() {
		String value = getParamValues();

		if (!StringUtils.isEmptyString(value)) {
			notifyListener((BaseFrame.isLIBZ()) ? "SGolayEasy" : "SGolayParams", value);
		}
	}

	/**
	 * Runs for spinner changes made in code as well as by the user. During setValues the
	 * notification is suppressed, but getParamValues still recolours the spinner and may show a
	 * dialog.
	 */
	private ChangeListener mOnSgolayParamValueChanged = (e) -> {
		String value = getParamValues();
		if (!StringUtils.isEmptyString(value)) {
			notifyListener((BaseFrame.isLIBZ()) ? "SGolayEasy" : "SGolayParams", value);
		}
	};

	/**
	 * An even value turns the spinner red, shows a dialog and returns null, so nothing is sent. In
	 * LIBZ mode a value above the configured warning also turns it red but is still returned. The
	 * degree is always 2; e.g. smoothing 7 with the box ticked gives "[7, 2, 1]".
	 */
	private String getParamValues() {
		int smoothing = (Integer) mSmoothingSpinner.getValue();
		if (smoothing % 2 == 0 || (BaseFrame.isLIBZ() && smoothing > BaseFrame.mConfigs.smoothingWarning)) {
			mSmoothingSpinner.setBackground(Color.RED);

			if (smoothing % 2 == 0) {
				BaseFrame.showMessageDialog("Smoothing must be odd and greater or equal to 3.");
				return null;
			}
		} else {
			mSmoothingSpinner.setBackground(mDefaultColor);
		}

		int deg = 2;
		int derv = ((mDerivativeCheckbox.isSelected()) ? 1 : 0);

		return "[" + smoothing + ", " + deg + ", " + derv + "]";
	}

	private void notifyListener(String key, String value) {
		if (mIsSettingInitialValue) {
			return;
		}

		if (mCallback != null) {
			mCallback.onSgolaySettingChanged(key, value);
		}
	}

	/**
	 * The degree in element 1 is not applied. Any length other than 3 shows a dialog and changes
	 * nothing.
	 */
	private void parseAndSetSgolaySpinnerValue(int[] sGolayParams) {
		if (sGolayParams == null) {
			return;
		}

		// params are window size, polynomial degree and derivative flag (0/1)
		if (sGolayParams.length == 3) {
			mSmoothingSpinnerModel.setValue(sGolayParams[0]);
			if (sGolayParams[2] == 0) {
				mDerivativeCheckbox.setSelected(false);
			} else {
				mDerivativeCheckbox.setSelected(true);
			}
		} else {
			BaseFrame.showMessageDialog("Invalid Sgolay param: " + Arrays.toString(sGolayParams));
		}
	}

	public void setCallback(SgolaySettingCallback callback) {
		mCallback = callback;
	}

	public void setValues(int[] sGolayParams) {
		mIsSettingInitialValue = true;

		if (mOriginalSgolayValues == null) {
			mOriginalSgolayValues = sGolayParams;
		}
		parseAndSetSgolaySpinnerValue(sGolayParams);

		mIsSettingInitialValue = false;
	}

	public int[] getOriginalSgolayValues() {
		return mOriginalSgolayValues;
	}

	/**
	 * deg is not used, and mOriginalSgolayValues is left as it is.
	 */
	public void setValues(int winSize, int deg, int derivative) {
		mIsSettingInitialValue = true;

		mSmoothingSpinnerModel.setValue(winSize);
		if (derivative == 0) {
			mDerivativeCheckbox.setSelected(false);
		} else {
			mDerivativeCheckbox.setSelected(true);
		}

		mIsSettingInitialValue = false;
	}

	/**
	 * The flag is raised first, so the checkbox and spinner changes send nothing. Clearing the
	 * originals lets the next setValues(int[]) record new ones.
	 */
	public void reset() {
		mIsSettingInitialValue = true;

		mDerivativeCheckbox.setSelected(false);
		mSmoothingSpinnerModel.setValue(3);
		mOriginalSgolayValues = null;
		mIsSettingInitialValue = false;
	}

	public void setEditable(boolean val) {
		mDerivativeCheckbox.setEnabled(val);
		mSmoothingSpinner.setEnabled(val);
	}

	/**
	 * Parses a JSON integer array such as "[5, 2, 1]" with Gson. Malformed text throws before the
	 * flag is raised. Unlike setValues(int[]), it does not record original values.
	 */
	public void setValues(String sGolayParams) {
		Gson gson = new GsonBuilder().create();
		int[] values = gson.fromJson(sGolayParams, int[].class);
		mIsSettingInitialValue = true;
		parseAndSetSgolaySpinnerValue(values);
		mIsSettingInitialValue = false;
	}
}
