/*
 * Describes and edits the three type flags of a standard: factory, drift correction and type
 * standardization. getStandardDescription builds a short label. showStandardTypeSelectionDialog
 * places the checkbox panel from getStandardTypePanel in a borrowed modal dialog. Each checkbox
 * writes its flag to the given standard and to each standard in its list, saving each through the
 * controller as soon as it is toggled, so closing the dialog needs no separate save step.
 */
package com.jalradex.utils;

import com.jalradex.BaseFrame;
import com.jalradex.interfaces.StandardControllerInterface;
import com.jalradex.ngdata.model.IStandard;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardTypeUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(StandardTypeUtils.class);
	
	public static final String TYPE_FACTORY = "Factory";
	public static final String TYPE_DRIFT_CORRECTION = "Drift Correction";
	public static final String TYPE_CALIBRATION = "Type Cal";
	
	public static final String TYPE_FACTORY_LONG = "Factory Standard";
	public static final String TYPE_DRIFT_CORRECTION_LONG = "Drift Correction";
	public static final String TYPE_CALIBRATION_LONG = "Type Standardization";

	/**
	 * Joins the set flags in a fixed order with ", ". For example, a factory and type calibration
	 * standard gives "Factory, Type Cal", and a standard with no flags gives an empty string.
	 */
	public static String getStandardDescription(IStandard standard) {
		StringBuilder sb = new StringBuilder();
		
		if (standard.isFactoryStandard()) {
			sb.append(TYPE_FACTORY);
		}
		
		if (standard.isDriftCorrectionStandard()) {
			if (!sb.toString().isEmpty()) {
				sb.append(", ");
			}
			
			sb.append(TYPE_DRIFT_CORRECTION);
		}
		
		if (standard.isTypeCalibrationStandard()) {
			if (!sb.toString().isEmpty()) {
				sb.append(", ");
			}
			
			sb.append(TYPE_CALIBRATION);
		}
		
		return sb.toString();
	}
	
	public static void showStandardTypeSelectionDialog(StandardControllerInterface controller, IStandard standard) {
		JPanel panel = getStandardTypePanel(controller, standard);
		
		// The dialog comes from a pool and is handed back in the finally block whether showing it
		// succeeded or failed.
		JDialog dialog = DialogManager.borrowAModalDialog();
		
		dialog.setTitle("Select Standard Type");
		dialog.getContentPane().add(panel);
		dialog.setMinimumSize(new Dimension(300, 100));
		dialog.setModal(true);
		
		try {
			dialog.pack();
			dialog.setLocationRelativeTo(BaseFrame.mLayeredPane);
			// Because the dialog is modal, this call blocks until the user closes it, so the
			// dialog goes back to the pool only after use.
			dialog.setVisible(true);

		} catch (Exception e) {
			LOGGER.error("", e);
			BaseFrame.showMessageDialog("Error Creating Standard Type Dialog.");
		} finally {
			DialogManager.returnsADialog(dialog);
		}
	}
	
	public static JPanel getStandardTypePanel(StandardControllerInterface controller, IStandard standard) {
		// A shared standard is edited together with its shared list; otherwise the list holds just
		// the given standard. The listeners set the given standard directly as well as each listed
		// one.
		List<IStandard> standardsToUpdate = controller.isSharedStandard(standard) ?
				controller.getSharedStandardsList(standard) : 
				Collections.singletonList(standard);
		
		JCheckBox typeCal = new JCheckBox(TYPE_CALIBRATION_LONG);
		typeCal.setSelected(standard.isTypeCalibrationStandard());
		
		// Listeners are attached after the initial setSelected, so showing the current state
		// triggers no update or save.
		typeCal.addItemListener(e -> {
				standard.setTypeCalibrationStandard(e.getStateChange() == ItemEvent.SELECTED);
				
				// Update all shared standards
				List<IStandard> sharedStandards = standardsToUpdate.stream()
															.filter(s -> s.getType() == standard.getType())
															.collect(Collectors.toList());

				for (IStandard standardToUpdate : standardsToUpdate) {
					standardToUpdate.setTypeCalibrationStandard(e.getStateChange() == ItemEvent.SELECTED);
					controller.updateStandard(standardToUpdate);
				}
		});
		
		JCheckBox driftCorrection = new JCheckBox(TYPE_DRIFT_CORRECTION_LONG);
		driftCorrection.setSelected(standard.isDriftCorrectionStandard());
		
		driftCorrection.addItemListener(e -> {
				standard.setDriftCorrectionStandard(e.getStateChange() == ItemEvent.SELECTED);
				
				for (IStandard standardToUpdate : standardsToUpdate) {
					standardToUpdate.setDriftCorrectionStandard(e.getStateChange() == ItemEvent.SELECTED);
					controller.updateStandard(standardToUpdate);
				}
		});
		
		JCheckBox factoryStandard = new JCheckBox(TYPE_FACTORY_LONG);
		factoryStandard.setSelected(standard.isFactoryStandard());
		
		factoryStandard.addItemListener(e -> {
				standard.setFactoryStandard(e.getStateChange() == ItemEvent.SELECTED);
				
				for (IStandard standardToUpdate : standardsToUpdate) {
					standardToUpdate.setFactoryStandard(e.getStateChange() == ItemEvent.SELECTED);
					controller.updateStandard(standardToUpdate);
				}
		});
		
		// The factory flag can only be changed in factory mode; otherwise its box just shows the
		// current value.
		factoryStandard.setEnabled(BaseFrame.mFactoryMode);
		
		JPanel panel = new JPanel();
		panel.setLayout(new MigLayout("fill"));
		
		panel.add(typeCal, "pushx, growx, gapy 5, wrap");
		panel.add(driftCorrection, "pushx, growx, gapy 5, wrap");
		panel.add(factoryStandard, "pushx, gapy 5, growx");
		
		return panel;
	}
}
