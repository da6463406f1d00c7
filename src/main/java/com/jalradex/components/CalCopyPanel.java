/*
 * Builds the form for copying a calibration, or by default a mode config, under a new name,
 * optionally with spectra and, for some application types, into a related mode. Callers set the
 * controller and listener, call setForModels when copying calibrations, then call display, which
 * puts the panel into a borrowed modal dialog. Copy checks the trimmed name against the existing
 * names, passes it to the listener, returns the dialog and clears the listener and controller. The
 * panel therefore needs them set again before any further use.
 */
package com.jalradex.components;

import com.google.common.collect.ImmutableMap;
import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.common.StringCellRenderer;
import com.jalradex.interfaces.CalHomeControllerInterface;
import com.jalradex.utils.CalibrationUtils;
import com.jalradex.utils.DialogManager;
import com.jalradex.utils.UiUtils;

import java.awt.event.ItemEvent;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class CalCopyPanel extends JPanel {
	private JDialog mDialog;
	private CalCopyListener mListener;
	private CalHomeControllerInterface mController;
            /**
             * Stays null until the user picks a different combo item, and doCopy then falls back
             * to the current application type, which is also the combo's first item.
             */
            private ApplicationType mSelectedType;
	/**
	 * True checks the name against mode config names of the target type. False, set by
	 * setForModels, checks it against calibration names of the current type, whatever target was
	 * chosen.
	 */
	private boolean mModeCfgCopy = true;

	/**
	 * Maps each source mode to the modes it may copy into; for example, Mining offers Mining,
	 * Geochem and CarCats.
	 */
	private static final Map<ApplicationType, List<ApplicationType>> COPY_TO_MODE_MAP =
					new ImmutableMap.Builder<ApplicationType, List<ApplicationType>>()
					.put( ApplicationType.Soil, List.of(ApplicationType.DetectOre) )
					.put( ApplicationType.Mining, List.of(ApplicationType.Geochem, ApplicationType.CarCats) )
					.put( ApplicationType.CarCats, List.of(ApplicationType.Geochem, ApplicationType.Mining) )
                    .put( ApplicationType.Geochem, List.of(ApplicationType.CarCats, ApplicationType.Mining) )
					.build();


	public CalCopyPanel() {
		super(new MigLayout("fill"));

		PBLabel nameLabel = new PBLabel("Name:");
		JTextField calName = new JTextField();

		PBLabel withDataLabel = new PBLabel("With Spectra:");
		String checkBoxLabel = "(Shared Spectra)";
		if (BaseFrame.isEmpirical() || BaseFrame.isMining()) {
			checkBoxLabel = "(Duplicate)";
		}
		PBCheckBox withDataCheckbox = new PBCheckBox(checkBoxLabel);
		PBButton copyButton = new PBButton("Copy");

		add(nameLabel, "split, growx");
		add(calName, "wmin 250px, push, grow, wrap");
		// In geochem mode the checkbox is never shown, so its unselected value, false, is always
		// passed.
		if (!BaseFrame.isGeochemMode(BaseFrame.mAppType)) {
			add(withDataLabel, "split");
			add(withDataCheckbox, "wrap");
		}
		if (!BaseFrame.isLIBZ() && COPY_TO_MODE_MAP.containsKey(BaseFrame.mAppType)) {
			PBLabel copyToModeLabel = new PBLabel("Copy to Mode: ");
			PBComboBox<ApplicationType> copyToModeComboBox = new PBComboBox<>(new DefaultComboBoxModel<>());

			copyToModeComboBox.setRenderer(new StringCellRenderer() {
				@Override
				protected String getValue(Object value) {
					if (value instanceof ApplicationType) {
						return UiUtils.getModeName((ApplicationType) value);
					}
					return super.getValue(value);
				}
			});

			// Added before the listener, so this initial selection does not set mSelectedType.
			copyToModeComboBox.addItem(BaseFrame.mAppType);
			for (ApplicationType type: COPY_TO_MODE_MAP.get(BaseFrame.mAppType)) {
				copyToModeComboBox.addItem(type);
			}
			copyToModeComboBox.addItemListener(e -> {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					mSelectedType = (ApplicationType) e.getItem();
				}
			});
			add(copyToModeLabel, "split");
			add(copyToModeComboBox, "wrap");
		}
		copyButton.addActionListener(e -> {
			doCopy(calName.getText().trim(), withDataCheckbox.isSelected());
		});
		add(copyButton, "growx, wmax pref, align center, wrap");
	}

	public void display( String selectedModelName ) {
		mDialog = DialogManager.borrowAModalDialog();
		mDialog.setTitle("Copy "+selectedModelName);
		mDialog.getContentPane().add(this);
		mDialog.pack();
		mDialog.setLocationRelativeTo(BaseFrame.mLayeredPane);
		mDialog.setVisible(true);
	}

	private void doCopy( String newName, boolean withSpectra ) {
		if (mListener != null && mController != null ) {
                    ApplicationType type = mSelectedType != null ? mSelectedType : BaseFrame.mAppType;
                    List<String> names = mModeCfgCopy ? mController.getModeConfigNamesForType(type, false) : mController.getCalibrationNamesForType(BaseFrame.mAppType);
                    // An invalid name returns early, leaving the dialog open so the user can enter
                    // another one.
                    if ( !CalibrationUtils.isNameValid(newName, names)) {
                        return;
                    } else {
                        mListener.doCopy( newName, withSpectra, type );
                    }
		}
		// Also runs when no listener or controller is set, so the dialog still closes.
		if( mDialog != null ) {
			mDialog.setVisible(false);
			DialogManager.returnsADialog(mDialog);
			mDialog = null;
		}
		
		mListener = null;
		mController = null;
	}

	public void setForModels() {
		mModeCfgCopy = false;
	}

	public void setController(CalHomeControllerInterface controller) {
		mController = controller;
	}

	public void setListener(CalCopyListener listener) {
		this.mListener = listener;
	}

	public interface CalCopyListener {
		void doCopy( String newName, boolean withSpectra, ApplicationType type );
	}
}
