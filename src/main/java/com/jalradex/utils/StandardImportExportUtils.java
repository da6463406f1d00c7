/*
 * Reads standards from a CSV file and sorts them into new, overriding and unchanged entries for
 * each calibration model. doImport reads the header to find the name, calibration, flag and
 * shot-count columns, plus one column per element symbol. It then builds one standard per row and
 * maps it to its raw calibration text. handleStandardsReadFromFile splits that text into model
 * names, compares each against the existing standards, and fills the add and override maps, asking
 * the user through a confirm panel when a standard differs. checkForErrors shows whatever messages
 * the import left and tells the caller whether to stop.
 */
package com.jalradex.utils;

import au.com.bytecode.opencsv.CSVReader;

import com.google.common.eventbus.EventBus;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.components.StandardImportConfirmPanel;
import com.jalradex.events.WorkInProgressEvent;
import com.jalradex.interfaces.StandardControllerInterface;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.ngdata.model.ITag;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardImportExportUtils {
	public static final String WIP_LOADING_MSG = "Loading standards ...";
	public static final String WIP_DELETING_MSG = "Deleting standards ...";
	public static final String WIP_EXPORTING_MSG = "Exporting standards ...";
	public static final String WIP_IMPORTING_MSG = "Importing standards ...";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(StandardImportExportUtils.class);

	/**
	 * This variable holds the number of new columns appearing when exporting/importing
	 * standards CSV files in the NGL application.
	 */
	public static final int NO_OF_STANDARD_METADATA_NGL = 5;
	
	/**
	 * This variable holds the number of new columns appearing when exporting/importing
	 * standards CSV files in the NGX application.
	 */
	public static final int NO_OF_STANDARD_METADATA_NGX = 2;
	
	public static final String STANDARD_NAME = "Name";

	public static final String CALIBRATION_NAME = "Calibration";

	public static final String DRIFT_CORRECTION_NAME = "isDriftCorrectionStandard";

	public static final String TYPE_STANDARDIZATION_NAME = "isTypeStandard";

	public static final String NUM_REQUIRED_SHOTS = "numRequiredShots";

	/**
	 * Fills newStandardsMap from the CSV and returns null on success, or a short message on
	 * failure. Rows whose field count differs from the header are skipped and noted in
	 * errorElement instead. Any exception aborts the rest of the file with "Import Error" and
	 * leaves the rows already read in the map. Causes include a missing Name or Calibration column
	 * (index -1), an unknown header and a non-numeric assay.
	 */
	public static String doImport(
			Map<IStandard, String> newStandardsMap,
			StandardControllerInterface controller,
			ApplicationType appType,
			File csvFile,
			StringBuilder errorElement) {

		try (CSVReader csvReader = new CSVReader(new FileReader(csvFile));) {
			int nameColumn = -1;
			int calibrationColumn = -1;
			int driftCorrectionColumn = -1;
			int typeStdColumn = -1;
			int numRequiredShotsColumn = -1;
			// Indexed by atomic number, each slot holds that element's column, or -1 when the file
			// has none. The array is sized one past the element count so that an atomic number
			// equal to the count is still a valid index.
			int[] elementsIndexes = new int[AtomicElement.values().length+1];
			
			Arrays.fill(elementsIndexes, -1);
			
			String[] headers = csvReader.readNext();
			int index = 0;
			for (String header : headers) {
				// Matching is a case-insensitive substring test, and each role takes only the
				// first matching header. The order of the tests decides ties: a header such as
				// "CalibrationName" becomes the name column because "Name" is tested first. A
				// header matching a role that is already filled falls through to the element
				// lookup.
				if (nameColumn == -1 && StringUtils.containsIgnoreCase(header, STANDARD_NAME)) {
					nameColumn = index;
				} else if (calibrationColumn == -1 && StringUtils.containsIgnoreCase(header, CALIBRATION_NAME)) {
					calibrationColumn = index;
				} else if (driftCorrectionColumn == -1 && StringUtils.containsIgnoreCase(header, DRIFT_CORRECTION_NAME)) {
					driftCorrectionColumn = index;
				} else if (typeStdColumn == -1 && StringUtils.containsIgnoreCase(header, TYPE_STANDARDIZATION_NAME)) {
					typeStdColumn = index;
				} else if (numRequiredShotsColumn == -1 && StringUtils.containsIgnoreCase(header, NUM_REQUIRED_SHOTS)) {
					numRequiredShotsColumn = index;
				} else {
					int atomicNumber = AtomicElement.getAtomicNumberBySymbol(header);
					if (atomicNumber == -1) {
						// Any header not claimed above must be an element symbol. Otherwise this
						// exception is caught below and the import returns "Import Error".
						throw new RuntimeException(String.format("cannot parse column %d", index));
					}
					elementsIndexes[atomicNumber] = index;
				}
				index++;
			}

			String[] line;
			while ((line = csvReader.readNext()) != null) {
				// Compared with the header width, so a row of 7 fields under an 8-column header is
				// reported and skipped rather than read with shifted columns.
				if (line.length != headers.length) {
					errorElement.append("Data length don't match header length on standard: ").append(line[0]);
					continue;
				}
				
				
				IStandard newStandard = controller.createStandard();
				newStandard.setType(appType);
				String name = line[nameColumn];
				String calibration = line[calibrationColumn];
				name = name.trim();
				newStandard.setName(name);
				
				boolean isTypeStd = false;
				boolean isDriftCorrection = false;
				
				if (driftCorrectionColumn != -1) {
					String driftCorrection = line[driftCorrectionColumn];
					isDriftCorrection = Boolean.parseBoolean(driftCorrection);
					
					newStandard.setDriftCorrectionStandard(isDriftCorrection);
				}
				
				if (typeStdColumn != -1) {
					String typeStd = line[typeStdColumn];
					isTypeStd = Boolean.parseBoolean(typeStd);
					
					newStandard.setTypeCalibrationStandard(isTypeStd);
				}
				
				// A standard counts as factory when the application is in factory mode or the
				// standard carries either flag. Both flags stay false when their columns are
				// absent.
				newStandard.setFactoryStandard(
						BaseFrame.mFactoryMode ||
						isDriftCorrection ||
						isTypeStd
						);
				
				// Shot count: a positive value from the column wins, and zero or less keeps the
				// new standard's default. With no column, standards flagged for type or drift
				// correction get 9.
				if (numRequiredShotsColumn != -1) {
					String numRequiredShots = line[numRequiredShotsColumn];
					
					int reqShots = CommonUtils.getObjectAsInt(numRequiredShots);
					if (reqShots > 0) {
						newStandard.setNumRequiredShots(reqShots);
					}
				}
				else if (isTypeStd || isDriftCorrection) {
					newStandard.setNumRequiredShots(9);
				}
				
				for (int i = 0; i < elementsIndexes.length; i++) {
					boolean valExists = elementsIndexes[i] >= 0;
					if (valExists) {
						String strVal = line[elementsIndexes[i]];
						// Blank cells and values of zero or below add no assay, so the standard
						// only holds elements with a positive percent. Text that is not a number
						// throws and ends the import.
						if (!com.jalradex.StringUtils.isEmptyString(strVal)) {
							double percent = Double.parseDouble(strVal);
							if (percent > 0) {
								newStandard.addAssay(i, percent, 0);
							}
						}
					}
				}
				
				// The key is the new object, so rows with the same name stay separate entries. The
				// value is the raw calibration text, which may list several models separated by
				// commas.
				newStandardsMap.put(newStandard, calibration);
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return ("File not found.");
		} catch (IOException e) {
			e.printStackTrace();
			return ("File Read Error.");
		} catch (Exception e) {
			LOGGER.error("Standard Import Error.", e);
			return ("Import Error");
		}
		
		// An empty map here means the file had a header but no usable rows, or only rows of the
		// wrong length, assuming the caller passed an empty map.
		if (newStandardsMap.size() == 0) {
			return ("No Standards Found");
		}
		
		return null;
	}
	
	/**
	 * numImported[2] counts every standard-model pair checked, and numImported[1] counts pairs
	 * already present with equal content; index 0 is not touched here. A model name is added to
	 * importedModelNames only when a standard is added, copied or overridden for it.
	 */
	public static void handleStandardsReadFromFile(
			StandardControllerInterface controller,
			ApplicationType appType,
			Map<IStandard, String> newStandardsMap,
			List<IStandard> existingStandards,
			Map<String, List<IStandard>> standardsToAddMap,
			Map<String, List<IStandard>> standardsToOverrideMap,
			int[] numImported,
			Set<String> importedModelNames) {
		
		boolean applyAll = false;
		int confirmCode = -1;

		for (IStandard standard : newStandardsMap.keySet()) {
			String calibration = newStandardsMap.get(standard);
			String[] calibrations = calibration.split(",");
			for (int i = 0; i < calibrations.length; i++) {
				calibrations[i] = calibrations[i].trim();
			}

			// The user's choice from the confirm panel is reused for the remaining models of the
			// same standard. It carries over to later standards only when the user chose to apply
			// it to all.
			if (!applyAll) {
				confirmCode = -1;			
			}
			
			for (String modelName : calibrations) {
				numImported[2]++;
				//Checks to see if the standard already exists
				IStandard existingStandard = controller.getStandardByNameAndModel(existingStandards, standard.getName(), modelName);
				
				// Collects the names of the tags, one per tag id, that the existing standard
				// belongs to in its model's mode configuration. The names are sorted
				// alphabetically and stored on the existing standard.
				if (BaseFrame.isLIBZ() && existingStandard != null) {
					Map<Integer, ITag> tagsById = new HashMap<>();
					for (ITag tag : controller.getAllTags(
							existingStandard.getModel().getModeConfiguration().getId())) {
						List<Integer> stdList = controller.getAllStandardsWithTag(tag.getId());
						if (stdList.contains(existingStandard.getId()) && !tagsById.containsKey(tag.getId())) {
							tagsById.put(tag.getId(), tag);
						}
					}
					
					List<String> locationNames = tagsById.values().stream()
							.map(ITag::getName)
							.sorted()
							.collect(Collectors.toList());
					existingStandard.setCalibrationLocationsForImportExport(locationNames);
				}
				if (existingStandard == null) {
					importedModelNames.add(modelName);
					addModelStandard(controller, standardsToAddMap, standard, modelName);
				}
				
				// Standard exists, check if standards are the same or different
				else if (!controller.areStandardsEqual(existingStandard, standard, modelName)) {
					// The panel is shown at most once per standard while confirmCode is -1. Code 3
					// overrides, 2 copies, and any other code leaves the standard out of both
					// maps.
					if (confirmCode == -1) {
						StandardImportConfirmPanel standardImportConfirmPanel = new StandardImportConfirmPanel(standard.getName());
						standardImportConfirmPanel.doDisplay();
						
						applyAll = standardImportConfirmPanel.mApplySelectOptionToAll;
						confirmCode = standardImportConfirmPanel.mConfirmOptionCode;
					}
					
					// Copies the content and flags onto the existing object, keeping its identity
					// and id, and queues that object under the model in the override map.
					if (confirmCode == 3) { // override
						existingStandard.setAssays(standard.getAssays());
						existingStandard.setNumRequiredShots(standard.getNumRequiredShots());
						existingStandard.setFactoryStandard(standard.isFactoryStandard());
						existingStandard.setDriftCorrectionStandard(standard.isDriftCorrectionStandard());
						existingStandard.setTypeCalibrationStandard(standard.isTypeCalibrationStandard());
						
						importedModelNames.add(modelName);
						List<IStandard> standardsToOverride = standardsToOverrideMap.get(modelName);
						if (standardsToOverride == null) {
							standardsToOverride = new ArrayList<>();
						}
						
						standardsToOverride.add(existingStandard);
						standardsToOverrideMap.put(modelName, standardsToOverride);
					} else if (confirmCode == 2) {	// copy
						ICalibrationModel model = controller.getModelByName(appType, modelName);
						// Skips this model when no model of that name exists for the application
						// type.
						if (model == null) continue;
						
						// Finds the first free numbered name: with "Std" and "Std(1)" already
						// present, the loop settles on "Std(2)". The rename is kept on the
						// imported object, so a later model of the same standard starts from the
						// new name.
						int i = 1;
						String newName = standard.getName()+"("+i+")";
						while(controller.getStandardByNameAndModel(existingStandards, newName, model.getName()) != null) {
							i++;
							newName = standard.getName()+"("+i+")";
						}
						standard.setName(newName);
						importedModelNames.add(modelName);
						addModelStandard(controller, standardsToAddMap, standard, modelName);
					}
				}
				else {
					numImported[1]++;
				}
			}
		}
	}

	/**
	 * Adds a clone, not the imported object, so each model's list holds its own copy even when one
	 * standard goes to several models. The list is created on first use.
	 */
	private static void addModelStandard(StandardControllerInterface controller, Map<String, List<IStandard>> modelStandards, 
			IStandard standard, String modelName) {

		IStandard newStandard = controller.cloneStandard(standard);
		
		List<IStandard> newStandards = modelStandards.get(modelName);
		if (newStandards == null) {
			newStandards = new ArrayList<>();
		}
		
		newStandards.add(newStandard);
		modelStandards.put(modelName, newStandards);
	}
	
	/**
	 * Shows up to two error dialogs: one for the import result message, and one for the collected
	 * row problems with a heading prepended. A work-in-progress event for the import message is
	 * posted after each. Returns true when either message is present.
	 */
	public static boolean checkForErrors(String errorMsg, StringBuilder errorElement, EventBus globalEventBus) {
		boolean errors = false;
		
		if (!com.jalradex.StringUtils.isEmptyString(errorMsg)) {
			JOptionPane.showMessageDialog(BaseFrame.mLayeredPane,  errorMsg, "ERROR", JOptionPane.ERROR_MESSAGE);
			globalEventBus.post(new WorkInProgressEvent(WIP_IMPORTING_MSG, true));
			errors = true;
		}
			
		if (errorElement.length() != 0) {
			errorElement.insert(0, "File contains invalid assay value(s). Please correct it and try again.\n");
			JOptionPane.showMessageDialog(BaseFrame.mLayeredPane,  errorElement.toString(),"ERROR", JOptionPane.ERROR_MESSAGE);
			globalEventBus.post(new WorkInProgressEvent(WIP_IMPORTING_MSG, true));
			return true;
		}
		
		return errors;
	}
}
