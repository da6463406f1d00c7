/*
 * Reads two JSON template files and turns their differences into a tree of diff objects, which it
 * publishes as a CalibrationDiffEvent. Each file is an array of mode configurations, and only the
 * first entry of each is used. A second entry point loads a single template into the same tree,
 * with every entry marked Identical. The comparison walks top-down: template name, type and
 * version, then models matched by name, then beam settings matched by name. Each level appends
 * DiffItem rows to a diff object its caller created, and the caller folds any non-Identical row or
 * child into its own type. Entries found on only one side are expanded by the fillAddedOrDeleted
 * helpers: values go in the first column for Deleted (and for Identical) and in the second column
 * for Added.
 */
package com.jalradex.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalradex.ApplicationType;
import com.jalradex.MainFrame;
import com.jalradex.events.CalibrationDiffEvent;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.ElementBeamPriority;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.EmpiricalCurve.ModelFitting;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.InverseMatrixParams;
import com.jalradex.ngdata.InverseMatrixSetup;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.model.IAssay;
import com.jalradex.utils.DiffUtils.AssayDiff;
import com.jalradex.utils.DiffUtils.BeamSettingsDiff;
import com.jalradex.utils.DiffUtils.CurveDiff;
import com.jalradex.utils.DiffUtils.DiffItem;
import com.jalradex.utils.DiffUtils.DiffType;
import com.jalradex.utils.DiffUtils.ElementBeamPrioritiesDiff;
import com.jalradex.utils.DiffUtils.InverseMatrixParamsDiff;
import com.jalradex.utils.DiffUtils.InverseMatrixSetupsDiff;
import com.jalradex.utils.DiffUtils.ModelDiff;
import com.jalradex.utils.DiffUtils.RegionDiff;
import com.jalradex.utils.DiffUtils.StandardDiff;
import com.jalradex.utils.DiffUtils.XCalOffsetElementsDiff;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Compares two template files in the background and reports their differences as a CalibrationDiffEvent.
public class TemplateComparisonUtil {
	/**
	 * Registered with Gson for the Comparator type. Whenever deserialization needs a Comparator
	 * instance, Gson asks this creator and receives null, so no attempt is made to construct the
	 * interface. Comparator values are therefore never rebuilt from the template JSON.
	 */
	private static class RangeInstanceCreator implements InstanceCreator<Comparator<Double>> {
		@Override
        public Comparator<Double> createInstance(Type type) {
            return null; // we ignore this field
        }		
	}	

    /**
     * Shared by both tasks and every comparison method. Warnings mark each detected difference and
     * info lines mark progress, so the log holds a readable trace alongside the diff tree.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(TemplateComparisonUtil.class);


	/**
	 * file1 is the reference template and file2 the compared one, so the first value column of
	 * every DiffItem comes from file1 and the second from file2. Deleted means present only in
	 * file1, and Added means present only in file2. Results reach the user only through the global
	 * event and message dialogs; nothing is returned.
	 */
	public static void doCompareTemplates(final File file1, final File file2) {
		
		// onBackground holds the whole comparison, including reading both files. onBefore only
		// sets the text of the overlay's loading label. All helper methods used by the comparison
		// are private members of this task object.
		BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane) {
			
			@Override
			public void onBefore() {
				// The base class's onBefore runs before the label text is changed, so whatever
				// setup it performs comes first.
				super.onBefore();
				mLoadingPane.mLabel.setText("Comparing templates ...");				
			}
			
			@Override
			public void onBackground() {
				try {
					// The reader is created outside the try-with-resources and then handed to it,
					// so the file is still closed after parsing, even when parsing throws.
					FileReader reader = new FileReader(file1);
					// One Gson instance parses both files. Pretty printing only affects JSON
					// output, so it has no effect on these reads.
					Gson gson = new GsonBuilder().registerTypeAdapter(Comparator.class, new RangeInstanceCreator())
							.setPrettyPrinting().create();
					ModeConfiguration[] modeConfigurations;
					try (FileReader reader1 = reader) {
						// Gson parses the whole array, but only element 0 is kept. An empty array
						// makes the indexing below throw, and the outer catch reports that as a
						// malformed file.
						modeConfigurations = gson.fromJson(reader1, ModeConfiguration[].class);
					}
					ModeConfiguration templateCfg1 = modeConfigurations[0];
					
					// The same local variable is reused for the second file. It is again wrapped
					// in its own try-with-resources, so both files are closed before any
					// comparison work starts.
					reader = new FileReader(file2);
					try (FileReader reader2 = reader) {
						modeConfigurations = gson.fromJson(reader2, ModeConfiguration[].class);
					}
					ModeConfiguration templateCfg2 = modeConfigurations[0];
					
					// The inner try separates the two kinds of failure. Failures during comparison
					// produce the "Error comparing templates" dialog. Failures while reading or
					// parsing either file fall through to the outer catch with its malformed-JSON
					// message.
					try {						
						DiffUtils.TemplateDiff templateDiff = new DiffUtils.TemplateDiff();

						// Names may be null on either side; the checks below handle each case
						// explicitly instead of calling equals blindly.
						String name1 = templateCfg1.getName();
						String name2 = templateCfg2.getName();
						// Name rules: the report title is name1, or name2 when name1 is null. A
						// value on one side and null on the other is Changed. Both null stays
						// Identical and leaves mName unset. For example, "A" vs null gives Changed
						// with title "A", and null vs "B" gives Changed with title "B".
						DiffUtils.DiffType nameDiff = DiffType.Identical;

						if (name1 != null) {
							templateDiff.mName = name1;
							if (!name1.equals(name2)) {
								nameDiff = DiffType.Changed;
								LOGGER.warn("Names mismatch:  {} <--> {}", name1, name2);
							}
						} else if (name2 != null) {
							// name1 is known to be null here, so the equals call below is always
							// false and this branch always records Changed.
							templateDiff.mName = name2;
							if (!name2.equals(name1)) {
								nameDiff = DiffType.Changed;
								LOGGER.warn("Names mismatch:  {} <--> {}", name1, name2);
							}
						}

						// The name row is always the first item in mItems, which matters because
						// the overall type is taken from the first non-Identical item.
						templateDiff.mItems.add(new DiffItem("name", name1, name2, nameDiff));

						ApplicationType type1 = templateCfg1.getType();
						ApplicationType type2 = templateCfg2.getType();
						DiffUtils.DiffType typeDiff = DiffType.Identical;
						// Same null rule as the name. The result is Changed when exactly one side
						// is null or both are set and differ, and Identical when both are null.
						// The row stores enum constant names, or null for a missing type.
						if ((type1 != null && !type1.equals(type2)) || (type2 != null && !type2.equals(type1))) {
							typeDiff = DiffType.Changed;
							LOGGER.warn("Types mismatch:  {} <--> {}", type1, type2);
						}
						templateDiff.mItems.add(new DiffItem("type", type1 != null ? type1.name() : null, type2 != null ? type2.name() : null, typeDiff));


						// Versions come from a separate raw JSON read of each file rather than
						// from the parsed configuration objects. A file without a version field
						// yields null, and null vs null counts as Identical.
						String version1 = parseVersion(file1);
						String version2 = parseVersion(file2);

						DiffType versionDiff = DiffType.Identical;
						// Same symmetric null-safe test as for type. For example, "1.2" vs null is
						// Changed, and "1.2" vs "1.2" is Identical.
						if ((version1 != null && !version1.equals(version2)) || (version2 != null && !version2.equals(version1))) {
							versionDiff = DiffType.Changed;
							LOGGER.warn("Versions mismatch:  {} <--> {}", version1, version2);
						}
						templateDiff.mItems.add(new DiffItem("version", version1, version2, versionDiff));		
						
						// compare models
						compareModels(templateCfg1, templateCfg2, templateDiff);	
						
						// compare Beam Settings
						compareBeamSettings(templateCfg1, templateCfg2, templateDiff);
						
						// Only logs: it warns when the models inside one template use more than
						// one unit or dimension. It adds nothing to the diff tree and cannot
						// affect the result type.
						checkUnitsAndDimensions(name1, name2, templateCfg1.getModels(), templateCfg2.getModels());
						
						// The overall type is the type of the first non-Identical top-level item,
						// in the order they were added: name, type, version, modelsNumber,
						// beamSettingsNumber. For example, if only the version differs, the result
						// is Changed. Per-model diffs in mModels are scanned next.
						DiffUtils.DiffType templateDiffType = DiffType.Identical;						
						for (DiffUtils.DiffItem diffItem: templateDiff.mItems) {
							if (diffItem.mDiffType != DiffType.Identical) {
								templateDiffType = diffItem.mDiffType;
								break;
							}
						}	
						
						// Model diffs are consulted only when every top-level row is Identical.
						// The first non-Identical model then supplies the type. Matched models can
						// only be Changed, while unmatched ones are Deleted or Added. mModels
						// lists matched and deleted models in first-template order, followed by
						// added ones. So if a deleted model appears before a changed one, the
						// template becomes Deleted.
						if (templateDiffType == DiffType.Identical) {
							for (ModelDiff modelDiff: templateDiff.mModels) {
								if (modelDiff.mType != DiffType.Identical) {
									templateDiffType = modelDiff.mType;
									break;
								}
							}
						}
						
						// Beam settings are checked last and only when neither the rows nor the
						// models showed a difference. A deleted or added setting then passes its
						// own type through to the template.
						if (templateDiffType == DiffType.Identical) {
							for (BeamSettingsDiff beamSettingsDiff: templateDiff.mBeamSettings) {
								if (beamSettingsDiff.mType != DiffType.Identical) {
									templateDiffType = beamSettingsDiff.mType;
									break;
								}									
							}
						}
						
						// The type must be set before the event is created, since the event
						// carries this same object.
						templateDiff.mType = templateDiffType;
						
						// The event is sent only after a complete comparison. The confirmation
						// dialog follows it and is never shown when the inner catch runs.
						MainFrame.sendGlobalEvent(new CalibrationDiffEvent(templateDiff));
						MainFrame.showMessageDialog("Comparison finished, see report");						
						
					} catch(Exception e1) {
						// Any exception during comparison ends it here. No event is sent, and the
						// dialog text includes the exception message.
						String msg = "Error comparing templates: " + e1.getMessage();
		                LOGGER.error(msg, e1);
		                MainFrame.showMessageDialog(msg, JOptionPane.ERROR_MESSAGE);
					}

				} catch (Exception e) {
					// Catches every exception from opening or parsing either file, including a
					// missing file, so the "Malformed JSON" text covers more than syntax errors.
					String msg = "Can not open template file! Malformed JSON: " + e.getMessage();
					LOGGER.error(msg, e);
					MainFrame.showMessageDialog(msg, JOptionPane.ERROR_MESSAGE);
				}					
			}

			// Pairs each model of the first template with the first model of the second template
			// that has the same name, compares the pair in depth, and appends the result to
			// mModels in first-template order. Unmatched first-template models are then listed as
			// Deleted, and afterwards second-template models whose name was never matched are
			// listed as Added. Also appends the modelsNumber row to the template items, after the
			// name, type and version rows.
			private void compareModels(ModeConfiguration templateCfg1, ModeConfiguration templateCfg2, DiffUtils.TemplateDiff templateDiff) {
				templateCfg1.getName();
				String template2Name = templateCfg2.getName();
				// Both model lists must be non-null; size() is called on them directly.
				List<NGXModel> models1 = templateCfg1.getModels();
				List<NGXModel> models2 = templateCfg2.getModels();

				// The counts feed only the modelsNumber row. The name-based pairing below runs
				// whatever the counts are.
				int models1Size = models1.size();
				int models2Size = models2.size();
				DiffType modelsNumberDiff = DiffType.Identical;
				
				LOGGER.info("Comparing models...");				

				if (models1Size != models2Size) {
					modelsNumberDiff = DiffType.Changed;
					LOGGER.warn("Models number mismatch:  {} <--> {}", models1.size(), models2.size());
				} 
				
				// Sizes are stored as text, for example "3" and "4", with the row Changed whenever
				// they differ.
				templateDiff.mItems.add(new DiffItem("modelsNumber", String.valueOf(models1Size), String.valueOf(models2Size), modelsNumberDiff));
				
				// Records the names of second-template models already paired, so part two can list
				// the remaining ones as Added. Names rather than model objects are stored, so a
				// second same-named model in the second template is neither paired nor listed as
				// added.
				Set<String> matchingModelNames = new HashSet<String>();

				// compare models, part one									
				for (NGXModel model1 : models1) {
					// Set when a same-named partner is found. If it stays false after the inner
					// loop, the model is reported as Deleted.
					boolean modelFound = false;
					String model1Name = model1.getName();
					
					for (NGXModel model2 : models2) {							
						String model2Name = model2.getName();
						// equals is called on model1Name, so first-template model names must be
						// non-null. A null there throws and ends the whole comparison through the
						// inner catch.
						if (model1Name.equals(model2Name)) {
										
							LOGGER.info("Found matching models: {}, comparing data...", model1Name);
							modelFound = true;
							matchingModelNames.add(model2Name);

							// One ModelDiff collects everything for the pair: scalar rows in
							// mItems, plus child lists for standards, result ids, fp elements,
							// xcal rows, element beam priorities, curves and inverse matrix
							// setups.
							ModelDiff matchingModelDiff = new ModelDiff();
							matchingModelDiff.mName = model1Name;
							// The name row is always Identical because the pair was matched on
							// that name.
							matchingModelDiff.mItems.add(new DiffItem("name", model1Name, model2Name, DiffType.Identical));
							
							// compare standards							
							compareStandards(model1, model2, template2Name, matchingModelDiff);							
								
							// Unit and dimension are compared with equals on the first model's
							// value, so that value must be non-null. A difference marks only its
							// own row, and the model type picks it up during the final scan.
							String model1Unit = model1.getUnit();
							String model2Unit = model2.getUnit();
							LOGGER.info("Comparing units...");
							DiffUtils.DiffType unitDiff = DiffType.Identical;
							// Exact string comparison, so "mg" and "MG" differ.
							if(!model1Unit.equals(model2Unit)) {
								unitDiff = DiffType.Changed;
								LOGGER.warn("Units mismatch for model {}:  {} <--> {}", 
										model1Name, model1Unit, model2Unit);
							}		
							matchingModelDiff.mItems.add(new DiffItem("unit", model1Unit, model2Unit, unitDiff));
							
							
							// Same exact comparison for the dimension text.
							String model1Dimension = model1.getDimension();
							String model2Dimension = model2.getDimension();
							LOGGER.info("Comparing dimensions...");
							DiffUtils.DiffType dimensionDiff = DiffType.Identical;
							if(!model1Dimension.equals(model2Dimension)) {
								dimensionDiff = DiffType.Changed;
								LOGGER.warn("Dimensions mismatch for model {}:  {} <--> {}", model1Name, model1Dimension, model2Dimension);
							}
							matchingModelDiff.mItems.add(new DiffItem("dimension", model1Dimension, model2Dimension, dimensionDiff));
							
							
							
							// The optional result id array has four cases. Both present gives a
							// size row plus per-element rows from compareArrays. Only the first
							// present gives Deleted rows and a size row with "null" on the missing
							// side. Only the second present gives Added rows. Neither present
							// gives one Identical row with "null" twice. An empty array still
							// counts as present: [] vs null yields "0" vs "null", marked Deleted.
							int[] model1ResultIds = model1.getResultIds();
							int[] model2ResultIds = model2.getResultIds();
							
							if((model1ResultIds != null) && (model2ResultIds != null)) {
								
								DiffUtils.DiffType resultIdsDiff = DiffType.Identical;
								int model1ResultIdsSize = model1ResultIds.length;
								int model2ResultIdsSize = model2ResultIds.length;
								
								// A length difference marks only the size row. Element-level
								// differences land in mResultIds and are scanned separately when
								// the model type is decided.
								if(model1ResultIdsSize != model2ResultIdsSize) {
									resultIdsDiff = DiffType.Changed;
									LOGGER.warn("resultIds number mismatch for Model: {}, {} <--> {}", model1Name, model1ResultIdsSize, model2ResultIdsSize);
								}
								// compareArrays writes rows named "resultId0", "resultId1" and so
								// on into the model's mResultIds list.
								matchingModelDiff.mItems.add(new DiffItem("resultIdsSize", String.valueOf(model1ResultIdsSize), String.valueOf(model2ResultIdsSize), resultIdsDiff));	
								
								// compare resultIds
								compareArrays(model1ResultIds, model2ResultIds, model1Name, matchingModelDiff.mResultIds, "resultId");								
								
							} else if((model1ResultIds != null) && (model2ResultIds == null)) {
								// A first-only array lists each value with an empty second column.
								// The loop guard skips the empty case, so an empty array produces
								// only the size row.
								int model1ResultIdsSize = model1ResultIds.length;
								if (model1ResultIdsSize > 0) {
									for (int i = 0; i < model1ResultIdsSize; ++i) { 										
										matchingModelDiff.mResultIds.add(new DiffItem("resultId" + i, String.valueOf(model1ResultIds[i]), "", DiffType.Deleted));
									}
								}
								// The literal text "null" marks the missing array, distinguishing
								// it from an empty one, which shows "0".
								matchingModelDiff.mItems.add(new DiffItem("resultIdsSize", String.valueOf(model1ResultIdsSize), "null", DiffType.Deleted));
							} else if((model2ResultIds != null) && (model1ResultIds == null)) {
								int model2ResultIdsSize = model2ResultIds.length;
								if (model2ResultIdsSize > 0) {
									for (int i = 0; i < model2ResultIdsSize; ++i) { 										
										matchingModelDiff.mResultIds.add(new DiffItem("resultId" + i, "", String.valueOf(model2ResultIds[i]), DiffType.Added));
									}
								}
								// Mirror of the deleted case: "null" sits in the first column and
								// the second template's length in the second.
								matchingModelDiff.mItems.add(new DiffItem("resultIdsSize", "null", String.valueOf(model2ResultIdsSize), DiffType.Added));
							} else {
								// Both arrays missing is reported as an Identical size row so the
								// row still appears in the report.
								matchingModelDiff.mItems.add(new DiffItem("resultIdsSize", "null", "null", DiffType.Identical));
							}
							
							
							// fp elements follow exactly the same four-case pattern as result ids,
							// writing "fpElementN" rows into mFpElements and an "fpElementsSize"
							// row into mItems.
							int[] model1FpElements = model1.getFpElements();
							int[] model2FpElements = model2.getFpElements();
							
							// Both arrays present gives a size row plus per-position comparison.
							// For example, [1,2] vs [1,3] gives fpElement0 Identical and
							// fpElement1 Changed.
							if((model1FpElements != null) && (model2FpElements != null)) {
								
								DiffUtils.DiffType fpElementsDiff = DiffType.Identical;
								int model1FpElementsSize = model1FpElements.length;
								int model2FpElementsSize = model2FpElements.length;
								
								if(model1FpElementsSize != model2FpElementsSize) {
									fpElementsDiff = DiffType.Changed;
									LOGGER.warn("fpElements number mismatch for Model: {}, {} <--> {}", model1Name, model1FpElementsSize, model2FpElementsSize);									
								}
								matchingModelDiff.mItems.add(new DiffItem("fpElementsSize", String.valueOf(model1FpElementsSize), String.valueOf(model2FpElementsSize), fpElementsDiff));
								
								// compare fpElements
								compareArrays(model1FpElements, model2FpElements, model1Name, matchingModelDiff.mFpElements, "fpElement");	
								
							} else if((model1FpElements != null) && (model2FpElements == null)) {
								int model1FpElementsSize = model1FpElements.length;
								if (model1FpElementsSize > 0) {
									for (int i = 0; i < model1FpElementsSize; ++i) { 										
										matchingModelDiff.mFpElements.add(new DiffItem("fpElement" + i, String.valueOf(model1FpElements[i]), "", DiffType.Deleted));
									}
								}
								matchingModelDiff.mItems.add(new DiffItem("fpElementsSize", String.valueOf(model1FpElementsSize), "null", DiffType.Deleted));
							} else if((model2FpElements != null) && (model1FpElements == null)) {
								int model2FpElementsSize = model2FpElements.length;
								if (model2FpElementsSize > 0) {
									for (int i = 0; i < model2FpElementsSize; ++i) { 										
										matchingModelDiff.mFpElements.add(new DiffItem("fpElement" + i, "", String.valueOf(model2FpElements[i]), DiffType.Added));
									}
								}
								matchingModelDiff.mItems.add(new DiffItem("fpElementsSize", "null", String.valueOf(model2FpElementsSize), DiffType.Added));
							} else {
								matchingModelDiff.mItems.add(new DiffItem("fpElementsSize", "null", "null", DiffType.Identical));
							}					
							
							
							// compare xcalOffsetElements
							int[][] model1XCalOffsetElements = model1.getXcalOffsetElements(); 
							int[][] model2XCalOffsetElements = model2.getXcalOffsetElements();
							
							// Same four cases for the two-level xcal offset array. Each outer row
							// becomes its own XCalOffsetElementsDiff named by its row index, for
							// example "xcalOffsetElement2", holding one item per column.
							if((model1XCalOffsetElements != null) && (model2XCalOffsetElements != null)) {
								
								DiffUtils.DiffType xCalOffsetElementsDiff = DiffType.Identical;
								int model1XCalOffsetElementsSize = model1XCalOffsetElements.length;
								int model2XCalOffsetElementsSize = model2XCalOffsetElements.length;
								
								if(model1XCalOffsetElementsSize != model2XCalOffsetElementsSize) {
									xCalOffsetElementsDiff = DiffType.Changed;
									LOGGER.warn("xcalOffsetElements size mismatch for Model: {}, {} <--> {}", model1Name, model1XCalOffsetElementsSize, model2XCalOffsetElementsSize);
								}
								// The size row compares only the number of outer rows; differences
								// in column counts appear inside each row's items.
								matchingModelDiff.mItems.add(new DiffItem("xCalOffsetElementsSize", String.valueOf(model1XCalOffsetElementsSize), String.valueOf(model2XCalOffsetElementsSize), xCalOffsetElementsDiff));	
								
								// Rows are paired by index, and columns within a row by position;
								// see compareXCalOffsetElements.
								compareXCalOffsetElements(model1XCalOffsetElements, model2XCalOffsetElements, model1Name, matchingModelDiff.mXcalOffsetElements, "xcalOffsetElement");
								
							} else if((model1XCalOffsetElements != null) && (model2XCalOffsetElements == null)) {
								int model1XCalOffsetElementsSize = model1XCalOffsetElements.length;
								if (model1XCalOffsetElementsSize > 0) {									
									for (int i = 0; i < model1XCalOffsetElementsSize; ++i) {
										// Each first-only row becomes a Deleted
										// XCalOffsetElementsDiff holding every column value.
										XCalOffsetElementsDiff xCalDiffItem = new XCalOffsetElementsDiff();
										// item is array, for each array need to create a suffix name
										int secondArraySize = model1XCalOffsetElements[i].length;
										for(int j = 0; j < secondArraySize; ++j) { 
											// The row and column indices are concatenated as
											// digits. For example, row 1, column 0 gives
											// "xcalOffsetElement10".
											xCalDiffItem.mItems.add(new DiffItem("xcalOffsetElement" + i + j, String.valueOf(model1XCalOffsetElements[i][j]), "", DiffType.Deleted));
										}
										// The row name is set after its items and matches the
										// prefix used for them.
										xCalDiffItem.mName = "xcalOffsetElement" + i;
										xCalDiffItem.mType = DiffType.Deleted;
										matchingModelDiff.mXcalOffsetElements.add(xCalDiffItem);
									}
								}			
								matchingModelDiff.mItems.add(new DiffItem("xCalOffsetElementsSize", String.valueOf(model1XCalOffsetElementsSize), "null", DiffType.Deleted));
							} else if((model2XCalOffsetElements != null) && (model1XCalOffsetElements == null)) {
								int model2XCalOffsetElementsSize = model2XCalOffsetElements.length;
								if (model2XCalOffsetElementsSize > 0) {									
									for (int i = 0; i < model2XCalOffsetElementsSize; ++i) {
										XCalOffsetElementsDiff xCalDiffItem = new XCalOffsetElementsDiff();										
										// item is array, for each array need to create a suffix name
										int secondArraySize = model2XCalOffsetElements[i].length;
										for(int j = 0; j < secondArraySize; ++j) { 
											xCalDiffItem.mItems.add(new DiffItem("xcalOffsetElement" + i + j, "", String.valueOf(model2XCalOffsetElements[i][j]), DiffType.Added));
										}
										xCalDiffItem.mName = "xcalOffsetElement" + i;
										xCalDiffItem.mType = DiffType.Added;
										matchingModelDiff.mXcalOffsetElements.add(xCalDiffItem);
									}
								}			
								matchingModelDiff.mItems.add(new DiffItem("xCalOffsetElementsSize", "null", String.valueOf(model2XCalOffsetElementsSize), DiffType.Added));
							} else {
								matchingModelDiff.mItems.add(new DiffItem("xCalOffsetElementsSize", "null", "null", DiffType.Identical));
							}	
							
							// compare ElementBeamPriorities
							compareElementBeamPriorities(model1, model2, matchingModelDiff);
							
							// compare curves
							compareCurves(model1, model2, matchingModelDiff);
							
							// compare InverseMatrixSetups
							compareInverseMatrixSetups(model1, model2, matchingModelDiff);
							
							// A matched model's type is only ever Identical or Changed. Any
							// non-Identical row or child, including Added or Deleted ones, turns
							// it into Changed. Each later check runs only while the type is still
							// Identical.
							DiffType matchingModelDiffType = DiffType.Identical;
							
							// Scalar rows first: name, standardsNumber, unit, dimension, the three
							// array size rows, and the count rows added by the element beam
							// priority, curve and inverse matrix setup comparisons.
							for (DiffItem diffItem : matchingModelDiff.mItems) {
								if(diffItem.mDiffType != DiffType.Identical) {
									matchingModelDiffType = DiffType.Changed;
									break;
								}
							}
							
							// Standards are judged by each StandardDiff's own type, which
							// compareStandards has already set.
							if (matchingModelDiffType == DiffType.Identical) {
								for(StandardDiff standardDiff : matchingModelDiff.mStandards) {
									if (standardDiff.mType != DiffType.Identical) {
										matchingModelDiffType = DiffType.Changed;
										break;
									}									
								}
							}
							
							if (matchingModelDiffType == DiffType.Identical) {
								for(DiffItem diffItem : matchingModelDiff.mResultIds) {
									if (diffItem.mDiffType != DiffType.Identical) {
										matchingModelDiffType = DiffType.Changed;
										break;
									}									
								}
							}
							
							if (matchingModelDiffType == DiffType.Identical) {
								for(DiffItem diffItem : matchingModelDiff.mFpElements) {
									if (diffItem.mDiffType != DiffType.Identical) {
										matchingModelDiffType = DiffType.Changed;
										break;
									}									
								}
							}
							
							if (matchingModelDiffType == DiffType.Identical) {
								// Xcal rows are judged by their column items rather than by each
								// row's mType. The inner break only leaves the item loop, so the
								// extra check after it is what stops the row loop.
								for(XCalOffsetElementsDiff xCalDiffItems : matchingModelDiff.mXcalOffsetElements) {
									for (DiffItem diffItem: xCalDiffItems.mItems) {
										if (diffItem.mDiffType != DiffType.Identical) {
											matchingModelDiffType = DiffType.Changed;
											break;
										}									
									}
									// Without this check the outer loop would keep scanning rows
									// after a difference had been found.
									if (matchingModelDiffType != DiffType.Identical) {
										break;
									}
								}
							}
							
							// The element beam priority, curve and inverse matrix setup children
							// are each judged by their stored mType.
							if (matchingModelDiffType == DiffType.Identical) {
								for(ElementBeamPrioritiesDiff diffItem : matchingModelDiff.mElementBeamPriorities) {
									if (diffItem.mType != DiffType.Identical) {
										matchingModelDiffType = DiffType.Changed;
										break;
									}									
								}
							}
							
							if (matchingModelDiffType == DiffType.Identical) {
								for(CurveDiff diffItem : matchingModelDiff.mCurves) {
									if (diffItem.mType != DiffType.Identical) {
										matchingModelDiffType = DiffType.Changed;
										break;
									}									
								}
							}
							
							if (matchingModelDiffType == DiffType.Identical) {
								for(InverseMatrixSetupsDiff diffItem : matchingModelDiff.mInverseMatrixSetups) {
									if (diffItem.mType != DiffType.Identical) {
										matchingModelDiffType = DiffType.Changed;
										break;
									}									
								}
							}
						
							// The ModelDiff is appended only after its type is final, so consumers
							// always see a complete entry.
							matchingModelDiff.mType = matchingModelDiffType;
							templateDiff.mModels.add(matchingModelDiff);								
							
							// Stops at the first same-named model, so later duplicates in the
							// second template are never compared with this one.
							break;
						}
					}

					// Deleted models get a full listing of their contents, every entry marked
					// Deleted with values in the first column, so the report shows everything that
					// was removed.
					if (!modelFound) {
						ModelDiff deletedModelDiff = new ModelDiff();
						deletedModelDiff.mName = model1Name;
						deletedModelDiff.mType = DiffType.Deleted;
						// This static helper takes Deleted and puts each value in the first
						// column, leaving the second empty.
						fillAddedOrDeletedModelDetails(model1, DiffType.Deleted, deletedModelDiff);
						templateDiff.mModels.add(deletedModelDiff);
						LOGGER.warn("Model {} deleted in {} template ", model1Name, template2Name);
					}
				}
					
				// compare models, part two
				for (NGXModel model2 : models2) {
					String model2Name = model2.getName();
					// Any second-template model whose name was not recorded during part one is
					// new. Its contents are listed as Added, with values in the second column.
					if (!matchingModelNames.contains(model2Name)) {
						ModelDiff addedModelDiff = new ModelDiff();
						addedModelDiff.mName = model2Name;
						addedModelDiff.mType = DiffType.Added;
						fillAddedOrDeletedModelDetails(model2, DiffType.Added, addedModelDiff);
						templateDiff.mModels.add(addedModelDiff);
						LOGGER.warn("Model {} added in {} template ", model2Name, template2Name);
					} 
				}
				LOGGER.info("DONE comparing models.");
			}

			// Same two-pass pattern as the models, keyed by beam setting name. It appends a
			// beamSettingsNumber row to the template items and BeamSettingsDiff entries to
			// mBeamSettings. When exactly one side is empty, every entry on the other side is
			// listed without a name search and without warning logs. When both are empty, only the
			// count row is added.
			private void compareBeamSettings(ModeConfiguration templateCfg1, ModeConfiguration templateCfg2, 
					DiffUtils.TemplateDiff templateDiff) {
				LOGGER.info("Comparing Beam Settings...");
				String template1Name = templateCfg1.getName();
				String template2Name = templateCfg2.getName();
				// Both lists must be non-null, since size and isEmpty are called on them directly.
				List<BeamSettings> beamSettings1 = templateCfg1.getBeamSettings();
				List<BeamSettings> beamSettings2 = templateCfg2.getBeamSettings();

				int beamSettings1Size = beamSettings1.size();
				int beamSettings2Size = beamSettings2.size();
				DiffType beamSettingsNumberDiff = DiffType.Identical;		
				
				
				if (beamSettings1Size != beamSettings2Size) {
					beamSettingsNumberDiff = DiffType.Changed;
					LOGGER.warn("Beam Settings number mismatch for Template {}:  {} <--> {}", 
							template1Name, beamSettings1Size, beamSettings2Size);
				} 
				
				// The count row is added before any per-setting entries and after the modelsNumber
				// row, keeping the top-level order that the final type scan relies on.
				templateDiff.mItems.add(new DiffItem("beamSettingsNumber", String.valueOf(beamSettings1Size), String.valueOf(beamSettings2Size), beamSettingsNumberDiff));
				
				// The name search runs only when both sides have entries. The branches below
				// handle the one-sided cases directly.
				if(!beamSettings1.isEmpty() && !beamSettings2.isEmpty()) {
					
					// Names of second-template settings already paired. As with models, a repeated
					// name in the second template is neither paired again nor reported as added.
					Set<String> matchingBeamSettingsNames = new HashSet<String>();

					// compare beam settings, part one									
					for (BeamSettings beamSettings1Item : beamSettings1) {
						String beamSettings1Name = beamSettings1Item.getName();
						boolean beamSettingFound  = false;
	
						for(BeamSettings beamSettings2Item : beamSettings2) {
							String beamSettings2Name = beamSettings2Item.getName();
							// equals is called on the first setting's name, so it must be
							// non-null.
							if (beamSettings1Name.equals(beamSettings2Name)) {
								LOGGER.info("Found matching Beam Settings {} for Template: {}", beamSettings2Name, template1Name);
										
								beamSettingFound  = true;
								matchingBeamSettingsNames.add(beamSettings2Name);
								
								BeamSettingsDiff matchingBeamSettingsDiff = new BeamSettingsDiff();
								matchingBeamSettingsDiff.mName = beamSettings1Name;
								matchingBeamSettingsDiff.mItems.add(new DiffItem("name", beamSettings1Name, beamSettings2Name, DiffType.Identical));
						
								// Returns Changed when any field row differs. That value becomes
								// the setting's type, so matched settings are only ever Identical
								// or Changed.
								DiffType beamSettingsDiffType = compareBeamSettingDetails(beamSettings1Item, beamSettings2Item, template2Name, matchingBeamSettingsDiff);
									
								matchingBeamSettingsDiff.mType = beamSettingsDiffType;
								templateDiff.mBeamSettings.add(matchingBeamSettingsDiff);									
									
								break;
							}
						}
				
						// A setting with no same-named partner is listed in full as Deleted.
						if (!beamSettingFound ) {
							BeamSettingsDiff deletedBeamSettingDiff = new BeamSettingsDiff();
							deletedBeamSettingDiff.mName = beamSettings1Name;
							deletedBeamSettingDiff.mType = DiffType.Deleted;
							// Inside this task, the call resolves to the task's own method of this
							// name, not the static helper.
							fillAddedOrDeletedBeamSettingsDetails(beamSettings1Item, DiffType.Deleted, deletedBeamSettingDiff);
							templateDiff.mBeamSettings.add(deletedBeamSettingDiff);
							LOGGER.warn("Beam Setting {} deleted in template {}", beamSettings1Name, template2Name);
						}
					}
						
					// compare beam settings, part two
					
					for (BeamSettings beamSettings2Item : beamSettings2) {
						// Second-template names not seen during part one are listed in full as
						// Added.
						String beamSettings2Name = beamSettings2Item.getName();
						if (!matchingBeamSettingsNames.contains(beamSettings2Name)) {
							BeamSettingsDiff addedBeamSettingsDiff = new BeamSettingsDiff();
							addedBeamSettingsDiff.mName = beamSettings2Name;
							addedBeamSettingsDiff.mType = DiffType.Added;
							fillAddedOrDeletedBeamSettingsDetails(beamSettings2Item, DiffType.Added, addedBeamSettingsDiff);
							templateDiff.mBeamSettings.add(addedBeamSettingsDiff);
							LOGGER.warn("Beam Setting {} added in template {} ", beamSettings2Name, template2Name);
						} 
					}
				} else if(!beamSettings1.isEmpty() && beamSettings2.isEmpty()) {
					// The second template has no beam settings, so every first-template setting is
					// Deleted without a name search.
					for (BeamSettings beamSettings1Item : beamSettings1) {
						BeamSettingsDiff deletedBeamSettingsDiff = new BeamSettingsDiff();
						deletedBeamSettingsDiff.mName = beamSettings1Item.getName();
						deletedBeamSettingsDiff.mType = DiffType.Deleted;
						fillAddedOrDeletedBeamSettingsDetails(beamSettings1Item, DiffType.Deleted, deletedBeamSettingsDiff);
						templateDiff.mBeamSettings.add(deletedBeamSettingsDiff);
					}
				} else if (!beamSettings2.isEmpty() && beamSettings1.isEmpty()) {
					// The first template has no beam settings, so every second-template setting is
					// Added.
					for (BeamSettings beamSettings2Item : beamSettings2) {
						BeamSettingsDiff addedBeamSettingsDiff = new BeamSettingsDiff();
						addedBeamSettingsDiff.mName = beamSettings2Item.getName();
						addedBeamSettingsDiff.mType = DiffType.Added;
						fillAddedOrDeletedBeamSettingsDetails(beamSettings2Item, DiffType.Added, addedBeamSettingsDiff);
						templateDiff.mBeamSettings.add(addedBeamSettingsDiff);
					}
				}		
				
				LOGGER.info("DONE Comparing Beam Settings.");
			}

			// Adds one row per field in a fixed order: filterPosition, lowCountRate, maxCountRate,
			// setCountRate, time, voltage, current, isEnabled. diffType is reset to Identical
			// after each row, so a difference marks only its own row. changed accumulates across
			// all rows and decides the return value.
			private DiffUtils.DiffType compareBeamSettingDetails(BeamSettings beamSettings1, BeamSettings beamSettings2, 
					String template2Name, DiffUtils.BeamSettingsDiff beamSettingsDiff) {
				String beamSettings1Name = beamSettings1.getName();
				// Per-row state, reset after each field is written.
				DiffType diffType = DiffType.Identical;
				// Sticky flag: once any field differs it stays true, and the setting becomes
				// Changed.
				boolean changed = false;
				
				// filterPosition
				int beamSettings1FilterPosition = beamSettings1.getFilterPosition();
				int beamSettings2FilterPosition = beamSettings2.getFilterPosition();
				// Integer positions are compared exactly; for example, 2 vs 3 gives Changed.
				if(beamSettings1FilterPosition != beamSettings2FilterPosition) {
					diffType = DiffType.Changed;
					changed = true;
					LOGGER.warn("filterPosition mismatch for Beam Settings: {}, {} <--> {}", 
							beamSettings1Name, beamSettings1FilterPosition, beamSettings2FilterPosition);
				}
				beamSettingsDiff.mItems.add(new DiffItem("filterPosition", 
						String.valueOf(beamSettings1FilterPosition), String.valueOf(beamSettings2FilterPosition), diffType));
				// Reset so the next field's row starts as Identical regardless of this one.
				diffType = DiffType.Identical;
				
				// lowCountRate
				double beamSettings1LowCountRate = beamSettings1.getLowCountRate();
				double beamSettings2LowCountRate = beamSettings2.getLowCountRate();
				// Doubles are compared with !=, so no tolerance applies: 1.0 vs 1.0000001 is
				// Changed, NaN never matches itself, and 0.0 equals -0.0. The same applies to
				// every double field below.
				if(beamSettings1LowCountRate != beamSettings2LowCountRate) {
					diffType = DiffType.Changed;
					changed = true;
					LOGGER.warn("lowCountRate mismatch for Beam Settings: {}, {} <--> {}", 
							beamSettings1Name, beamSettings1LowCountRate, beamSettings2LowCountRate);
				}
				beamSettingsDiff.mItems.add(new DiffItem("lowCountRate", 
						String.valueOf(beamSettings1LowCountRate), String.valueOf(beamSettings2LowCountRate), diffType));
				// The reset-after-row pattern repeats for each remaining field.
				diffType = DiffType.Identical;						

				// maxCountRate
				double beamSettings1MaxCountRate = beamSettings1.getMaxCountRate();
				double beamSettings2MaxCountRate = beamSettings2.getMaxCountRate();
				if(beamSettings1MaxCountRate != beamSettings2MaxCountRate) {
					diffType = DiffType.Changed;
					changed = true;
					LOGGER.warn("maxCountRate mismatch for Beam Settings: {}, {} <--> {}", 
							beamSettings1Name, beamSettings1MaxCountRate, beamSettings2MaxCountRate);
				}
				beamSettingsDiff.mItems.add(new DiffItem("maxCountRate", 
						String.valueOf(beamSettings1MaxCountRate), String.valueOf(beamSettings2MaxCountRate), diffType));
				diffType = DiffType.Identical;		
				
				// setCountRate
				double beamSettings1SetCountRate = beamSettings1.getSetCountRate();
				double beamSettings2SetCountRate = beamSettings2.getSetCountRate();
				if(beamSettings1SetCountRate != beamSettings2SetCountRate) {
					diffType = DiffType.Changed;
					changed = true;
					LOGGER.warn("setCountRate mismatch for Beam Settings: {}, {} <--> {}", 
							beamSettings1Name, beamSettings1SetCountRate, beamSettings2SetCountRate);
				}
				beamSettingsDiff.mItems.add(new DiffItem("setCountRate", 
						String.valueOf(beamSettings1SetCountRate), String.valueOf(beamSettings2SetCountRate), diffType));
				diffType = DiffType.Identical;	
				
				// time
				double beamSettings1Time = beamSettings1.getTime();
				double beamSettings2Time = beamSettings2.getTime();
				if(beamSettings1Time != beamSettings2Time) {
					diffType = DiffType.Changed;
					changed = true;
					LOGGER.warn("time mismatch for Beam Settings: {}, {} <--> {}", 
							beamSettings1Name, beamSettings1Time, beamSettings2Time);
				}
				beamSettingsDiff.mItems.add(new DiffItem("time", 
						String.valueOf(beamSettings1Time), String.valueOf(beamSettings2Time), diffType));
				diffType = DiffType.Identical;	

				// voltage
				double beamSettings1Voltage = beamSettings1.getVoltage();
				double beamSettings2Voltage = beamSettings2.getVoltage();
				if(beamSettings1Voltage != beamSettings2Voltage) {
					diffType = DiffType.Changed;
					changed = true;
					LOGGER.warn("voltage mismatch for Beam Settings: {}, {} <--> {}", 
							beamSettings1Name, beamSettings1Voltage, beamSettings2Voltage);
				}
				beamSettingsDiff.mItems.add(new DiffItem("voltage", 
						String.valueOf(beamSettings1Voltage), String.valueOf(beamSettings2Voltage), diffType));
				diffType = DiffType.Identical;	
				
				// current
				double beamSettings1Current = beamSettings1.getCurrent();
				double beamSettings2Current = beamSettings2.getCurrent();
				if(beamSettings1Current != beamSettings2Current) {
					diffType = DiffType.Changed;
					changed = true;
					LOGGER.warn("current mismatch for Beam Settings: {}, {} <--> {}", 
							beamSettings1Name, beamSettings1Current, beamSettings2Current);
				}
				beamSettingsDiff.mItems.add(new DiffItem("current", 
						String.valueOf(beamSettings1Current), String.valueOf(beamSettings2Current), diffType));
				diffType = DiffType.Identical;
				
				// isEnabled
				boolean beamSettings1IsEnabled = beamSettings1.getIsEnabled();
				// Boolean flags are compared directly; true vs false marks the isEnabled row
				// Changed.
				boolean beamSettings2IsEnabled = beamSettings2.getIsEnabled();
				if(beamSettings1IsEnabled != beamSettings2IsEnabled) {
					diffType = DiffType.Changed;
					changed = true;
					LOGGER.warn("isEnabled mismatch for Beam Settings: {}, {} <--> {}", 
							beamSettings1Name, beamSettings1IsEnabled, beamSettings2IsEnabled);
				}
				beamSettingsDiff.mItems.add(new DiffItem("isEnabled", 
						String.valueOf(beamSettings1IsEnabled), String.valueOf(beamSettings2IsEnabled), diffType));

				// The return value is only Identical or Changed, never Added or Deleted.
				return changed? DiffType.Changed: DiffType.Identical;
			}
			
			// Calls to this name from inside the comparison task resolve here rather than to the
			// static helper of the same name, because Java searches the innermost class first.
			// Only Deleted puts values in the first column; every other type, Identical included,
			// puts them in the second. Rows follow the field order of compareBeamSettingDetails,
			// preceded by a name row.
			private void fillAddedOrDeletedBeamSettingsDetails(BeamSettings beamSettings, DiffUtils.DiffType diffType, 
					DiffUtils.BeamSettingsDiff beamSettingsDiff) {
				// Only Deleted counts here. The static helpers also treat Identical as
				// first-column.
				boolean deleted = diffType == DiffType.Deleted;
				
				String beamSettingsName = beamSettings.getName();
				// Each row holds the value on one side and an empty string on the other. For
				// example, a deleted setting "A" gives ("A", "").
				beamSettingsDiff.mItems.add(new DiffItem("name", deleted?beamSettingsName:"", deleted?"":beamSettingsName, diffType));
				
				// filterPosition
				int filterPosition = beamSettings.getFilterPosition();
				beamSettingsDiff.mItems.add(new DiffItem("filterPosition", 
						deleted?String.valueOf(filterPosition):"", deleted?"":String.valueOf(filterPosition), diffType));

				// lowCountRate
				double lowCountRate = beamSettings.getLowCountRate();
				beamSettingsDiff.mItems.add(new DiffItem("lowCountRate", 
						deleted?String.valueOf(lowCountRate):"", deleted?"":String.valueOf(lowCountRate), diffType));

				// maxCountRate
				double maxCountRate = beamSettings.getMaxCountRate();
				beamSettingsDiff.mItems.add(new DiffItem("maxCountRate", 
						deleted?String.valueOf(maxCountRate):"", deleted?"":String.valueOf(maxCountRate), diffType));
				
				// setCountRate
				double setCountRate = beamSettings.getSetCountRate();
				beamSettingsDiff.mItems.add(new DiffItem("setCountRate", 
						deleted?String.valueOf(setCountRate):"", deleted?"":String.valueOf(setCountRate), diffType));
				
				// time
				double time = beamSettings.getTime();
				beamSettingsDiff.mItems.add(new DiffItem("time", 
						deleted?String.valueOf(time):"", deleted?"":String.valueOf(time), diffType));
				
				// voltage
				double voltage = beamSettings.getVoltage();
				beamSettingsDiff.mItems.add(new DiffItem("voltage", 
						deleted?String.valueOf(voltage):"", deleted?"":String.valueOf(voltage), diffType));
				
				// current
				double current = beamSettings.getCurrent();
				beamSettingsDiff.mItems.add(new DiffItem("current", 
						deleted?String.valueOf(current):"", deleted?"":String.valueOf(current), diffType));
				
				// isEnabled
				boolean isEnabled = beamSettings.getIsEnabled();
				beamSettingsDiff.mItems.add(new DiffItem("isEnabled", 
						deleted?String.valueOf(isEnabled):"", deleted?"":String.valueOf(isEnabled), diffType));
			}

			// Pairs priorities on atomic element and beam index together. The key stored for part
			// two is "beamIndex_element", so beam 1 with element 26 gives "1_26". Adds an
			// elementBeamPrioritiesNumber row to the model and one ElementBeamPrioritiesDiff per
			// entry. The diff name is the element alone, so entries for the same element on
			// different beams share a display name.
			private void compareElementBeamPriorities(NGXModel model1, NGXModel model2,	DiffUtils.ModelDiff matchingModelDiff) {
				LOGGER.info("Comparing ElementBeamPriorities...");

				String model1Name = model1.getName();
				String model2Name = model2.getName();
				Collection<ElementBeamPriority> elementBeamPriorities1 = model1.getElementBeamPriorities();
				Collection<ElementBeamPriority> elementBeamPriorities2 = model2.getElementBeamPriorities();

				int elementBeamPriorities1Size = elementBeamPriorities1.size();
				int elementBeamPriorities2Size = elementBeamPriorities2.size();
				DiffType elementBeamPrioritiesNumberDiff = DiffType.Identical;		
				
				
				if (elementBeamPriorities1Size != elementBeamPriorities2Size) {
					elementBeamPrioritiesNumberDiff = DiffType.Changed;
					LOGGER.warn("ElementBeamPriorities number mismatch for Model {}:  {} <--> {}", model1Name, 
							elementBeamPriorities1Size, elementBeamPriorities2Size);
				} 
				
				matchingModelDiff.mItems.add(new DiffItem("elementBeamPrioritiesNumber", 
						String.valueOf(elementBeamPriorities1Size), String.valueOf(elementBeamPriorities2Size), elementBeamPrioritiesNumberDiff));
				
				// The name search runs only when both sides have entries. If both are empty, only
				// the count row is added.
				if(!elementBeamPriorities1.isEmpty() && !elementBeamPriorities2.isEmpty()) {
					
					// Holds the combined "beamIndex_element" keys of paired second-model entries.
					Set<String> matchingElementBeamPrioritiesNames = new HashSet<String>();

					// compare element beam priorities, part one									
					for (ElementBeamPriority elementBeamPriority1Item : elementBeamPriorities1) {
						
						// The element number is turned into a string so it can be compared with
						// equals and joined into the key.
						String elementBeamPriority1Name = String.valueOf(elementBeamPriority1Item.getAtomicElement());
						int elementBeamPriority1BeamIndex = elementBeamPriority1Item.getBeamIndex(); 
						boolean elementBeamPriorityFound  = false;
	
						for(ElementBeamPriority elementBeamPriority2Item : elementBeamPriorities2) {
							String elementBeamPriority2Name = String.valueOf(elementBeamPriority2Item.getAtomicElement());
							int elementBeamPriority2BeamIndex = elementBeamPriority2Item.getBeamIndex();
							// Both the element and the beam index must match. The same element on
							// another beam is therefore treated as deleted on one side and added
							// on the other, not as Changed.
							if (elementBeamPriority1Name.equals(elementBeamPriority2Name) && (elementBeamPriority1BeamIndex == elementBeamPriority2BeamIndex)) {
								LOGGER.info("Found matching ElementBeamPriorities {}, {} for Model: {}", elementBeamPriority2BeamIndex, elementBeamPriority2Name, model1Name);
										
								elementBeamPriorityFound  = true;
								// The key built here must have the same form as the one checked in
								// part two, or matched entries would also be listed as Added.
								matchingElementBeamPrioritiesNames.add(elementBeamPriority2BeamIndex + "_" + elementBeamPriority2Name);
								
								ElementBeamPrioritiesDiff matchingElementBeamPrioritiesDiff = new ElementBeamPrioritiesDiff();
								// The display name is the element number only; the beam index
								// appears in the detail rows.
								matchingElementBeamPrioritiesDiff.mName = elementBeamPriority2Name;
								matchingElementBeamPrioritiesDiff.mItems.add(new DiffItem("atomicElement", elementBeamPriority1Name, elementBeamPriority2Name, DiffType.Identical));
						
								// For pairs matched here the beam index is equal by construction,
								// so only a priority difference can make the entry Changed.
								DiffType elementBeamPrioritiesdDiffType = compareElementBeamPriorityDetails(elementBeamPriority1Item, elementBeamPriority2Item, matchingElementBeamPrioritiesDiff);
									
								matchingElementBeamPrioritiesDiff.mType = elementBeamPrioritiesdDiffType;
								matchingModelDiff.mElementBeamPriorities.add(matchingElementBeamPrioritiesDiff);									
									
								break;
							}
						}
				
						// An unmatched first-model entry is listed with all its fields as Deleted.
						if (!elementBeamPriorityFound ) {
							ElementBeamPrioritiesDiff deletedElementBeamPriorityDiff = new ElementBeamPrioritiesDiff();
							deletedElementBeamPriorityDiff.mName = String.valueOf(elementBeamPriority1Name);
							deletedElementBeamPriorityDiff.mType = DiffType.Deleted;
							fillAddedOrDeletedElementBeamPriorityDetails(elementBeamPriority1Item, DiffType.Deleted, deletedElementBeamPriorityDiff);
							matchingModelDiff.mElementBeamPriorities.add(deletedElementBeamPriorityDiff);
							LOGGER.warn("ElementBeamPriority {} deleted in Model {}", elementBeamPriority1Name, model2Name);
						}
					}
						
					// compare element beam priorities, part two
					
					for (ElementBeamPriority elementBeamPriority2Item : elementBeamPriorities2) {
						// The key is rebuilt the same way as in part one: beam index, underscore,
						// element.
						String elementBeamPriority2Name = String.valueOf(elementBeamPriority2Item.getAtomicElement());
						int elementBeamPriority2BeamIndex = elementBeamPriority2Item.getBeamIndex();
						// Entries whose key was never paired are new in the second model.
						if (!matchingElementBeamPrioritiesNames.contains(elementBeamPriority2BeamIndex + "_" + elementBeamPriority2Name)) {
							ElementBeamPrioritiesDiff addedElementBeamPriorityDiff = new ElementBeamPrioritiesDiff();
							addedElementBeamPriorityDiff.mName = String.valueOf(elementBeamPriority2Name);
							addedElementBeamPriorityDiff.mType = DiffType.Added;
							fillAddedOrDeletedElementBeamPriorityDetails(elementBeamPriority2Item, DiffType.Added, addedElementBeamPriorityDiff);
							matchingModelDiff.mElementBeamPriorities.add(addedElementBeamPriorityDiff);
							LOGGER.warn("ElementBeamPriority {} added in Model {} ", elementBeamPriority2Name, model2Name);
						} 
					}
				} else if(!elementBeamPriorities1.isEmpty() && elementBeamPriorities2.isEmpty()) {
					// One side is empty, so the other side's entries are listed directly without
					// key matching.
					for (ElementBeamPriority elementBeamPriority1Item : elementBeamPriorities1) {
						ElementBeamPrioritiesDiff deletedElementBeamPriorityDiff = new ElementBeamPrioritiesDiff();
						deletedElementBeamPriorityDiff.mName = String.valueOf(elementBeamPriority1Item.getAtomicElement());
						deletedElementBeamPriorityDiff.mType = DiffType.Deleted;
						fillAddedOrDeletedElementBeamPriorityDetails(elementBeamPriority1Item, DiffType.Deleted, deletedElementBeamPriorityDiff);
						matchingModelDiff.mElementBeamPriorities.add(deletedElementBeamPriorityDiff);
					}
				} else if (!elementBeamPriorities2.isEmpty() && elementBeamPriorities1.isEmpty()) {
					for (ElementBeamPriority elementBeamPriority2Item : elementBeamPriorities2) {
						ElementBeamPrioritiesDiff addedElementBeamPriorityDiff = new ElementBeamPrioritiesDiff();
						addedElementBeamPriorityDiff.mName = String.valueOf(elementBeamPriority2Item.getAtomicElement());
						addedElementBeamPriorityDiff.mType = DiffType.Added;
						fillAddedOrDeletedElementBeamPriorityDetails(elementBeamPriority2Item, DiffType.Added, addedElementBeamPriorityDiff);
						matchingModelDiff.mElementBeamPriorities.add(addedElementBeamPriorityDiff);
					}
				}						
				
				LOGGER.info("DONE Comparing ElementBeamPriorities.");
			}

			// Rows are beamIndex, then priority. Callers pair entries on equal beam index, so the
			// beamIndex row stays Identical here, and changed reflects whether the priority
			// differed.
			private DiffUtils.DiffType compareElementBeamPriorityDetails(ElementBeamPriority elementBeamPriority1, 
					ElementBeamPriority elementBeamPrority2, DiffUtils.ElementBeamPrioritiesDiff elementBeamPrioritiesDiff) {
				// Used only to label log messages.
				int elementBeamPriorityName = elementBeamPriority1.getAtomicElement();
				DiffType diffType = DiffType.Identical;
				boolean changed = false;
				
				// beamIndex
				int elementBeamPriority1BeamIndex = elementBeamPriority1.getBeamIndex();
				int elementBeamPriority2BeamIndex = elementBeamPrority2.getBeamIndex();
				// Integer comparison. For pairs built by compareElementBeamPriorities this test
				// never fires.
				if (elementBeamPriority1BeamIndex != elementBeamPriority2BeamIndex) {
					diffType = DiffType.Changed;
					changed = true;
					LOGGER.warn("beamIndex mismatch for ElementBeamPriority: {}, {} <--> {}", 
							elementBeamPriorityName, elementBeamPriority1BeamIndex, elementBeamPriority2BeamIndex);
				}
				elementBeamPrioritiesDiff.mItems.add(new DiffItem("beamIndex", 
						String.valueOf(elementBeamPriority1BeamIndex), String.valueOf(elementBeamPriority2BeamIndex), diffType));
				// Reset so a beam index difference would not carry into the priority row.
				diffType = DiffType.Identical;
				
				// priority
				int elementBeamPriority1Priority = elementBeamPriority1.getPriority();
				int elementBeamPriority2Priority = elementBeamPrority2.getPriority();
				if (elementBeamPriority1Priority != elementBeamPriority2Priority) {
					diffType = DiffType.Changed;
					changed = true;
					LOGGER.warn("priority mismatch for ElementBeamPriority: {}, {} <--> {}", 
							elementBeamPriorityName, elementBeamPriority1Priority, elementBeamPriority2Priority);
				}
				elementBeamPrioritiesDiff.mItems.add(new DiffItem("priority", 
						String.valueOf(elementBeamPriority1Priority), String.valueOf(elementBeamPriority2Priority), diffType));

				// Only Identical or Changed is returned.
				return changed? DiffType.Changed: DiffType.Identical;
			}
			
			// Pairs standards by name within one matched model pair. Adds a standardsNumber row to
			// the model and one StandardDiff per standard, each carrying assay sub-diffs.
			// template2Name is only used in log messages and passed on to the assay comparison.
			private void compareStandards(NGXModel model1, NGXModel model2, String template2Name, DiffUtils.ModelDiff matchingModelDiff) {
				LOGGER.info("Comparing standards...");
				String model1Name = model1.getName();
				String model2Name = model2.getName();
				// The standards collection is cast to NGXStandard elements so their names, assays
				// and beam times can be read.
				Collection<NGXStandard> standards1 = (Collection<NGXStandard>) model1.getStandards();
				Collection<NGXStandard> standards2 = (Collection<NGXStandard>) model2.getStandards();

				int standards1Size = standards1.size();
				int standards2Size = standards2.size();
				DiffType standardsNumberDiff = DiffType.Identical;							
				
				// A count difference marks only the standardsNumber row; each standard still gets
				// its own entry below.
				if (standards1Size != standards2Size) {
					standardsNumberDiff = DiffType.Changed;
					LOGGER.warn("Standards number mismatch for model {}:  {} <--> {}", 
							model1Name, standards1.size(), standards2.size());
				} 
				
				// standardsNumber is the second row of a matched model, right after name, because
				// this method runs before unit and dimension are compared.
				matchingModelDiff.mItems.add(new DiffItem("standardsNumber", String.valueOf(standards1Size), String.valueOf(standards2Size), standardsNumberDiff));
				
				// The name search needs entries on both sides. With both empty only the count row
				// exists.
				if(!standards1.isEmpty() && !standards2.isEmpty()) {
					
					// Holds second-model standard names already paired, for part two.
					Set<String> matchingStandardNames = new HashSet<String>();

					// compare standards, part one								
					for (NGXStandard standard1Item : standards1) {
						String standard1Name = standard1Item.getName();
						boolean standardFound  = false;
	
						for(NGXStandard standard2Item : standards2) {
							String standard2Name = standard2Item.getName();
							// Exact, case-sensitive name match; the first model's standard name
							// must be non-null.
							if (standard1Name.equals(standard2Name)) {
								LOGGER.info("Found matching Standards {} for Model: {}", standard2Name, model1Name);
										
								standardFound  = true;
								matchingStandardNames.add(standard2Name);
								
								StandardDiff matchingStandardDiff = new StandardDiff();
								matchingStandardDiff.mName = standard1Name;
								matchingStandardDiff.mItems.add(new DiffItem("name", standard1Name, standard2Name, DiffType.Identical));															
									
								// Returns Changed when the assay count, any assay, or beamTimes
								// differs.
								DiffType standardDiffType = compareStandardDetails(standard1Item, standard2Item, template2Name, matchingStandardDiff);
								matchingStandardDiff.mType = standardDiffType;
								matchingModelDiff.mStandards.add(matchingStandardDiff);									
									
								break;
							}
						}
				
						// Unmatched standards are listed as Deleted with all assay and beamTimes
						// rows.
						if (!standardFound) {
							StandardDiff deletedStandardDiff = new StandardDiff();
							deletedStandardDiff.mName = standard1Name;
							deletedStandardDiff.mType = DiffType.Deleted;
							fillAddedOrDeletedStandardDetails(standard1Item, DiffType.Deleted, deletedStandardDiff);
							matchingModelDiff.mStandards.add(deletedStandardDiff);
							LOGGER.warn("Standard {} deleted in {} model for template {}", standard1Name, model2Name, template2Name);
						}
					}
						
					// compare standards, part two
					
					for (NGXStandard standard2Item : standards2) {
						// Standards of the second model that were never paired are listed as
						// Added.
						String standard2Name = standard2Item.getName();
						// A second standard sharing an already-paired name is skipped here,
						// because only names are tracked.
						if (!matchingStandardNames.contains(standard2Name)) {
							StandardDiff addedStandardDiff = new StandardDiff();
							addedStandardDiff.mName = standard2Name;
							addedStandardDiff.mType = DiffType.Added;
							fillAddedOrDeletedStandardDetails(standard2Item, DiffType.Added, addedStandardDiff);
							matchingModelDiff.mStandards.add(addedStandardDiff);
							LOGGER.warn("Standard {} added in {} model for template {} ", standard2Name, standard2Item.getBase(), template2Name);
						} 
					}
				} else if(!standards1.isEmpty() && standards2.isEmpty()) {
					// The second model has no standards, so every first-model standard is Deleted.
					for (NGXStandard standard1Item : standards1) {
						StandardDiff deletedStandardDiff = new StandardDiff();
						deletedStandardDiff.mName = standard1Item.getName();
						deletedStandardDiff.mType = DiffType.Deleted;
						fillAddedOrDeletedStandardDetails(standard1Item, DiffType.Deleted, deletedStandardDiff);
						matchingModelDiff.mStandards.add(deletedStandardDiff);
					}
				} else if (!standards2.isEmpty() && standards1.isEmpty()) {
					// The first model has no standards, so every second-model standard is Added.
					for (NGXStandard standard2Item : standards2) {
						StandardDiff addedStandardDiff = new StandardDiff();
						addedStandardDiff.mName = standard2Item.getName();
						addedStandardDiff.mType = DiffType.Added;
						fillAddedOrDeletedStandardDetails(standard2Item, DiffType.Added, addedStandardDiff);
						matchingModelDiff.mStandards.add(addedStandardDiff);
					}
				}						
			}	

			// Rows are assaySize, then the per-assay diffs from compareAssays, then beamTimes. A
			// different assay count and any assay difference both set changed. beamTimes missing
			// on both sides adds no row. beamTimes present on one side only is Deleted or Added,
			// with an empty string on the other side.
			private DiffUtils.DiffType compareStandardDetails(NGXStandard standard1, NGXStandard standard2, 
					String template2Name, DiffUtils.StandardDiff standardDiff) {
				String standard1Name = standard1.getName();
				DiffType diffType = DiffType.Identical;
				boolean changed = false;
				
				// assays
				int standard1AssaySize = standard1.getAssays().size();
				// Both standards' assay collections must be non-null.
				int standard2AssaySize = standard2.getAssays().size();
				
				// For example, 5 vs 6 assays marks the assaySize row Changed and also the
				// standard.
				if (standard1AssaySize != standard2AssaySize) {
					diffType = DiffType.Changed;
					changed = true;
					LOGGER.warn("Assay number mismatch for Standard: {}, {} <--> {}", 
							standard1Name, standard1AssaySize, standard2AssaySize);
				}
				// This row uses diffType before the reset below, so only the assay count affects
				// it.
				standardDiff.mItems.add(new DiffItem("assaySize", 
						String.valueOf(standard1AssaySize), String.valueOf(standard2AssaySize), diffType));
				
				
				// compareAssays fills mAssays and reports whether any assay entry is not
				// Identical.
				DiffType assaysDiff = compareAssays(standard1, standard2, template2Name, standardDiff);
				if(assaysDiff != DiffType.Identical) {
					changed = true;
				}				
				
				// Reset so the assay count result does not leak into the beamTimes row.
				diffType = DiffType.Identical;		
				
				
				// beamTimes
				String standard1BeamTimes = standard1.getBeamTimes(); 
				String standard2BeamTimes = standard2.getBeamTimes();
				// Beam times are compared as whole strings; any textual difference, including
				// spacing, counts as Changed.
				if((standard1BeamTimes != null) && (standard2BeamTimes != null)) {
					if(!standard1BeamTimes.equals(standard2BeamTimes)) {
						diffType = DiffType.Changed;
						changed = true;
						LOGGER.warn("beamTimes mismatch for Standard: {}, {} <--> {}", 
								standard1Name, standard1BeamTimes, standard2BeamTimes);
					}
					standardDiff.mItems.add(new DiffItem("beamTimes", standard1BeamTimes, standard2BeamTimes, diffType));
				} else if((standard1BeamTimes != null) && (standard2BeamTimes == null)) {
					// A value present only in the first standard is Deleted, with an empty second
					// column.
					changed = true;
					standardDiff.mItems.add(new DiffItem("beamTimes", standard1BeamTimes, "", DiffType.Deleted));
				} else if((standard2BeamTimes != null) && (standard1BeamTimes == null)) {
					changed = true;
					standardDiff.mItems.add(new DiffItem("beamTimes", "", standard2BeamTimes, DiffType.Added));
				} 


				// Only Identical or Changed is returned.
				return changed? DiffType.Changed: DiffType.Identical;
			}

			// Pairs assays by atomic number and fills the standard's mAssays list. Returns Changed
			// when any assay entry, matched or not, is not Identical. With both sides empty,
			// nothing is added and the result is Identical.
			private DiffUtils.DiffType compareAssays(NGXStandard standard1, NGXStandard standard2, String template2Name, DiffUtils.StandardDiff matchingStandardDiff) {
				Collection<? extends IAssay> assays1 = standard1.getAssays();
				Collection<? extends IAssay> assays2 = standard2.getAssays();

				// The pairwise search needs assays on both sides. The later branches list one side
				// directly.
				if (!assays1.isEmpty() && !assays2.isEmpty()) {
					
					// Atomic numbers of second-standard assays already paired. A repeated atomic
					// number in the second standard is neither paired again nor listed as added.
					Set<Integer> matchingAssayNames = new HashSet<Integer>();

					// compare assays, part one								
					for (IAssay assay1Item : assays1) {						
						// The atomic number serves as the assay's identity and as its display
						// name.
						int assay1Name = assay1Item.getAtomicNumber();
						boolean assayFound  = false;
	
						for(IAssay assay2Item : assays2) {
							int assay2Name = assay2Item.getAtomicNumber();
							// The first second-standard assay with the same atomic number is taken
							// as the partner.
							if (assay1Name == assay2Name) {
								assayFound  = true;
								matchingAssayNames.add(assay2Name);
								
								AssayDiff matchingAssayDiff = new AssayDiff();	
								matchingAssayDiff.mName = String.valueOf(assay1Name);
								// The atomicNumber row is always Identical because the pair was
								// matched on it.
								matchingAssayDiff.mItems.add(new DiffItem("atomicNumber", String.valueOf(assay1Name), 
										String.valueOf(assay2Name), DiffType.Identical));
									
								// compare percent
								DiffType diffType = DiffType.Identical;
								double percent1 = assay1Item.getPercent();
								double percent2 = assay2Item.getPercent();
								// Exact double comparison. For example, 12.5 vs 12.50001 is
								// Changed.
								if(percent1 != percent2) {
									diffType = DiffType.Changed;
									LOGGER.warn("percent mismatch for Assay: {}, {} <--> {}", assay1Name, percent1, percent2);
								}
								matchingAssayDiff.mItems.add(new DiffItem("percent", String.valueOf(percent1), String.valueOf(percent2), diffType));
								// Reset so a percent difference does not also mark the uncertainty
								// row.
								diffType = DiffType.Identical;									
								
								// compare uncertainty
								double uncertainty1 = assay1Item.getUncertainty();
								double uncertainty2 = assay2Item.getUncertainty();
								if(uncertainty1 != uncertainty2) {
									diffType = DiffType.Changed;
									LOGGER.warn("uncertainty mismatch for Assay: {}, {} <--> {}", assay1Name, uncertainty1, uncertainty2);
								}
								matchingAssayDiff.mItems.add(new DiffItem("uncertainty", String.valueOf(uncertainty1), String.valueOf(uncertainty2), diffType));
								
								// The assay's type is that of its first non-Identical row.
								// atomicNumber is always Identical, so the result is Identical or
								// Changed. For example, equal percent with uncertainty 0.1 vs 0.2
								// gives Changed.
								DiffType assayDiffType = DiffType.Identical;
								
								// Rows are scanned in insertion order: atomicNumber, percent,
								// uncertainty.
								for (DiffItem diffItem: matchingAssayDiff.mItems) {
									if (diffItem.mDiffType != DiffType.Identical) {
										assayDiffType = diffItem.mDiffType;
										break;
									}
								}
								
								// Set before the assay is appended, so readers of mAssays see the
								// final type.
								matchingAssayDiff.mType = assayDiffType;								
								matchingStandardDiff.mAssays.add(matchingAssayDiff);								
								
								break;
							}
						}
				
						// An assay with no partner is listed with its three values as Deleted.
						if (!assayFound) {
							AssayDiff deletedAssayDiff = new AssayDiff();
							deletedAssayDiff.mName = String.valueOf(assay1Name);
							deletedAssayDiff.mType = DiffType.Deleted;
							fillAddedOrDeletedAssay(assay1Item, DiffType.Deleted, deletedAssayDiff);
							matchingStandardDiff.mAssays.add(deletedAssayDiff);
							LOGGER.warn("Assay {} deleted in {} standard for template {}", assay1Name, matchingStandardDiff.mName, template2Name);
						}
					}
						
					// compare assays, part two
					
					for (IAssay assay2Item : assays2) {
						int assay2Name = assay2Item.getAtomicNumber(); 
						// Any atomic number not paired in part one is an added assay.
						if (!matchingAssayNames.contains(assay2Name)) {
							AssayDiff addedAssayDiff = new AssayDiff();
							addedAssayDiff.mName = String.valueOf(assay2Name);
							addedAssayDiff.mType = DiffType.Added;
							fillAddedOrDeletedAssay(assay2Item, DiffType.Added, addedAssayDiff);
							matchingStandardDiff.mAssays.add(addedAssayDiff);
							LOGGER.warn("Assay {} added in {} standard for template {} ", assay2Name, matchingStandardDiff.mName, template2Name);
						} 
					}
				} else if(!assays1.isEmpty() && assays2.isEmpty()) {
					// The second standard has no assays, so each first-standard assay is Deleted.
					for (IAssay assay1Item : assays1) {
						AssayDiff deletedAssayDiff = new AssayDiff();
						deletedAssayDiff.mName = String.valueOf(assay1Item.getAtomicNumber());
						deletedAssayDiff.mType = DiffType.Deleted;
						fillAddedOrDeletedAssay(assay1Item, DiffType.Deleted, deletedAssayDiff);
						matchingStandardDiff.mAssays.add(deletedAssayDiff);
					}
				} else if (!assays2.isEmpty() && assays1.isEmpty()) {
					// The first standard has no assays, so each second-standard assay is Added.
					for (IAssay assay2Item : assays2) {
						AssayDiff addedAssayDiff = new AssayDiff();
						addedAssayDiff.mName = String.valueOf(assay2Item.getAtomicNumber());
						addedAssayDiff.mType = DiffType.Added;
						fillAddedOrDeletedAssay(assay2Item, DiffType.Added, addedAssayDiff);
						matchingStandardDiff.mAssays.add(addedAssayDiff);
					}
				}			
				
				
				// The result is computed from mAssays rather than tracked during the loops, so it
				// covers the one-sided branches too.
				boolean changed = false;
				for (AssayDiff assayDiff : matchingStandardDiff.mAssays) {
					if (assayDiff.mType != DiffType.Identical) {
						changed = true;
						break;
					}
				}
				
				// Only Identical or Changed is returned to compareStandardDetails.
				return changed? DiffType.Changed: DiffType.Identical;
			}
			
			
			// Rows at the same index are compared column by column. Rows beyond the shorter array
			// are listed whole, as Deleted when the first array is longer and as Added when the
			// second is. The sets hold int[] objects, which Java compares by identity, so a row
			// counts as paired only if that very array object was paired at a lower index. For
			// example, 3 rows vs 2 rows compares rows 0 and 1 and lists row 2 as Deleted.
			private void compareXCalOffsetElements(int[][] array1, int[][] array2, String model1Name, 
					List<XCalOffsetElementsDiff> xCalDiffItems, String prefix) {
				// Identity sets of the row arrays already paired.
				Set<int[]> comparedItems1 = new HashSet<int[]>();
				Set<int[]> comparedItems2 = new HashSet<int[]>();
				int array1Size = array1.length;
				int array2Size = array2.length;
				// minSize is the shorter length. Only indices below it are compared pairwise, and
				// the loops below report the rest.
				int minSize = array1Size >= array2Size ? array2Size : array1Size;
				
				// Row pairing is purely positional; rows are not matched by content.
				for (int i = 0; i < minSize; ++i) {
					XCalOffsetElementsDiff diffItem1 = new XCalOffsetElementsDiff();
					// The row name is passed on as the prefix for its columns, so row 2, column 1
					// becomes "xcalOffsetElement21".
					compareXCalOffsetElementsDetails(array1[i], array2[i], model1Name, diffItem1, prefix + i);
					diffItem1.mName = prefix + i;
					// A paired row is Changed when any of its column items is not Identical,
					// including columns present on only one side.
					DiffType diffType = DiffType.Identical;
					for(DiffItem diffItem: diffItem1.mItems) {
						if (diffItem.mDiffType != DiffType.Identical) {
							diffType = DiffType.Changed;
							break;
						}
					}
					// Paired rows are only ever Identical or Changed.
					diffItem1.mType = diffType;
					xCalDiffItems.add(diffItem1);
					
					// Recording the row objects lets the following loops skip them.
					comparedItems1.add(array1[i]);
					comparedItems2.add(array2[i]);
				}

				// Leftover first-array rows are listed in full as Deleted, one item per column.
				for (int i = 0; i < array1Size; ++i) {
					if (!comparedItems1.contains(array1[i])) {
						XCalOffsetElementsDiff diffItem2 = new XCalOffsetElementsDiff();
						// item is array, add to name suffix
						int secondArraySize = array1[i].length;
						// Each column item gets a name from the row prefix followed by the column
						// index.
						for (int j = 0; j < secondArraySize; ++j) {
							diffItem2.mItems.add(new DiffItem(prefix + i + j, 
									String.valueOf(array1[i][j]), "", DiffType.Deleted));
						}						
						diffItem2.mName = prefix + i;
						diffItem2.mType = DiffType.Deleted;
						xCalDiffItems.add(diffItem2);
						LOGGER.warn("element {} deleted in model {}", array1[i], model1Name);
					}
				}

				// Leftover second-array rows are listed in full as Added.
				for (int i = 0;i < array2Size; ++i) {
					if (!comparedItems2.contains(array2[i])) {						
						XCalOffsetElementsDiff diffItem3 = new XCalOffsetElementsDiff();
						int secondArraySize = array2[i].length;
						for (int j = 0; j < secondArraySize; ++j) {
							diffItem3.mItems.add(new DiffItem(prefix + i + j,
									"", String.valueOf(array2[i][j]), DiffType.Added));
						}
						diffItem3.mName = prefix + i;
						diffItem3.mType = DiffType.Added;
						xCalDiffItems.add(diffItem3);						
						LOGGER.warn("element {} added in  model {}}", array2[i], model1Name);
					}
				}
			} 
					
	
			// Columns are compared by position up to the shorter length. A column past that point
			// is reported only if its value did not already occur among the paired columns of the
			// same row. For example, [4, 7, 4] against [4, 9] gives 4/4 Identical and 7/9 Changed,
			// and nothing for the trailing 4, because 4 was already seen.
			private void compareXCalOffsetElementsDetails(int[] array1, int[] array2, String model1Name, 
					XCalOffsetElementsDiff xCalDiffItem, String prefix) {
				
				// Value sets, not index sets: they collect the values seen in the paired columns.
				Set<Integer> comparedItems1 = new HashSet<Integer>();
				Set<Integer> comparedItems2 = new HashSet<Integer>();
				int array1Size = array1.length;
				int array2Size = array2.length;
				// Shorter of the two column counts.
				int minSize = array1Size >= array2Size ? array2Size : array1Size;
				
				// Positional comparison of ints. Each row item is named prefix plus column index.
				for (int i = 0; i < minSize; ++i) {					
					DiffType diffType = DiffType.Identical;
					if (array1[i] != array2[i]) {
						diffType = DiffType.Changed;
					}		
					xCalDiffItem.mItems.add(new DiffItem(prefix + i, String.valueOf(array1[i]), String.valueOf(array2[i]), diffType));
					comparedItems1.add(array1[i]);
					comparedItems2.add(array2[i]);
				}

				// Only values not already seen in the paired part are reported as Deleted, so
				// repeated values past the shorter length are left out.
				for (int i = 0; i < array1Size; ++i) {
					if (!comparedItems1.contains(array1[i])) {
						xCalDiffItem.mItems.add(new DiffItem(prefix + i, String.valueOf(array1[i]), "", DiffType.Deleted));
						LOGGER.warn("element {} deleted in model {}", array1[i], model1Name);
					}
				}

				// Same rule for the second row, reporting Added values.
				for (int i = 0;i < array2Size; ++i) {
					if (!comparedItems2.contains(array2[i])) {
						xCalDiffItem.mItems.add(new DiffItem(prefix + i, "", String.valueOf(array2[i]), DiffType.Added));
						LOGGER.warn("element {} added in  model {}}", array2[i], model1Name);
					}
				}
			}
	
			// Pairs inverse matrix setups by beam index. Appends an inverseMatrixSetupsNumber row
			// to the model and one InverseMatrixSetupsDiff per setup, named by its beam index.
			// Nothing is returned; compareModels reads each child's mType afterwards.
			private void compareInverseMatrixSetups(NGXModel model1, NGXModel model2, DiffUtils.ModelDiff matchingModelDiff) {
				LOGGER.info("Comparing InverseMatrixSetups...");
				String model1Name = model1.getName();
				String model2Name = model2.getName();
				Collection<InverseMatrixSetup> inverseMatrixSetups1 = model1.getInverseMatrixSetups();
				Collection<InverseMatrixSetup> inverseMatrixSetups2 = model2.getInverseMatrixSetups();

				int inverseMatrixSetups1Size = inverseMatrixSetups1.size();
				int inverseMatrixSetups2Size = inverseMatrixSetups2.size();
				DiffType inverseMatrixSetupsNumberDiff = DiffType.Identical;		
				
				
				if (inverseMatrixSetups1Size != inverseMatrixSetups2Size) {
					inverseMatrixSetupsNumberDiff = DiffType.Changed;
					LOGGER.warn("inverseMatrixSetups number mismatch for model {}:  {} <--> {}", 
							model1Name, inverseMatrixSetups1Size, inverseMatrixSetups2Size);
				} 
				
				// The count row is always added, whatever the branches below do.
				matchingModelDiff.mItems.add(new DiffItem("inverseMatrixSetupsNumber", 
						String.valueOf(inverseMatrixSetups1Size), String.valueOf(inverseMatrixSetups2Size), inverseMatrixSetupsNumberDiff));
				
				// Pairing by beam index needs setups on both sides. Otherwise the one-sided
				// branches list entries directly.
				if(!inverseMatrixSetups1.isEmpty() && !inverseMatrixSetups2.isEmpty()) {					
					// Beam indices of second-model setups already paired. A repeated beam index in
					// the second model is neither paired again nor reported as added.
					Set<Integer> matchingInverseMatrixSetupNames = new HashSet<Integer>();

					// compare inverseMatrixSetups, part one									
					for (InverseMatrixSetup inverseMatrixSetup1Item : inverseMatrixSetups1) {
						
						// The beam index is both the key and the display name of the setup.
						int inverseMatrixSetup1Name = inverseMatrixSetup1Item.getBeamIndex();						
						boolean inverseMatrixSetupFound  = false;
	
						for(InverseMatrixSetup inverseMatrixSetup2Item : inverseMatrixSetups2) {
							int inverseMatrixSetup2Name = inverseMatrixSetup2Item.getBeamIndex();
							// The first second-model setup with the same beam index is the
							// partner.
							if (inverseMatrixSetup1Name == inverseMatrixSetup2Name) {
								LOGGER.info("Found matching InverseMatrixSetups {} for Model: {}", inverseMatrixSetup2Name, model1Name);
										
								inverseMatrixSetupFound  = true;
								matchingInverseMatrixSetupNames.add(inverseMatrixSetup2Name);
								
								InverseMatrixSetupsDiff matchingInverseMatrixSetupDiff = new InverseMatrixSetupsDiff();
								// The beam index is stored as text, for example "0" or "2".
								matchingInverseMatrixSetupDiff.mName = String.valueOf(inverseMatrixSetup1Name);								
						
								// Returns Changed when any row or child of the pair differs,
								// covering params, matrix and air rates.
								DiffType inverseMatrixSetupDiffType = compareInverseMatrixSetupDetails(inverseMatrixSetup1Item, inverseMatrixSetup2Item, matchingInverseMatrixSetupDiff);
									
								matchingInverseMatrixSetupDiff.mType = inverseMatrixSetupDiffType;
								matchingModelDiff.mInverseMatrixSetups.add(matchingInverseMatrixSetupDiff);									
									
								break;
							}
						}
				
						// A setup with no partner is listed in full as Deleted, including its
						// params, matrix and air rates.
						if (!inverseMatrixSetupFound ) {
							InverseMatrixSetupsDiff deletedInverseMatrixSetupDiff = new InverseMatrixSetupsDiff();
							deletedInverseMatrixSetupDiff.mName = String.valueOf(inverseMatrixSetup1Name);
							deletedInverseMatrixSetupDiff.mType = DiffType.Deleted;
							fillAddedOrDeletedInverseMatrixSetupDetails(inverseMatrixSetup1Item, DiffType.Deleted, deletedInverseMatrixSetupDiff);
							matchingModelDiff.mInverseMatrixSetups.add(deletedInverseMatrixSetupDiff);
							LOGGER.warn("InverseMatrixSetup {} deleted in Model {}", inverseMatrixSetup1Name, model2Name);
						}
					}
						
					// compare InverseMatrixSetups, part two
					
					for (InverseMatrixSetup inverseMatrixSetup2Item : inverseMatrixSetups2) {
						// Beam indices not paired in part one are listed as Added.
						int inverseMatrixSetup2Name = inverseMatrixSetup2Item.getBeamIndex();
						if (!matchingInverseMatrixSetupNames.contains(inverseMatrixSetup2Name)) {
							InverseMatrixSetupsDiff addedInverseMatrixSetupDiff = new InverseMatrixSetupsDiff();
							addedInverseMatrixSetupDiff.mName = String.valueOf(inverseMatrixSetup2Name);
							addedInverseMatrixSetupDiff.mType = DiffType.Added;
							fillAddedOrDeletedInverseMatrixSetupDetails(inverseMatrixSetup2Item, DiffType.Added, addedInverseMatrixSetupDiff);
							matchingModelDiff.mInverseMatrixSetups.add(addedInverseMatrixSetupDiff);
							LOGGER.warn("InverseMatrixSetup {} added in Model {}", inverseMatrixSetup2Name, model2Name);
						} 
					}
				} else if(!inverseMatrixSetups1.isEmpty() && inverseMatrixSetups2.isEmpty()) {
					// The second model has no setups, so each first-model setup is Deleted.
					for (InverseMatrixSetup inverseMatrixSetup1Item : inverseMatrixSetups1) {
						InverseMatrixSetupsDiff deletedInverseMatrixSetupDiff = new InverseMatrixSetupsDiff();
						deletedInverseMatrixSetupDiff.mName = String.valueOf(inverseMatrixSetup1Item.getBeamIndex());
						deletedInverseMatrixSetupDiff.mType = DiffType.Deleted;
						fillAddedOrDeletedInverseMatrixSetupDetails(inverseMatrixSetup1Item, DiffType.Deleted, deletedInverseMatrixSetupDiff);
						matchingModelDiff.mInverseMatrixSetups.add(deletedInverseMatrixSetupDiff);
					}
				} else if (!inverseMatrixSetups2.isEmpty() && inverseMatrixSetups1.isEmpty()) {
					for (InverseMatrixSetup inverseMatrixSetup2Item : inverseMatrixSetups2) {
						InverseMatrixSetupsDiff addedInverseMatrixSetupDiff = new InverseMatrixSetupsDiff();
						addedInverseMatrixSetupDiff.mName = String.valueOf(inverseMatrixSetup2Item.getBeamIndex());
						addedInverseMatrixSetupDiff.mType = DiffType.Added;
						fillAddedOrDeletedInverseMatrixSetupDetails(inverseMatrixSetup2Item, DiffType.Added, addedInverseMatrixSetupDiff);
						matchingModelDiff.mInverseMatrixSetups.add(addedInverseMatrixSetupDiff);
					}
				}

			}
	
			// Rows are beamIndex, isV2, paramsSize, the params children, matrixSize with the
			// mMatrix elements, and airRatesSize with the mAirRates elements. The result is
			// Changed when any of these differs. Setups reach here already paired on beam index,
			// so the beamIndex row is always Identical.
			private DiffUtils.DiffType compareInverseMatrixSetupDetails(InverseMatrixSetup inverseMatrixSetup1, 
					InverseMatrixSetup inverseMatrixSetup2, DiffUtils.InverseMatrixSetupsDiff inverseMatrixSetupDiff) {
				// The beam index as text, used only in log messages.
				String inverseMatrixSetup1Name = String.valueOf(inverseMatrixSetup1.getBeamIndex());
				DiffType diffType = DiffType.Identical;
				boolean changed = false;
					
				// beamIndex
				int inverseMatrixSetup1BeamIndex = inverseMatrixSetup1.getBeamIndex();
				int inverseMatrixSetup2BeamIndex = inverseMatrixSetup2.getBeamIndex();
				// Equal by construction for setups paired in compareInverseMatrixSetups.
				if(inverseMatrixSetup1BeamIndex != inverseMatrixSetup2BeamIndex) {
					diffType = DiffType.Changed;
					changed = true;					
					LOGGER.warn("beamIndex number mismatch for InverseMatrixSetup: {}, {} <--> {}", 
							inverseMatrixSetup1Name, inverseMatrixSetup1BeamIndex, inverseMatrixSetup2BeamIndex);
				}
				// Reset is applied after each row, so a difference marks only its own row.
				inverseMatrixSetupDiff.mItems.add(new DiffItem("beamIndex", String.valueOf(inverseMatrixSetup1BeamIndex), 
						String.valueOf(inverseMatrixSetup2BeamIndex), diffType));
				diffType = DiffType.Identical;
				
				// isV2
				boolean inverseMatrixSetup1IsV2 = inverseMatrixSetup1.isV2();
				boolean inverseMatrixSetup2IsV2 = inverseMatrixSetup2.isV2();
				// A flag mismatch, for example true vs false, marks isV2 Changed and the setup
				// Changed.
				if(inverseMatrixSetup1IsV2 != inverseMatrixSetup2IsV2) {
					diffType = DiffType.Changed;
					changed = true;					
					LOGGER.warn("isV2 mismatch for InverseMatrixSetup: {}, {} <--> {}", 
							inverseMatrixSetup1Name, inverseMatrixSetup1IsV2, inverseMatrixSetup2IsV2);
				}
				inverseMatrixSetupDiff.mItems.add(new DiffItem("isV2", String.valueOf(inverseMatrixSetup1IsV2), 
						String.valueOf(inverseMatrixSetup2IsV2), diffType));				
				diffType = DiffType.Identical;
				
				// params
				int inverseMatrixSetup1ParamsSize = inverseMatrixSetup1.getParams().size();
				int inverseMatrixSetup2ParamsSize = inverseMatrixSetup2.getParams().size();
				
				// A different param count marks the size row and the setup Changed, even before
				// individual params are compared.
				if (inverseMatrixSetup1ParamsSize != inverseMatrixSetup2ParamsSize) {
					diffType = DiffType.Changed;
					changed = true;
					LOGGER.warn("Params number mismatch for InverseMatrixSetup: {}, {} <--> {}", 
							inverseMatrixSetup1Name, inverseMatrixSetup1ParamsSize, inverseMatrixSetup2ParamsSize);
				}
				inverseMatrixSetupDiff.mItems.add(new DiffItem("paramsSize", 
						String.valueOf(inverseMatrixSetup1ParamsSize), String.valueOf(inverseMatrixSetup2ParamsSize), diffType));
				
				
				// The params comparison writes children to mInverseMatrixParams and reports
				// whether any of them is not Identical.
				DiffType paramsDiff = compareInverseMatrixSetupParams(inverseMatrixSetup1, inverseMatrixSetup2, inverseMatrixSetupDiff);
				if(paramsDiff != DiffType.Identical) {
					changed = true;
				}				
				
				// Reset so the paramsSize outcome does not carry into the matrix rows.
				diffType = DiffType.Identical;
				
				// matrix				
				double[] inverseMatrixSetup1Matrix = inverseMatrixSetup1.getMatrix();
				// The matrix arrays may be null on either side; the four cases below handle each
				// combination.
				double[] inverseMatrixSetup2Matrix = inverseMatrixSetup2.getMatrix();								
				
				// Both matrices present gives a size row and element rows "matrix0", "matrix1" and
				// so on.
				if((inverseMatrixSetup1Matrix != null) && (inverseMatrixSetup2Matrix != null)) {
					int inverseMatrixSetup1MatrixSize = inverseMatrixSetup1Matrix.length;
					int inverseMatrixSetup2MatrixSize = inverseMatrixSetup2Matrix.length;
					
					// A length difference sets changed on its own.
					if(inverseMatrixSetup1MatrixSize != inverseMatrixSetup2MatrixSize) {
						diffType = DiffType.Changed;
						changed = true;
						LOGGER.warn("matrix size mismatch for Model: {}, {} <--> {}", inverseMatrixSetup1Name, inverseMatrixSetup1MatrixSize, inverseMatrixSetup2MatrixSize);
					}
					
					// The matrixSize row records the element counts as text.
					inverseMatrixSetupDiff.mItems.add(new DiffItem("matrixSize", 
							String.valueOf(inverseMatrixSetup1MatrixSize), String.valueOf(inverseMatrixSetup2MatrixSize), diffType));
										
					// The double-array compareArrays fills mMatrix positionally, then lists
					// leftover values.
					compareArrays(inverseMatrixSetup1Matrix, inverseMatrixSetup2Matrix, inverseMatrixSetup1Name, 
							inverseMatrixSetupDiff.mMatrix, "matrix");	
					
					// Element rows are scanned because two matrices of equal length can still
					// differ in value.
					for(DiffUtils.DiffItem diffItem: inverseMatrixSetupDiff.mMatrix) {
						if(diffItem.mDiffType != DiffType.Identical) {								
							changed = true;
							break;								
						}							
					}
				} else if((inverseMatrixSetup1Matrix != null) && (inverseMatrixSetup2Matrix == null)) {
					// A first-only matrix lists each element as Deleted.
					int inverseMatrixSetup1MatrixSize = inverseMatrixSetup1Matrix.length;
					if (inverseMatrixSetup1MatrixSize > 0) {
						for (int i = 0; i < inverseMatrixSetup1MatrixSize; ++i) { 										
							inverseMatrixSetupDiff.mMatrix.add(new DiffItem("matrix" + i, String.valueOf(inverseMatrixSetup1Matrix[i]), "", DiffType.Deleted));
						}
					}
					// A matrix present on only one side always marks the setup Changed, even when
					// that array is empty.
					changed = true;
					inverseMatrixSetupDiff.mItems.add(new DiffItem("matrixSize", String.valueOf(inverseMatrixSetup1MatrixSize), "null", DiffType.Deleted));
				} else if((inverseMatrixSetup2Matrix != null) && (inverseMatrixSetup1Matrix == null)) {
					int inverseMatrixSetup2MatrixSize = inverseMatrixSetup2Matrix.length;
					if (inverseMatrixSetup2MatrixSize > 0) {
						for (int i = 0; i < inverseMatrixSetup2MatrixSize; ++i) { 
							inverseMatrixSetupDiff.mMatrix.add(new DiffItem("matrix" + i, "", String.valueOf(inverseMatrixSetup2Matrix[i]), DiffType.Added));
						}
					}
					changed = true;
					inverseMatrixSetupDiff.mItems.add(new DiffItem("matrixSize", "null", String.valueOf(inverseMatrixSetup2MatrixSize), DiffType.Added));
				} else {
					// Both matrices missing gives one Identical row with "null" twice.
					inverseMatrixSetupDiff.mItems.add(new DiffItem("matrixSize", "null", "null", DiffType.Identical));
				}
				
				// Reset before the air rates rows.
				diffType = DiffType.Identical;
				
				// airRates				
				double[] inverseMatrixSetup1AirRates = inverseMatrixSetup1.getAirRates();
				double[] inverseMatrixSetup2AirRates = inverseMatrixSetup2.getAirRates(); 			
				
				// Air rates follow the same four-case pattern as the matrix, with rows named
				// "airRates0", "airRates1" and so on.
				if((inverseMatrixSetup1AirRates != null) && (inverseMatrixSetup2AirRates != null)) {
										
					int inverseMatrixSetup1AirRatesSize = inverseMatrixSetup1AirRates.length;
					int inverseMatrixSetup2AirRatesSize = inverseMatrixSetup2AirRates.length;
					
					if(inverseMatrixSetup1AirRatesSize != inverseMatrixSetup2AirRatesSize) {
						diffType = DiffType.Changed;
						changed = true;
						LOGGER.warn("airRates size mismatch for Model: {}, {} <--> {}", inverseMatrixSetup1Name, inverseMatrixSetup1AirRatesSize, inverseMatrixSetup2AirRatesSize);
					}
					
					inverseMatrixSetupDiff.mItems.add(new DiffItem("airRatesSize", 
							String.valueOf(inverseMatrixSetup1AirRatesSize), String.valueOf(inverseMatrixSetup2AirRatesSize), diffType));
										
					// Fills mAirRates through the double-array comparison.
					compareArrays(inverseMatrixSetup1AirRates, inverseMatrixSetup2AirRates, inverseMatrixSetup1Name, 
							inverseMatrixSetupDiff.mAirRates, "airRates");
							
					// Value differences at equal length are found by this scan.
					for(DiffUtils.DiffItem diffItem: inverseMatrixSetupDiff.mAirRates) {
						if(diffItem.mDiffType != DiffType.Identical) {								
							changed = true;
							break;								
						}							
					}					
				} else if((inverseMatrixSetup1AirRates != null) && (inverseMatrixSetup2AirRates == null)) {
					int inverseMatrixSetup1AirRatesSize = inverseMatrixSetup1AirRates.length;
					if (inverseMatrixSetup1AirRatesSize > 0) {
						for (int i = 0; i < inverseMatrixSetup1AirRatesSize; ++i) { 										
							inverseMatrixSetupDiff.mAirRates.add(new DiffItem("airRates" + i, String.valueOf(inverseMatrixSetup1AirRates[i]), "", DiffType.Deleted));
						}
					}
					// As with the matrix, a one-sided air rates array always marks the setup
					// Changed.
					changed = true;
					inverseMatrixSetupDiff.mItems.add(new DiffItem("airRatesSize", String.valueOf(inverseMatrixSetup1AirRatesSize), "null", DiffType.Deleted));
				} else if((inverseMatrixSetup2AirRates != null) && (inverseMatrixSetup1AirRates == null)) {
					int inverseMatrixSetup2AirRatesSize = inverseMatrixSetup2AirRates.length;
					if (inverseMatrixSetup2AirRatesSize > 0) {
						for (int i = 0; i < inverseMatrixSetup2AirRatesSize; ++i) { 
							inverseMatrixSetupDiff.mAirRates.add(new DiffItem("airRates" + i, "", String.valueOf(inverseMatrixSetup2AirRates[i]), DiffType.Added));
						}
					}
					changed = true;
					inverseMatrixSetupDiff.mItems.add(new DiffItem("airRatesSize", "null", String.valueOf(inverseMatrixSetup2AirRatesSize), DiffType.Added));
				} else {
					// Missing on both sides is Identical.
					inverseMatrixSetupDiff.mItems.add(new DiffItem("airRatesSize", "null", "null", DiffType.Identical));
				}

				// Only Identical or Changed is returned.
				return changed? DiffType.Changed: DiffType.Identical;
			}
			
			// Pairs params by element number within one pair of setups and fills
			// mInverseMatrixParams. Returns Changed when any param entry, matched or not, is not
			// Identical; with both sides empty it adds nothing and returns Identical.
			private DiffUtils.DiffType compareInverseMatrixSetupParams(InverseMatrixSetup inverseMatrixSetup1, 
					InverseMatrixSetup inverseMatrixSetup2, DiffUtils.InverseMatrixSetupsDiff matchingInverseMatrixSetupDiff) {
				LOGGER.info("Comparing InverseMatrixSetupParams...");
				String inverseMatrixSetup1Name = String.valueOf(inverseMatrixSetup1.getBeamIndex());
				String inverseMatrixSetup2Name = String.valueOf(inverseMatrixSetup2.getBeamIndex());
				Collection<InverseMatrixParams> params1 = inverseMatrixSetup1.getParams();
				Collection<InverseMatrixParams> params2 = inverseMatrixSetup2.getParams();				

				// Pairing needs params on both sides; otherwise one side is listed directly.
				if(!params1.isEmpty() && !params2.isEmpty()) {					
					Set<String> matchingParamsNames = new HashSet<String>();

					// compare params, part one									
					for (InverseMatrixParams param1Item : params1) {
						
						// The element number, as text, is both the matching key and the display
						// name.
						String param1Name = String.valueOf(param1Item.getElement());						
						boolean paramFound  = false;
	
						for(InverseMatrixParams param2Item : params2) {
							String param2Name = String.valueOf(param2Item.getElement());
							// The first param with the same element in the second setup is the
							// partner.
							if (param1Name.equals(param2Name)) {
								LOGGER.info("Found matching Params {} for InverseMatrixSetup: {}", param2Name, inverseMatrixSetup1Name);
										
								paramFound  = true;
								matchingParamsNames.add(param2Name);
								
								InverseMatrixParamsDiff matchingInverseMatrixParamsDiff = new InverseMatrixParamsDiff();
								matchingInverseMatrixParamsDiff.mName = param1Name;
						
								// Compares params text, element, region bounds, region class and
								// standard name.
								DiffType paramDiffType = compareParamDetails(param1Item, param2Item, matchingInverseMatrixParamsDiff);
									
								matchingInverseMatrixParamsDiff.mType = paramDiffType;
								matchingInverseMatrixSetupDiff.mInverseMatrixParams.add(matchingInverseMatrixParamsDiff);									
									
								break;
							}
						}
				
						// An unmatched param is listed in full as Deleted.
						if (!paramFound ) {
							InverseMatrixParamsDiff deletedInverseMatrixParamsDiff = new InverseMatrixParamsDiff();
							deletedInverseMatrixParamsDiff.mName = param1Name;
							deletedInverseMatrixParamsDiff.mType = DiffType.Deleted;
							fillAddedOrDeletedParamsDetails(param1Item, DiffType.Deleted, deletedInverseMatrixParamsDiff);
							matchingInverseMatrixSetupDiff.mInverseMatrixParams.add(deletedInverseMatrixParamsDiff);
							LOGGER.warn("Param {} deleted in InverseMatrixSetup {}", param1Name, inverseMatrixSetup2Name);
						}
					}
						
					// compare params, part two
					
					for (InverseMatrixParams param2Item : params2) {
						// Element keys not paired in part one are listed as Added; a repeated
						// element in the second setup is skipped.
						String param2Name = String.valueOf(param2Item.getElement());
						if (!matchingParamsNames.contains(param2Name)) {
							InverseMatrixParamsDiff addedInverseMatrixParamsDiff = new InverseMatrixParamsDiff();
							addedInverseMatrixParamsDiff.mName = param2Name;
							addedInverseMatrixParamsDiff.mType = DiffType.Added;
							fillAddedOrDeletedParamsDetails(param2Item, DiffType.Added, addedInverseMatrixParamsDiff);
							matchingInverseMatrixSetupDiff.mInverseMatrixParams.add(addedInverseMatrixParamsDiff);
							LOGGER.warn("Param {} added in InverseMatrixSetup {} ", param2Name, inverseMatrixSetup2Name);
						} 
					}
				} else if(!params1.isEmpty() && params2.isEmpty()) {
					for (InverseMatrixParams param1Item : params1) {
						InverseMatrixParamsDiff deletedInverseMatrixParamsDiff = new InverseMatrixParamsDiff();
						deletedInverseMatrixParamsDiff.mName = String.valueOf(param1Item.getElement());
						deletedInverseMatrixParamsDiff.mType = DiffType.Deleted;
						fillAddedOrDeletedParamsDetails(param1Item, DiffType.Deleted, deletedInverseMatrixParamsDiff);
						matchingInverseMatrixSetupDiff.mInverseMatrixParams.add(deletedInverseMatrixParamsDiff);
					}
				} else if (!params2.isEmpty() && params1.isEmpty()) {
					for (InverseMatrixParams param2Item : params2) {
						InverseMatrixParamsDiff addedInverseMatrixParamsDiff = new InverseMatrixParamsDiff();
						addedInverseMatrixParamsDiff.mName = String.valueOf(param2Item.getElement());
						addedInverseMatrixParamsDiff.mType = DiffType.Added;
						fillAddedOrDeletedParamsDetails(param2Item, DiffType.Added, addedInverseMatrixParamsDiff);
						matchingInverseMatrixSetupDiff.mInverseMatrixParams.add(addedInverseMatrixParamsDiff);
					}
				}
					
				LOGGER.info("DONE Comparing InverseMatrixSetupParams.");
				
				// Computed from the final child list, so one-sided branches count too.
				boolean changed = false;
				for(InverseMatrixParamsDiff paramDiff : matchingInverseMatrixSetupDiff.mInverseMatrixParams) {							
					if (paramDiff.mType != DiffType.Identical) {
						changed = true;
						break;									
					}									
				}
				
				// Only Identical or Changed is returned.
				return changed? DiffType.Changed: DiffType.Identical;
			}

			// Rows are params, element, regionMin, regionMax, regionClass and stdName. The params
			// text and the region class of the first param are compared with equals, so they must
			// be non-null. Params reach here paired on element, so the element row is always
			// Identical. stdName missing on both sides adds no row; on one side it is Deleted or
			// Added.
			private DiffUtils.DiffType compareParamDetails(InverseMatrixParams param1, 
					InverseMatrixParams param2, DiffUtils.InverseMatrixParamsDiff matchingInverseMatrixParamsDiff) {
				String param1Name = String.valueOf(param1.getElement());
				DiffType diffType = DiffType.Identical;
				boolean changed = false;
				
				// params
				String param1Params = param1.getParams();
				String param2Params = param2.getParams();
				// The params text is compared as a whole string.
				if(!param1Params.equals(param2Params)) {
					diffType = DiffType.Changed;
					changed = true;					
					LOGGER.warn("params mismatch for Param: {}, {} <--> {}", 
							param1Name, param1Params, param2Params);
				}
				matchingInverseMatrixParamsDiff.mItems.add(new DiffItem("params", param1Params, 
						param2Params, diffType));
				diffType = DiffType.Identical;
					
				// element
				int param1Element = param1.getElement();
				int param2Element = param2.getElement();
				// Equal by construction for params paired in compareInverseMatrixSetupParams.
				if (param1Element != param2Element) {
					diffType = DiffType.Changed;
					changed = true;					
					LOGGER.warn("element mismatch for Param: {}, {} <--> {}", 
							param1Name, param1Element, param2Element);
				}
				matchingInverseMatrixParamsDiff.mItems.add(new DiffItem("element", String.valueOf(param1Element), 
						String.valueOf(param2Element), diffType));
				diffType = DiffType.Identical;
				
				// regionMin
				double param1RegionMin = param1.getRegionMin();
				double param2RegionMin = param2.getRegionMin();
				// Region bounds are compared as exact doubles.
				if(param1RegionMin != param2RegionMin) {
					diffType = DiffType.Changed;
					changed = true;					
					LOGGER.warn("regionMin mismatch for Param: {}, {} <--> {}", 
							param1Name, param1RegionMin, param2RegionMin);
				}
				matchingInverseMatrixParamsDiff.mItems.add(new DiffItem("regionMin", String.valueOf(param1RegionMin), 
						String.valueOf(param2RegionMin), diffType));
				diffType = DiffType.Identical;
				
				// regionMax
				double param1RegionMax = param1.getRegionMax();
				double param2RegionMax = param2.getRegionMax();
				if(param1RegionMax != param2RegionMax) {
					diffType = DiffType.Changed;
					changed = true;					
					LOGGER.warn("regionMax mismatch for Param: {}, {} <--> {}", 
							param1Name, param1RegionMax, param2RegionMax);
				}
				matchingInverseMatrixParamsDiff.mItems.add(new DiffItem("regionMax", String.valueOf(param1RegionMax), 
						String.valueOf(param2RegionMax), diffType));
				diffType = DiffType.Identical;
				
				// regionClass
				String param1RegionClass = param1.getRegionClass().toString();
				// Region classes are compared through their toString form, so both must be
				// non-null.
				String param2RegionClass = param2.getRegionClass().toString();
				// For example, two classes whose toString values differ give a Changed regionClass
				// row.
				if (!param1RegionClass.equals(param2RegionClass)) {
					diffType = DiffType.Changed;
					changed = true;
					LOGGER.warn("regionClass mismatch for Param: {}, {} <--> {}", 
							param1Name, param1RegionClass, param2RegionClass);
				}
				matchingInverseMatrixParamsDiff.mItems.add(new DiffItem("regionClass", param1RegionClass, 
						param2RegionClass, diffType));
				diffType = DiffType.Identical;
				
				// stdName
				String param1StdName = param1.getStandardName();
				String param2StdName = param2.getStandardName();
				// Both names present gives a row that is Identical or Changed.
				if (param1StdName != null && param2StdName != null) {
					if (!param1StdName.equals(param2StdName)) {
						diffType = DiffType.Changed;
						changed = true;
						LOGGER.warn("stdName mismatch for Param: {}, {} <--> {}", 
								param1Name, param1StdName, param2StdName);
					}
					matchingInverseMatrixParamsDiff.mItems.add(new DiffItem("stdName", param1StdName, 
							param2StdName, diffType));
				} else if (param1StdName!= null && param2StdName == null) {
					// A name only in the first param is Deleted, with an empty second column.
					changed = true;
					matchingInverseMatrixParamsDiff.mItems.add(new DiffItem("stdName", param1StdName, 
							"", DiffType.Deleted));
				} else if (param2StdName != null && param1StdName == null) {
					changed = true;
					matchingInverseMatrixParamsDiff.mItems.add(new DiffItem("stdName", "", 
							param2StdName, DiffType.Added));
				}				

				// Only Identical or Changed is returned.
				return changed? DiffType.Changed: DiffType.Identical;
			}

			// Compares int arrays by position up to the shorter length. It then reports leftover
			// values whose value did not occur among the paired values of the same array. For
			// example, [3, 5, 7] vs [3, 6] gives resultId0 3/3 Identical, resultId1 5/6 Changed,
			// and resultId2 7/"" Deleted. [3, 5, 3] vs [3, 6] would give no third row, because 3
			// was already seen. Rows go to the supplied list with names prefix plus index.
			private void compareArrays(int[] array1, int[] array2, String model1Name, List<DiffItem> diffItems, String prefix) {
				// These sets hold values, not indices; that drives which leftover entries are
				// reported.
				Set<Integer> comparedItems1 = new HashSet<Integer>();
				Set<Integer> comparedItems2 = new HashSet<Integer>();
				
				int array1Size = array1.length;
				int array2Size = array2.length;
				// Shorter of the two lengths.
				int minSize = array1Size >= array2Size ? array2Size : array1Size;
				
				// Every index below minSize produces exactly one row, Identical or Changed.
				for (int i = 0; i < minSize; ++i) {					
					DiffType diffType = DiffType.Identical;
					if (array1[i] != array2[i]) {
						diffType = DiffType.Changed;
					}		
					diffItems.add(new DiffItem(prefix + i, String.valueOf(array1[i]), String.valueOf(array2[i]), diffType));
					// The paired values are recorded so the following loops can skip them.
					comparedItems1.add(array1[i]);
					comparedItems2.add(array2[i]);
				}

				// Only indices at or beyond minSize can be missing from the set, unless their
				// value repeats an earlier one.
				for (int i = 0; i < array1Size; ++i) {
					if (!comparedItems1.contains(array1[i])) {
						diffItems.add(new DiffItem(prefix + i, String.valueOf(array1[i]), "", DiffType.Deleted));
						LOGGER.warn("element {} deleted in model {}", array1[i], model1Name);
					}
				}

				// Same rule for the second array, reporting Added values.
				for (int i = 0;i < array2Size; ++i) {
					if (!comparedItems2.contains(array2[i])) {
						diffItems.add(new DiffItem(prefix + i, "", String.valueOf(array2[i]), DiffType.Added));
						LOGGER.warn("element {} added in  model {}}", array2[i], model1Name);
					}
				}				
			}
	
			// Double version of the array comparison, with the same positional-then-leftover rule.
			// Positions are compared with !=, so NaN vs NaN is Changed and 0.0 vs -0.0 is
			// Identical. Leftovers are checked with boxed Double equality, which treats NaN as
			// equal to NaN and 0.0 as different from -0.0.
			private void compareArrays(double[] array1, double[] array2, String model1Name, List<DiffItem> diffItems, String prefix) {
				// Boxed value sets for the leftover check.
				Set<Double> comparedItems1 = new HashSet<Double>();
				Set<Double> comparedItems2 = new HashSet<Double>();
				
				int array1Size = array1.length;
				int array2Size = array2.length;
				int minSize = array1Size >= array2Size ? array2Size : array1Size;
				
				for (int i = 0; i < minSize; ++i) {					
					DiffType diffType = DiffType.Identical;
					// Exact comparison without tolerance. For example, 0.1 vs 0.10000000000000002
					// is Changed.
					if (array1[i] != array2[i]) {
						diffType = DiffType.Changed;
					}		
					diffItems.add(new DiffItem(prefix + i, String.valueOf(array1[i]), String.valueOf(array2[i]), diffType));
					
					// Autoboxing stores Double objects in the sets.
					comparedItems1.add(array1[i]);
					comparedItems2.add(array2[i]);
				}

				for (int i = 0; i < array1Size; ++i) {
					// A leftover value equal to a paired value is not reported.
					if (!comparedItems1.contains(array1[i])) {
						diffItems.add(new DiffItem(prefix + i, String.valueOf(array1[i]), "", DiffType.Deleted));
						LOGGER.warn("element {} deleted in model {}", array1[i], model1Name);
					}
				}

				for (int i = 0;i < array2Size; ++i) {
					if (!comparedItems2.contains(array2[i])) {
						diffItems.add(new DiffItem(prefix + i, "", String.valueOf(array2[i]), DiffType.Added));
						LOGGER.warn("element {} added in  model {}}", array2[i], model1Name);
					}
				}

			}
	
			// Pairs empirical curves by name, or by atomic element when either curve has no name.
			// Beam indices must also agree when both are zero or greater. Appends an
			// empiricalCurvesNumber row to the model and one CurveDiff per curve. Part two
			// rebuilds the same key as part one ("beam_name" when the second curve's beam index is
			// zero or more) to find curves that were never paired.
			private void compareCurves(NGXModel model1, NGXModel model2, DiffUtils.ModelDiff matchingModelDiff) {
				LOGGER.info("Comparing Empirical Curves...");
				String model1Name = model1.getName();
				String model2Name = model2.getName();
				Collection<EmpiricalCurve> curves1 = model1.getEmpiricalCurves();
				Collection<EmpiricalCurve> curves2 = model2.getEmpiricalCurves();

				int curves1Size = curves1.size();
				int curves2Size = curves2.size();
				DiffType curvesNumberDiff = DiffType.Identical;		
				
				
				if (curves1Size != curves2Size) {
					curvesNumberDiff = DiffType.Changed;
					LOGGER.warn("Empirical Curves number mismatch for Model {}:  {} <--> {}", 
							model1Name, curves1Size, curves2Size);
				} 
				
				// The count row is always added, before any per-curve entries.
				matchingModelDiff.mItems.add(new DiffItem("empiricalCurvesNumber", String.valueOf(curves1Size), String.valueOf(curves2Size), curvesNumberDiff));
				
				// The name search needs curves on both sides; otherwise one side is listed
				// directly.
				if(!curves1.isEmpty() && !curves2.isEmpty()) {					
					// Holds the keys of second-model curves already paired, built as described at
					// the key construction below.
					Set<String> matchingCurveNames = new HashSet<String>();

					// compare curves, part one									
					for (EmpiricalCurve curve1Item : curves1) {
						
						// Read here for the no-partner case and read again in the inner loop,
						// since the fallback may overwrite it.
						String curve1Name = curve1Item.getName();
						// The first curve's beam index stays fixed across the inner loop.
						int curve1BeamIndex = curve1Item.getBeamIndex();
						boolean curveFound  = false;
	
						// Each candidate is tested in turn; the first one that passes both the
						// name and the beam check is taken.
						for(EmpiricalCurve curve2Item : curves2) {
							// Re-read on every pass because the previous candidate may have
							// replaced it with the atomic element.
							curve1Name = curve1Item.getName();
							String curve2Name = curve2Item.getName();
							int curve2BeamIndex = curve2Item.getBeamIndex();
							
							// Tracks whether the pair was matched by real names, which decides
							// whether a name row is written.
							boolean includeNameField = true;							
							// If either curve has no name, both are compared by atomic element
							// instead, and the name row is left out of the diff.
							if(curve1Name == null || curve2Name == null) {
								includeNameField = false;
								curve1Name = String.valueOf(curve1Item.getAtomicElement());
								curve2Name = String.valueOf(curve2Item.getAtomicElement());								
							}
							
							// A negative beam index on either side turns off the beam check. For
							// example, beams 1 and 2 with the same name are skipped as different
							// curves, while -1 and 2 are paired and the beamIndex row later shows
							// Changed.
							boolean compareBeamIndexes = curve1BeamIndex >= 0 && curve2BeamIndex >= 0;
							// Exact, case-sensitive match on the name, or on the element number
							// text.
							if (curve1Name.equals(curve2Name)) {
								// The same name on a different beam does not count as this curve's
								// partner.
								if(compareBeamIndexes && (curve1BeamIndex != curve2BeamIndex)) {
									LOGGER.info("Comparing Curves {} and {} with Beam Indexes, mismatch {} <---> {}, skipping...", 
										curve1Name, curve2Name, curve1BeamIndex, curve2BeamIndex);
									
									// continue keeps searching, so a same-named curve on the
									// matching beam later in the list can still be paired.
									continue;
								}
								
								LOGGER.info("Found matching Curves {} for Model: {}", curve2Name, model1Name);
										
								// Found only after both the name and the beam tests pass.
								curveFound  = true;
								// The key is "beam_key" when this curve's beam index is zero or
								// more, e.g. beam 2 and name "Cu" give "2_Cu". Otherwise it is the
								// plain key.
								matchingCurveNames.add(curve2BeamIndex >= 0 ? curve2BeamIndex + "_" + curve2Name : curve2Name);
								
								// One CurveDiff holds the scalar rows plus the IR range,
								// coefficients, regions and excluded standards of the pair.
								CurveDiff matchingCurveDiff = new CurveDiff();
								// When the fallback applied, the display name is the atomic
								// element text.
								matchingCurveDiff.mName = curve1Name;								
								// When either name was null, the pair has no name row;
								// atomicElement identifies it instead.
								if(includeNameField) {								
									matchingCurveDiff.mItems.add(new DiffItem("name", curve1Name, curve2Name, DiffType.Identical));
								}
						
								// Returns Changed when any field, child list or nested region
								// differs.
								DiffType curveDiffType = compareCurveDetails(curve1Item, curve2Item, model2Name, matchingCurveDiff);
									
								matchingCurveDiff.mType = curveDiffType;
								matchingModelDiff.mCurves.add(matchingCurveDiff);									
									
								// Stops at the first acceptable partner; later candidates are not
								// considered for this curve.
								break;
							}
						}
				
						// No candidate passed both checks, so the curve is listed in full as
						// Deleted.
						if (!curveFound ) {
							CurveDiff deletedCurveDiff = new CurveDiff();
							// The name is curve1Name as left by the last inner pass. That is the
							// curve's own name, or its atomic element text if the last candidate
							// triggered the fallback.
							deletedCurveDiff.mName = curve1Name;
							deletedCurveDiff.mType = DiffType.Deleted;
							fillAddedOrDeletedCurveDetails(curve1Item, DiffType.Deleted, deletedCurveDiff);
							matchingModelDiff.mCurves.add(deletedCurveDiff);
							LOGGER.warn("Curve {} deleted in Model {}", curve1Name, model2Name);
						}
					}
						
					// compare curves, part two
					for(EmpiricalCurve curve2Item : curves2) { 						
						// Falls back to the atomic element when the second curve has no name,
						// matching how part one built its keys.
						String curve2Name = curve2Item.getName() != null ? curve2Item.getName() : String.valueOf(curve2Item.getAtomicElement());						
						int curve2BeamIndex = curve2Item.getBeamIndex();
						// Same key form as in part one. For example, beam 2 and name "Cu" give
						// "2_Cu"; beam -1 and name "Cu" give "Cu".
						String matchingName = curve2BeamIndex >= 0 ? curve2BeamIndex + "_" + curve2Name : curve2Name;
						// Keys not recorded in part one mark curves that are new in the second
						// model.
						if(!matchingCurveNames.contains(matchingName)) {
							CurveDiff addedCurveDiff = new CurveDiff();
							addedCurveDiff.mName = curve2Name;
							addedCurveDiff.mType = DiffType.Added;
							fillAddedOrDeletedCurveDetails(curve2Item, DiffType.Added, addedCurveDiff);
							matchingModelDiff.mCurves.add(addedCurveDiff);
							LOGGER.warn("Curve {} added in Model {}", curve2Name, model2Name);
						}
					}
				} else if(!curves1.isEmpty() && curves2.isEmpty()) {
					// The second model has no curves, so each first-model curve is Deleted.
					for (EmpiricalCurve curve1Item : curves1) {
						CurveDiff deletedCurveDiff = new CurveDiff();
						// The name falls back to the atomic element text when the curve has none.
						deletedCurveDiff.mName = curve1Item.getName() != null ? curve1Item.getName(): String.valueOf(curve1Item.getAtomicElement());
						deletedCurveDiff.mType = DiffType.Deleted;
						fillAddedOrDeletedCurveDetails(curve1Item, DiffType.Deleted, deletedCurveDiff);
						matchingModelDiff.mCurves.add(deletedCurveDiff);
					}
				} else if (!curves2.isEmpty() && curves1.isEmpty()) {
					// The first model has no curves, so each second-model curve is Added.
					for (EmpiricalCurve curve2Item : curves2) {
						CurveDiff addedCurveDiff = new CurveDiff();
						addedCurveDiff.mName = curve2Item.getName() != null ? curve2Item.getName(): String.valueOf(curve2Item.getAtomicElement());
						addedCurveDiff.mType = DiffType.Added;
						fillAddedOrDeletedCurveDetails(curve2Item, DiffType.Added, addedCurveDiff);
						matchingModelDiff.mCurves.add(addedCurveDiff);
					}
				}
			}
			
			// Row order: beamIndex, degree, autoIRRange and forceZero; IR range minimum and
			// maximum go to mIrRange; then coefficientsSize with the coefficient items,
			// atomicElement, calRangeFactor, regionsNumber with the region children, fitting, and
			// excluded standards. Every row resets diffType afterwards. changed also picks up the
			// results of the child comparisons, so the return value covers the whole curve.
			private DiffUtils.DiffType compareCurveDetails(EmpiricalCurve curve1, EmpiricalCurve curve2, String model2Name, DiffUtils.CurveDiff curveDiff) {
				// May be null; it is used only in log messages.
				String curve1Name = curve1.getName();
				DiffType diffType = DiffType.Identical;
				boolean changed = false;
				
				// beamIndex
				int curve1BeamIndex = curve1.getBeamIndex();
				int curve2BeamIndex = curve2.getBeamIndex();
				// Can differ when either curve had a negative beam index and the pair was matched
				// by name only.
				if (curve1BeamIndex != curve2BeamIndex) {
					diffType = DiffType.Changed;
					changed = true;					
					LOGGER.warn("beamIndex mismatch for Curve: {}, {} <--> {}", 
							curve1Name, curve1BeamIndex, curve2BeamIndex);
				}
				curveDiff.mItems.add(new DiffItem("beamIndex", String.valueOf(curve1BeamIndex), 
						String.valueOf(curve2BeamIndex), diffType));
				
				diffType = DiffType.Identical;

				// degree
				int curve1Degree = curve1.getDegree();
				int curve2Degree = curve2.getDegree();
				// The comparison re-reads the getters; the locals hold the same values for logging
				// and the row.
				if (curve1.getDegree() != curve2.getDegree()) {
					diffType = DiffType.Changed;
					changed = true;					
					LOGGER.warn("degree mismatch for Curve: {}, {} <--> {}", 
							curve1Name, curve1Degree, curve2Degree);
				}
				curveDiff.mItems.add(new DiffItem("degree", String.valueOf(curve1Degree), 
						String.valueOf(curve2Degree), diffType));
				diffType = DiffType.Identical;
				
				
				// autoIRRange
				boolean curve1AutoIRRange = curve1.isAutoIrRange();
				boolean curve2AutoIRRange = curve2.isAutoIrRange();
				// Flag comparison for the automatic IR range setting.
				if (curve1AutoIRRange != curve2AutoIRRange) {
					diffType = DiffType.Changed;
					changed = true;					
					LOGGER.warn("autoIRRange mismatch for IR Curve: {}, {} <--> {}", 
							curve1Name, curve1AutoIRRange, curve2AutoIRRange);
				}
				curveDiff.mItems.add(new DiffItem("autoIRRange", String.valueOf(curve1AutoIRRange), 
						String.valueOf(curve2AutoIRRange), diffType));
				diffType = DiffType.Identical;
				
				// forceZero
				boolean curve1ForceZero = curve1.isForceZero();
				boolean curve2ForceZero = curve2.isForceZero();								
				// Flag comparison for forceZero.
				if (curve1ForceZero != curve2ForceZero) {
					diffType = DiffType.Changed;
					changed = true;					
					LOGGER.warn("forceZero mismatch for Curve: {}, {} <--> {}", 
							curve1Name, curve1ForceZero, curve2ForceZero);
				}
				curveDiff.mItems.add(new DiffItem("forceZero", String.valueOf(curve1ForceZero), 
						String.valueOf(curve2ForceZero), diffType));
				diffType = DiffType.Identical;
				
				// irRange					
				Range<Double> curveARange = curve1.getIrRange();
				// IR ranges may be null on either side.
				Range<Double> curveBRange = curve2.getIrRange();
				// Both ranges present gives a minimum row and a maximum row in mIrRange, each
				// Identical or Changed.
				if(curveARange != null && curveBRange!= null) {
					// The Range bounds are unboxed to double for the exact comparison.
					double curve1IrRangeMin = curveARange.getMinimum();
					double curve2IrRangeMin = curveBRange.getMinimum();
					if(curve1IrRangeMin != curve2IrRangeMin) {
						diffType = DiffType.Changed;
						changed = true;					
						LOGGER.warn("irRange min mismatch for Curve: {}, {} <--> {}", 
								curve1Name, curve1IrRangeMin, curve2IrRangeMin);
					}
					curveDiff.mIrRange.add(new DiffItem("minimum", String.valueOf(curve1IrRangeMin), 
							String.valueOf(curve2IrRangeMin), diffType));
					// Reset between the minimum and maximum rows so each is judged on its own.
					diffType = DiffType.Identical;
					
					double curve1IrRangeMax = curveARange.getMaximum();
					double curve2IrRangeMax = curveBRange.getMaximum();
					if (curve1IrRangeMax != curve2IrRangeMax) {
						diffType = DiffType.Changed;
						changed = true;					
						LOGGER.warn("irRange max mismatch for IR Curve: {}, {} <--> {}", 
								curve1Name, curve1IrRangeMax, curve2IrRangeMax);
					}
					curveDiff.mIrRange.add(new DiffItem("maximum", String.valueOf(curve1IrRangeMax), 
							String.valueOf(curve2IrRangeMax), diffType));
								
				} else if(curveARange != null && curveBRange == null) {		
					// A range only in the first curve is listed as Deleted minimum and maximum
					// rows.
					changed = true;
					fillAddedOrDeletedRange(curveARange, DiffType.Deleted, curveDiff.mIrRange);
				} else if(curveBRange != null && curveARange == null) {						
					// A range only in the second curve is listed as Added.
					changed = true;
					fillAddedOrDeletedRange(curveBRange, DiffType.Added, curveDiff.mIrRange);					
				} 
				
				// Reset before the coefficients.
				diffType = DiffType.Identical;								
								
				// coefficients				
				double[] curve1Coefficients = curve1.getCoefficients(); 
				// Coefficient arrays may be null on either side.
				double[] curve2Coefficients = curve2.getCoefficients();
				
				// Both present gives a size row plus coefficient items, compared positionally by
				// compareCoefficients.
				if((curve1Coefficients != null) && (curve2Coefficients != null)) {					
					
					int curve1CoefficientsSize = curve1Coefficients.length;
					int curve2CoefficientsSize = curve2Coefficients.length;
					
					// For example, a degree-2 fit with 3 coefficients against 4 coefficients marks
					// the size row Changed.
					if(curve1CoefficientsSize != curve2CoefficientsSize) {
						diffType = DiffType.Changed;
						changed = true;
						LOGGER.warn("coefficients number mismatch for IR Curve: {}, {} <--> {}", 
								curve1Name, curve1CoefficientsSize, curve2CoefficientsSize);
					}
					
					// The coefficientsSize row goes to mItems; the individual coefficients go to
					// mCoefficients.
					curveDiff.mItems.add(new DiffItem("coefficientsSize", 
							String.valueOf(curve1CoefficientsSize), String.valueOf(curve2CoefficientsSize), diffType));
										
					// The CurveDiff is passed where compareCoefficients expects a
					// CoefficientsDiff, and the items land in its mCoefficients.
					DiffUtils.DiffType coefficientsDiff = compareCoefficients(curve1Coefficients, curve2Coefficients, model2Name, curveDiff); 
					if(coefficientsDiff != DiffType.Identical) {
						changed = true;
					}
					
				} else if((curve1Coefficients != null) && (curve2Coefficients == null)) {
					// One-sided coefficients add no size row. An empty array on one side and null
					// on the other leaves the curve unchanged.
					int curve1CoefficientsSize = curve1Coefficients.length;
					// Non-empty one-sided coefficients mark the curve Changed and are listed with
					// their values.
					if(curve1CoefficientsSize > 0) {
						changed = true;
						for (int i = 0; i < curve1CoefficientsSize; ++i) {
							curveDiff.mCoefficients.add(new DiffItem("coefficient" + i, 
									String.valueOf(curve1Coefficients[i]), "", DiffType.Deleted));
						}
					}
					
				} else if((curve2Coefficients != null) && (curve1Coefficients == null)) {
					int curve2CoefficientsSize = curve2Coefficients.length;
					if(curve2CoefficientsSize > 0) {
						changed = true;
						for (int i = 0; i < curve2CoefficientsSize; ++i) {
							curveDiff.mCoefficients.add(new DiffItem("coefficient" + i, 
									"", String.valueOf(curve2Coefficients[i]), DiffType.Added));
						}
					}
				} 
				
				
				// Reset before the atomicElement row.
				diffType = DiffType.Identical;
				
				// atomicElement
				int curve1AtomicElement = curve1.getAtomicElement();
				int curve2AtomicElement = curve2.getAtomicElement();
				// For pairs matched by atomic element this always compares equal; for name-matched
				// pairs it can differ.
				if (curve1AtomicElement != curve2AtomicElement) {
					diffType = DiffType.Changed;
					changed = true;
					LOGGER.warn("atomicElement mismatch for Curve: {}, {} <--> {}", 
							curve1Name, curve1AtomicElement, curve2AtomicElement);
				}
				// The atomicElement row is written whether or not the pair was name-matched.
				curveDiff.mItems.add(new DiffItem("atomicElement", String.valueOf(curve1AtomicElement), 
						String.valueOf(curve2AtomicElement), diffType));
				
				diffType = DiffType.Identical;
				
				// calRangeFactor
				double curve1CalRangeFactor = curve1.getCalRangeFactor();
				double curve2CalRangeFactor = curve2.getCalRangeFactor();
				// Exact double comparison of the calibration range factor.
				if (curve1CalRangeFactor != curve2CalRangeFactor) {
					diffType = DiffType.Changed;
					changed = true;					
					LOGGER.warn("calRangeFactor mismatch for IR Curve: {}, {} <--> {}", 
							curve1Name, curve1CalRangeFactor, curve2CalRangeFactor);
				}
				curveDiff.mItems.add(new DiffItem("calRangeFactor", String.valueOf(curve1CalRangeFactor), 
						String.valueOf(curve2CalRangeFactor), diffType));
				
				// compareRegions returns only whether the region counts agree. Region-level
				// changes are read back from mRegions just after.
				boolean sizesMatch = compareRegions(curve1, curve2, model2Name, curveDiff);
				if(!sizesMatch) {
					changed = true;
				}
				
				// Any Added, Deleted or Changed region marks the curve Changed.
				for (RegionDiff regionDiff : curveDiff.mRegions) {
					if (regionDiff.mType != DiffType.Identical) {
						changed = true;
						break;
					}
				}
				
				// Reset before the fitting row.
				diffType = DiffType.Identical;
				
				// fitting
				ModelFitting curve1Fitting = curve1.getFitting();
				// Fittings may be null on either side; when present, they are compared by their
				// mName text.
				ModelFitting curve2Fitting = curve2.getFitting();
				
				// Both present: equals is called on the first fitting's mName, so that name must
				// be non-null.
				if (curve1Fitting != null && curve2Fitting != null) {
					String curve1FittingName = curve1Fitting.mName;
					String curve2FittingName = curve2Fitting.mName;
					// For example, differently named fittings give a Changed fitting row.
					if (!curve1FittingName.equals(curve2FittingName)) {
						diffType = DiffType.Changed;
						changed = true;					
						LOGGER.warn("fitting mismatch for Curve: {}, {} <--> {}", 
								curve1Name, curve1FittingName, curve2FittingName);
					}
					
					curveDiff.mItems.add(new DiffItem("fitting", curve1FittingName, 
							curve2FittingName, diffType));
					
				} else if (curve1Fitting != null && curve2Fitting == null) {
					// A fitting only in the first curve is recorded as Deleted; its name goes in
					// the first column.
					changed = true;
					curveDiff.mItems.add(new DiffItem("fitting", curve1Fitting.mName, 
							"", DiffType.Deleted));
				} else if (curve1Fitting == null && curve2Fitting != null) {
					// A fitting only in the second curve is recorded as Added.
					changed = true;
					curveDiff.mItems.add(new DiffItem("fitting", "", 
							curve2Fitting.mName, DiffType.Added));
				}
				// Excluded standard names are compared as sets of strings; any difference marks
				// the curve Changed.
				diffType = compareExcludedStandards(curve1, curve2, model2Name, curveDiff);
				if (diffType != DiffType.Identical) {
					changed = true;
				}
				
				
				
				// Only Identical or Changed is returned.
				return changed? DiffType.Changed: DiffType.Identical;
			}
				
			// Compares coefficients by position and then lists leftover values not already seen,
			// like the double array comparison, writing "coefficientN" items to mCoefficients. The
			// diff's mName, which for a curve is the curve's display name, appears only in log
			// messages. Returns Changed when any coefficient item is not Identical.
			private DiffUtils.DiffType compareCoefficients(double[] coefficients1, double[] coefficients2, String model2Name, DiffUtils.CoefficientsDiff coefficientsDiff) {
				// Value sets of coefficients already paired, used for the leftover checks.
				Set<Double> comparedCoefficients1 = new HashSet<Double>();
				Set<Double> comparedCoefficients2 = new HashSet<Double>();
				
				int coefficients1Size = coefficients1.length;
				int coefficients2Size = coefficients2.length;
				// Shorter of the two coefficient counts.
				int minSize = coefficients1Size >= coefficients2Size ? coefficients2Size : coefficients1Size;
				
				// For example, [1.0, 2.0] vs [1.0, 2.5, 3.0] gives coefficient0 Identical,
				// coefficient1 Changed and then coefficient2 Added.
				for (int i = 0; i < minSize; ++i) {					
					DiffType coefficientDiffType = DiffType.Identical;
					// Exact double comparison.
					if (coefficients1[i] != coefficients2[i]) {
						coefficientDiffType = DiffType.Changed;						
					}		
					
					coefficientsDiff.mCoefficients.add(new DiffItem("coefficient" + i, 
							String.valueOf(coefficients1[i]), String.valueOf(coefficients2[i]), coefficientDiffType));
					
					// Boxed values are recorded so repeated values past the shorter length are not
					// reported again.
					comparedCoefficients1.add(coefficients1[i]);
					comparedCoefficients2.add(coefficients2[i]);
				}

				// Only first-array values not seen among the paired values are Deleted.
				for (int i = 0; i < coefficients1Size; ++i) {
					if (!comparedCoefficients1.contains(coefficients1[i])) {						
						coefficientsDiff.mCoefficients.add(new DiffItem("coefficient" + i, 
								String.valueOf(coefficients1[i]), "", DiffType.Deleted));						
						LOGGER.warn("coefficient {} deleted in {} curve for Model {}", coefficients1[i], 
								coefficientsDiff.mName, model2Name);
					}
				}

				// Only second-array values not seen among the paired values are Added.
				for (int i = 0; i < coefficients2Size; ++i) {
					if (!comparedCoefficients2.contains(coefficients2[i])) {
						coefficientsDiff.mCoefficients.add(new DiffItem("coefficient" + i, 
								"", String.valueOf(coefficients2[i]), DiffType.Added));
						LOGGER.warn("coefficient {} added in {} curve for Model {}", coefficients2[i], 
								coefficientsDiff.mName, model2Name);
					}
				}
				
				// Derived from the final item list rather than tracked in the loops.
				boolean changed = false;
				
				for (DiffItem diffItem : coefficientsDiff.mCoefficients) {
					if (diffItem.mDiffType != DiffType.Identical) {
						changed = true;
						break;
					}
				}
				
				// Only Identical or Changed is returned.
				return changed? DiffType.Changed: DiffType.Identical;
			}

			// Treats numerator and denominator regions of each curve as one list. Regions are
			// paired on equal name and equal numerator flag. Matched, deleted and added
			// RegionDiffs go to mRegions, and a regionsNumber row is added. The return value
			// reports only whether the total counts agree; the caller checks mRegions for the
			// rest.
			private boolean compareRegions(EmpiricalCurve curve1, EmpiricalCurve curve2, String model2Name, DiffUtils.CurveDiff curveDiff) {
				// False only when the combined region counts differ.
				boolean sizesMatch = true;
				String curve1Name = curve1.getName();
				String curve2Name = curve2.getName();
				// Either list may be null, and the branches below combine whatever exists.
				Collection<EmpiricalCurveRegion> curve1Numerator = curve1.getNumerator();
				Collection<EmpiricalCurveRegion> curve1Denominator = curve1.getDenominator();
				Collection<EmpiricalCurveRegion> curve2Numerator = curve2.getNumerator();
				Collection<EmpiricalCurveRegion> curve2Denominator = curve2.getDenominator();
				// Null means the curve has neither list.
				Collection<EmpiricalCurveRegion> regions1 = null;
				Collection<EmpiricalCurveRegion> regions2 = null;
				
				// When both lists exist, they are merged with numerator regions first and
				// denominator regions after.
				if (curve1Numerator != null && (curve1Denominator != null)) {
					// A new list is built, so appending the denominator does not alter the curve's
					// own numerator collection.
					regions1 = new ArrayList<EmpiricalCurveRegion>(curve1Numerator);
					regions1.addAll(curve1Denominator);
				} else if (curve1Numerator != null) {
					// With only one list present, it is used directly without copying.
					regions1 = curve1Numerator;
				} else if (curve1Denominator != null) {
					regions1 = curve1Denominator;
				}
				
				// Same merge for the second curve.
				if (curve2Numerator != null && (curve2Denominator != null)) {
					regions2 = new ArrayList<EmpiricalCurveRegion>(curve2Numerator);
					regions2.addAll(curve2Denominator);
				} else if (curve2Numerator != null) {
					regions2 = curve2Numerator;
				} else if (curve2Denominator != null) {
					regions2 = curve2Denominator;
				}				
				
				// A curve with neither list counts as 0 regions.
				int curve1RegionsSize = regions1 != null ? regions1.size() : 0;
				int curve2RegionsSize = regions2 != null ? regions2.size() : 0;
				
				DiffType sizesDiffType = DiffType.Identical;
				// For example, 2 numerator plus 1 denominator regions against 3 numerator regions
				// gives 3 vs 3, so the counts match even though the split differs.
				if (curve1RegionsSize != curve2RegionsSize) {
					sizesMatch = false;					
					sizesDiffType = DiffType.Changed;
					LOGGER.warn("regions number mismatch for Curve: {}, {} <--> {}", 
							curve1Name, curve1RegionsSize, curve2RegionsSize);
				}	
				
				// The regionsNumber row is always added.
				curveDiff.mItems.add(new DiffItem("regionsNumber", String.valueOf(curve1RegionsSize), 
						String.valueOf(curve2RegionsSize), sizesDiffType));				
								
				// Pairing needs regions on both sides; the later branches handle one side missing
				// or empty.
				if(regions1 != null && regions2 != null && !regions1.isEmpty() && !regions2.isEmpty()) {					
					// Holds second-curve region names already paired. Unlike the pairing test, it
					// does not record the numerator flag.
					Set<String> matchingRegionNames = new HashSet<String>();

					// compare regions, part one									
					for (EmpiricalCurveRegion region1Item : regions1) {
						
						// Must be non-null, since equals is called on it.
						String region1Name = region1Item.getName();						
						boolean regionFound  = false;
	
						for(EmpiricalCurveRegion region2Item : regions2) {
							String region2Name = region2Item.getName();
							
							// A numerator and a denominator region with the same name are
							// different regions here. The first candidate that matches both is
							// taken.
							if (region1Name.equals(region2Name) && (region1Item.isNumerator() == region2Item.isNumerator())) {
								LOGGER.info("Found matching Region {} for Curve: {}", region2Name, curve1Name);
										
								regionFound  = true;
								// Only the name is stored, so in part two any second-curve region
								// with that name is treated as paired, whatever its numerator
								// flag.
								matchingRegionNames.add(region2Name);
								
								RegionDiff matchingRegionDiff = new RegionDiff();
								matchingRegionDiff.mName = region1Name;
								// The name row is always Identical because the pair was matched on
								// it.
								matchingRegionDiff.mItems.add(new DiffItem("name", region1Name, region2Name, DiffType.Identical));
						
								// Returns Changed when any region field differs.
								DiffType regionDiffType = compareRegionDetails(region1Item, region2Item, model2Name, matchingRegionDiff);
									
								matchingRegionDiff.mType = regionDiffType;
								curveDiff.mRegions.add(matchingRegionDiff);									
									
								break;
							}
						}
				
						// A region with no partner of the same name and side is listed in full as
						// Deleted.
						if (!regionFound) {
							RegionDiff deletedRegionDiff = new RegionDiff();
							deletedRegionDiff.mName = region1Name;
							deletedRegionDiff.mType = DiffType.Deleted;
							fillAddedOrDeletedRegionDetails(region1Item, DiffType.Deleted, deletedRegionDiff);
							curveDiff.mRegions.add(deletedRegionDiff);
							LOGGER.warn("Region {} deleted in {} Curve for Model {}", region1Name, curve1Name, model2Name);
						}						
					}
					
					// compare regions, part two
					
					for (EmpiricalCurveRegion region2Item : regions2) {
						String region2Name = region2Item.getName();
						// Second-curve regions whose name was never paired are listed as Added.
						if (!matchingRegionNames.contains(region2Name)) {
							RegionDiff addedRegionDiff = new RegionDiff();
							addedRegionDiff.mName = region2Name;
							addedRegionDiff.mType = DiffType.Added;
							fillAddedOrDeletedRegionDetails(region2Item, DiffType.Added, addedRegionDiff);
							curveDiff.mRegions.add(addedRegionDiff);
							LOGGER.warn("Region {} added in {} Curve for Model {} ", region2Name, curve2Name, model2Name);
						} 
					}
				} else if(regions1 != null && !regions1.isEmpty() && (regions2 == null || regions2.isEmpty())) {
					// The second curve has no regions, or an empty list, so every first-curve
					// region is Deleted.
					for (EmpiricalCurveRegion region1Item : regions1) {
						RegionDiff deletedRegionDiff = new RegionDiff();
						deletedRegionDiff.mName = region1Item.getName();
						deletedRegionDiff.mType = DiffType.Deleted;
						fillAddedOrDeletedRegionDetails(region1Item, DiffType.Deleted, deletedRegionDiff);
						curveDiff.mRegions.add(deletedRegionDiff);
					}
				} else if (regions2 != null && !regions2.isEmpty() && (regions1 == null || regions1.isEmpty())) {
					// The first curve has no regions, so every second-curve region is Added.
					for (EmpiricalCurveRegion region2Item : regions2) {
						RegionDiff addedRegionDiff = new RegionDiff();
						addedRegionDiff.mName = region2Item.getName();
						addedRegionDiff.mType = DiffType.Added;
						fillAddedOrDeletedRegionDetails(region2Item, DiffType.Added, addedRegionDiff);
						curveDiff.mRegions.add(addedRegionDiff);
					}
				}
					
				// Callers must also inspect mRegions, since matching counts say nothing about the
				// region contents.
				return sizesMatch;
			}			

			// Row order: disabled; range minimum and maximum in mWaveLengthRange; regionClass,
			// numerator, sampleRate and factor; sgolayParamsSize with items in mSgolayParams;
			// baselineSubtraction. The model2Name argument is not used in this method. Returns
			// Changed when any row or sgolay item differs, except that an empty sgolay array on
			// one side against null leaves the region unchanged.
			private DiffUtils.DiffType compareRegionDetails(EmpiricalCurveRegion region1, EmpiricalCurveRegion region2, 
					String model2Name, DiffUtils.RegionDiff matchingRegionDiff) {
				String region1Name = region1.getName();
				DiffType diffType = DiffType.Identical;
				boolean changed = false;
				
				// disabled
				boolean region1Disabled = region1.isDisabled();
				boolean region2Disabled = region2.isDisabled();
				// Flag comparison for the disabled state.
				if(region1Disabled != region2Disabled) {
					diffType = DiffType.Changed;
					changed = true;					
					LOGGER.warn("disabled mismatch for Region: {}, {} <--> {}", 
							region1Name, region1Disabled, region2Disabled);
				}
				matchingRegionDiff.mItems.add(new DiffItem("disabled", String.valueOf(region1Disabled), 
						String.valueOf(region2Disabled), diffType));
				diffType = DiffType.Identical;
				
				// range				
				Range<Double> region1Range = region1.getRange();
				Range<Double> region2Range = region2.getRange();
				// Both ranges present gives minimum and maximum rows. With neither present, no
				// range rows are written at all.
				if (region1Range != null && region2Range != null) {
					double region1RangeMin = region1Range.getMinimum();
					double region2RangeMin = region2Range.getMinimum();
					// The Range bounds are unboxed to double and compared exactly.
					if (region1RangeMin != region2RangeMin) {
						diffType = DiffType.Changed;
						changed = true;					
						LOGGER.warn("rangeMin mismatch for Region: {}, {} <--> {}", 
								region1Name, region1RangeMin, region2RangeMin);
					}
					// Range rows go to mWaveLengthRange, separate from the scalar rows in mItems.
					matchingRegionDiff.mWaveLengthRange.add(new DiffItem("minimum", String.valueOf(region1RangeMin), 
							String.valueOf(region2RangeMin), diffType));
					diffType = DiffType.Identical;
					
					double region1RangeMax = region1Range.getMaximum();
					double region2RangeMax = region2Range.getMaximum();
					if (region1RangeMax != region2RangeMax) {
						diffType = DiffType.Changed;
						changed = true;					
						LOGGER.warn("rangeMax mismatch for Region: {}, {} <--> {}", 
								region1Name, region1RangeMax, region2RangeMax);
					}
					matchingRegionDiff.mWaveLengthRange.add(new DiffItem("maximum", String.valueOf(region1RangeMax), 
							String.valueOf(region2RangeMax), diffType));					
								
				} else if(region1Range != null && region2Range == null) {	
					// A range only in the first region is listed as Deleted minimum and maximum
					// rows.
					changed = true;
					fillAddedOrDeletedRange(region1Range, DiffType.Deleted, matchingRegionDiff.mWaveLengthRange);
				} else if(region2Range != null && region1Range == null) {						
					changed = true;
					fillAddedOrDeletedRange(region2Range, DiffType.Added, matchingRegionDiff.mWaveLengthRange);					
				} 
				
				
				diffType = DiffType.Identical;
				
				// regionClass
				String region1Class = region1.getRegionClass().toString();
				// For example, two regions whose classes print differently give a Changed
				// regionClass row.
				String region2Class = region2.getRegionClass().toString();
				if (!region1Class.equals(region2Class)) {
					diffType = DiffType.Changed;
					changed = true;
					LOGGER.warn("regionClass mismatch for Region: {}, {} <--> {}", 
							region1Name, region1Class, region2Class);
				}
				matchingRegionDiff.mItems.add(new DiffItem("regionClass", region1Class, 
						region2Class, diffType));
				diffType = DiffType.Identical;
				
				// numerator
				boolean region1Numerator = region1.isNumerator();
				boolean region2Numerator = region2.isNumerator();
				// For matched regions this always compares equal, because pairing required the
				// same numerator flag.
				if (region1Numerator != region2Numerator) {
					diffType = DiffType.Changed;
					changed = true;					
					LOGGER.warn("numerator mismatch for Region: {}, {} <--> {}", 
							region1Name, region1Numerator, region2Numerator);
				}
				matchingRegionDiff.mItems.add(new DiffItem("numerator", String.valueOf(region1Numerator), 
						String.valueOf(region2Numerator), diffType));
				diffType = DiffType.Identical;
				
				// sampleRate
				double region1SampleRate = region1.getSampleRate();
				double region2SampleRate = region2.getSampleRate();
				// Exact double comparison of the sample rate.
				if (region1SampleRate != region2SampleRate) {
					diffType = DiffType.Changed;
					changed = true;					
					LOGGER.warn("sampleRate mismatch for Region: {}, {} <--> {}", 
							region1Name, region1SampleRate, region2SampleRate);
				}
				matchingRegionDiff.mItems.add(new DiffItem("sampleRate", String.valueOf(region1SampleRate), 
						String.valueOf(region2SampleRate), diffType));
				diffType = DiffType.Identical;
				
				// factor
				double region1Factor = region1.getFactor();
				double region2Factor = region2.getFactor();
				// Exact double comparison of the factor.
				if (region1Factor != region2Factor) {
					diffType = DiffType.Changed;
					changed = true;					
					LOGGER.warn("factor mismatch for Region: {}, {} <--> {}", 
							region1Name, region1Factor, region2Factor);
				}
				matchingRegionDiff.mItems.add(new DiffItem("factor", String.valueOf(region1Factor), 
						String.valueOf(region2Factor), diffType));								
				diffType = DiffType.Identical;
				
				// sgolayParams
				int[] region1SgolayParams = region1.getSgolayParams();
				int[] region2SgolayParams = region2.getSgolayParams(); 			
				// The labelled block only groups the sgolayParams cases; the four branches inside
				// follow the same pattern as the model arrays.
				sgolayCheck: {
					// Both present gives a size row plus positional items named "sgolayParam0",
					// "sgolayParam1" and so on.
					if((region1SgolayParams != null) && (region2SgolayParams != null)) {
						int region1SgolayParamsSize = region1SgolayParams.length;
						int region2SgolayParamsSize = region2SgolayParams.length;
						
						// A length difference marks both the size row and the region Changed.
						if(region1SgolayParamsSize != region2SgolayParamsSize) {
							diffType = DiffType.Changed;
							changed = true;
							LOGGER.warn("sgolayParams number mismatch for Region: {}, {} <--> {}", region1Name, region1SgolayParamsSize, region2SgolayParamsSize);
						}
						
						// The size row is added before the items are compared.
						matchingRegionDiff.mItems.add(new DiffItem("sgolayParamsSize", 
								String.valueOf(region1SgolayParamsSize), String.valueOf(region2SgolayParamsSize), diffType));
											
						// The int compareArrays is reused here with the region name as the label
						// in log messages.
						compareArrays(region1SgolayParams, region2SgolayParams, region1Name, 
								matchingRegionDiff.mSgolayParams, "sgolayParam");
								
						// Value differences at equal length are found by scanning the items.
						for(DiffUtils.DiffItem diffItem: matchingRegionDiff.mSgolayParams) {
							if (diffItem.mDiffType != DiffType.Identical) {
								changed = true;
								break;								
							}
						}					
					} else if((region1SgolayParams != null) && (region2SgolayParams == null)) {
						// First-only parameters are listed as Deleted items.
						int region1SgolayParamsSize = region1SgolayParams.length;
						// Only a non-empty one-sided array marks the region Changed; the size row
						// below is written either way.
						if (region1SgolayParamsSize > 0) {
							changed = true;
							for (int i = 0; i < region1SgolayParamsSize; ++i) { 										
								matchingRegionDiff.mSgolayParams.add(new DiffItem("sgolayParam" + i, 
										String.valueOf(region1SgolayParams[i]), "", DiffType.Deleted));
							}
						}  
						
						// The size row shows "null" on the missing side, and is marked Deleted
						// even when the array is empty.
						matchingRegionDiff.mItems.add(new DiffItem("sgolayParamsSize", 
								String.valueOf(region1SgolayParamsSize), "null", DiffType.Deleted));
					} else if((region2SgolayParams != null) && (region1SgolayParams == null)) {
						// Second-only parameters are listed as Added items.
						int region2SgolayParamsSize = region2SgolayParams.length;
						if (region2SgolayParamsSize > 0) {
							changed = true;
							for (int i = 0; i < region2SgolayParamsSize; ++i) {									
								matchingRegionDiff.mSgolayParams.add(new DiffItem("sgolayParam" + i, 
										"", String.valueOf(region2SgolayParams[i]), DiffType.Added));							
							}
						}						
						
						matchingRegionDiff.mItems.add(new DiffItem("sgolayParamsSize", 
								"null", String.valueOf(region2SgolayParamsSize), DiffType.Added));
					} else {
						// Missing on both sides gives an Identical row with "null" twice.
						matchingRegionDiff.mItems.add(new DiffItem("sgolayParamsSize", "null", "null", DiffType.Identical));
					}
				}
				
				// Reset before the baselineSubtraction row.
				diffType = DiffType.Identical;
							
				// baselineSubtraction
				boolean region1BaselineSubtraction = region1.isBaselineSubtraction();
				boolean region2BaselineSubtraction = region2.isBaselineSubtraction();
				// Flag comparison for baseline subtraction.
				if(region1BaselineSubtraction != region2BaselineSubtraction) {
					diffType = DiffType.Changed;
					changed = true;					
					LOGGER.warn("baselineSubtraction mismatch for Region: {}, {} <--> {}", 
							region1Name, region1BaselineSubtraction, region2BaselineSubtraction);
				}
				matchingRegionDiff.mItems.add(new DiffItem("baselineSubtraction", String.valueOf(region1BaselineSubtraction), 
						String.valueOf(region2BaselineSubtraction), diffType));

				// Only Identical or Changed is returned.
				return changed? DiffType.Changed: DiffType.Identical;
			}
			
			// Compares the two curves' excluded standard names as string lists. When both are
			// non-empty, it adds a size row plus one mExcludedStandards item per name: Identical,
			// Deleted or Added, keyed by the name itself. When only one side has names, the fill
			// helper lists them. When both are empty, nothing is added and the result is
			// Identical.
			private DiffUtils.DiffType compareExcludedStandards(EmpiricalCurve curve1, EmpiricalCurve curve2,
						String model2Name, DiffUtils.CurveDiff curveDiff) {
				String curve1Name = curve1.getName();
				String curve2Name = curve2.getName();
				DiffType diffType = DiffType.Identical;
				boolean changed = false;
				
				// Both collections must be non-null, since isEmpty is called on them.
				Collection<String> curve1ExcludedStandards = curve1.getExcludedStandardNames();
				Collection<String> curve2ExcludedStandards = curve2.getExcludedStandardNames();
				
				// The size row and per-name items exist only in this branch.
				if((!curve1ExcludedStandards.isEmpty()) && (!curve2ExcludedStandards.isEmpty())) {
					int curve1ExcludedStandardsSize = curve1ExcludedStandards.size();
					int curve2ExcludedStandardsSize = curve2ExcludedStandards.size();
					
					if(curve1ExcludedStandardsSize != curve2ExcludedStandardsSize) {
						diffType = DiffType.Changed;
						changed = true;
						LOGGER.warn("excludedStandards number mismatch for Curve: {}, {} <--> {}", 
								curve1Name, curve1ExcludedStandardsSize, curve2ExcludedStandardsSize);
					}					
					
					// For example, 2 names vs 3 names marks the size row Changed.
					curveDiff.mItems.add(new DiffItem("excludedStandardsSize", String.valueOf(curve1ExcludedStandardsSize), 
							String.valueOf(curve2ExcludedStandardsSize), diffType));								
									
					// Records second-curve names already paired, so leftover names can be listed
					// as Added.
					Set<String> matchingExcludedStandardNames = new HashSet<String>();
					
					// Each first-curve name looks for an equal name in the second curve.
					for (String excludedStandard1: curve1ExcludedStandards) {
						boolean standardFound = false;
						for (String excludedStandard2: curve2ExcludedStandards) {
							// Exact, case-sensitive comparison of standard names.
							if (excludedStandard1.equals(excludedStandard2)) {
								LOGGER.info("Found matching excluded standard {} for Curve: {}", excludedStandard2, curve1Name);
								standardFound = true;
								matchingExcludedStandardNames.add(excludedStandard2);
								// Matched names produce an Identical item whose key and both
								// values are the name.
								curveDiff.mExcludedStandards.add(new DiffItem(excludedStandard1, excludedStandard1, excludedStandard2, DiffType.Identical));
								break;
							}			
						}
						// A name with no equal in the second curve is Deleted; this item uses
						// null, not an empty string, on the missing side.
						if (!standardFound) {
							// The second value is null, which differs from the empty string the
							// fill helpers use for the missing side.
							curveDiff.mExcludedStandards.add(new DiffItem(excludedStandard1, excludedStandard1, null, DiffType.Deleted));
							changed = true;
							LOGGER.warn("Excluded Standard {} deleted in {} Curve for Model {}", excludedStandard1, curve1Name, model2Name);
						}
					}
					
					// Second-curve names never matched are Added, with null on the first side.
					for (String excludedStandard2: curve2ExcludedStandards) {
						if (!matchingExcludedStandardNames.contains(excludedStandard2)) {
							curveDiff.mExcludedStandards.add(new DiffItem(excludedStandard2, null, excludedStandard2, DiffType.Added));
							changed  = true;
							LOGGER.warn("Excluded Standard {} added in {} Curve for Model {} ", excludedStandard2, curve2Name, model2Name);
						} 
					}
					
				} else if((!curve1ExcludedStandards.isEmpty()) && curve2ExcludedStandards.isEmpty()) {
					// All names exist only in the first curve, so they are listed as Deleted
					// through the static helper.
					changed = true;
					fillAddedOrDeletedExcludedStandards(curve1, DiffType.Deleted, curveDiff);
				} else if ((!curve2ExcludedStandards.isEmpty()) && curve1ExcludedStandards.isEmpty()) {
					// All names exist only in the second curve, so they are listed as Added.
					changed = true;
					fillAddedOrDeletedExcludedStandards(curve2, DiffType.Added, curveDiff);
				}
				
				// Only Identical or Changed is returned.
				return changed? DiffType.Changed: DiffType.Identical;
			}

			// For each template separately, collects the distinct units and dimensions of its
			// models and warns when there is more than one. A null unit or dimension counts as one
			// distinct value. Nothing is written to the diff.
			private void checkUnitsAndDimensions(String template1Name, String template2Name,
					List<NGXModel> models1, List<NGXModel> models2) {
				// Sets hold the distinct values, so three models with "ppm", "ppm" and "%" give
				// two units and a warning.
				Set<String> template1Units = new HashSet<String>();
				Set<String> template1Dimensions = new HashSet<String>();
				Set<String> template2Units = new HashSet<String>();
				Set<String> template2Dimensions = new HashSet<String>();
				
				// The template name may be null, in which case the log shows null.
				LOGGER.info("Check consistency of Units and Dimensions across all models in template: {}", template1Name);
				
				// Every model of the first template contributes its unit and dimension.
				for (NGXModel model1: models1) {
					template1Units.add(model1.getUnit());
					template1Dimensions.add(model1.getDimension());
				}

				// More than one distinct unit means the models of this template disagree.
				if (template1Units.size() > 1) {
					LOGGER.warn("Inconsistent units found for models in template {}:  {}", template1Name, Arrays.toString(template1Units.toArray()));
				} 
				
				if (template1Dimensions.size() > 1) {
					LOGGER.warn("Inconsistent dimensions found for models in template {}:  {}", template1Name, Arrays.toString(template1Dimensions.toArray()));
				} 
				
				// The same check is repeated for the second template, independently of the first.
				LOGGER.info("Check consistency of Units and Dimensions across all models in template: {}", template2Name);
				for (NGXModel model2: models2) {
					template2Units.add(model2.getUnit());
					template2Dimensions.add(model2.getDimension());
				}
				
				if (template2Units.size() > 1) {
					LOGGER.warn("Inconsistent units found for models in template {}:  {}", template2Name, Arrays.toString(template2Units.toArray()));
				} 
				
				if (template2Dimensions.size() > 1) {
					LOGGER.warn("Inconsistent dimensions found for models in template {}:  {}", template2Name, Arrays.toString(template2Dimensions.toArray()));
				} 
			}		
		});			
	}

	/**
	 * Loads one template and publishes it as a TemplateDiff where every row, model and beam
	 * setting is Identical. Each value sits in the first column with the second left empty, so the
	 * same report view can display a single template. Unlike the comparison, it shows no
	 * completion dialog.
	 */
	public static void doLoadTemplate(final File file) {
		// The overlay task shows its own loading text, and onBackground does all the work.
		BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane) {

			@Override
			public void onBefore() {
				// The base onBefore runs before the label text is replaced.
				super.onBefore();
				mLoadingPane.mLabel.setText("Loading template ...");
			}

			@Override
			public void onBackground() {
				// The try-with-resources closes the file even when parsing fails; any exception
				// here is reported as malformed JSON.
				try (FileReader reader = new FileReader(file)) {
					// Configured the same way as in the comparison, so both paths deserialize
					// templates identically.
					Gson gson = new GsonBuilder()
							.registerTypeAdapter(Comparator.class, new RangeInstanceCreator())
							.setPrettyPrinting()
							.create();
//					Parsing first setup of models and beams
					ModeConfiguration[] array = gson.fromJson(reader, ModeConfiguration[].class);
					// Only the first mode configuration is shown. An empty array throws and is
					// reported by the outer catch.
					ModeConfiguration templateCfg = array[0];
					// The inner try separates failures while building the diff from failures while
					// reading the file.
					try {
						// Identical is passed to every static fill helper. They treat it like
						// Deleted, which is what puts the values in the first column.
						final DiffUtils.DiffType diffType = DiffUtils.DiffType.Identical;
						final DiffUtils.TemplateDiff templateDiff = new DiffUtils.TemplateDiff();
						final String name = templateCfg.getName();
						// The name row has the template name on the first side and an empty string
						// on the second.
						templateDiff.mItems.add(new DiffUtils.DiffItem("name", name, "", diffType)); // Name of template
						templateDiff.mType = diffType;
						templateDiff.mName = name;
						final ApplicationType type = templateCfg.getType();
						// type.name() is called directly, so a template without a type throws, and
						// the inner catch reports it.
						templateDiff.mItems.add(new DiffUtils.DiffItem("type", type.name(), "", diffType)); // Type of application
						// The version is read by a second pass over the same file and may be null.
						final String version = parseVersion(file);
						templateDiff.mItems.add(new DiffUtils.DiffItem("version", version, "", diffType)); // Version of template

						final List<NGXModel> models = templateCfg.getModels();
						final int modelsSize = models.size();
						templateDiff.mItems.add(new DiffUtils.DiffItem("modelsNumber", String.valueOf(modelsSize), "", diffType)); // Number of models
						// Each model is listed in full through the static model helper, which
						// recurses into all its parts.
						for(NGXModel model : models) {
							final String modelName = model.getName();
							final DiffUtils.ModelDiff modelDiff = new DiffUtils.ModelDiff();
							modelDiff.mName = modelName;
							modelDiff.mType = diffType;

							// Every nested entry of the model takes the Identical type passed
							// here.
							fillAddedOrDeletedModelDetails(model, diffType, modelDiff);

							templateDiff.mModels.add(modelDiff);
						}
						// Beam settings are listed after the models, matching the order of the
						// comparison report.
						final List<BeamSettings> beamSettings = templateCfg.getBeamSettings();
						final int beamSettingsSize = beamSettings.size();
						templateDiff.mItems.add(new DiffUtils.DiffItem("beamSettingsNumber", String.valueOf(beamSettingsSize), "", diffType)); // Number of beam settings
						for(BeamSettings beamSetting : beamSettings) {
							final String beamSettingName = beamSetting.getName();
							final DiffUtils.BeamSettingsDiff beamSettingsDiff = new DiffUtils.BeamSettingsDiff();
							beamSettingsDiff.mName = beamSettingName;
							beamSettingsDiff.mType = diffType;

							// This call reaches the static helper, which treats Identical like
							// Deleted. The comparison task's own method of the same name would
							// place Identical values in the second column.
							fillAddedOrDeletedBeamSettingsDetails(beamSetting, diffType, beamSettingsDiff);

							templateDiff.mBeamSettings.add(beamSettingsDiff);
						}
						// Only the event is sent; no dialog confirms success.
						MainFrame.sendGlobalEvent(new CalibrationDiffEvent(templateDiff));
					} catch (Exception e) {
						// Failures while building the tree, such as a null type, are reported
						// here; no event is sent.
						String msg = "Error loading template: " + e.getMessage();
						LOGGER.error(msg, e);
						MainFrame.showMessageDialog(msg, JOptionPane.ERROR_MESSAGE);
					}
				} catch (Exception ex) {
					// Any failure to open or parse the file ends up here, including a missing
					// file.
					String msg = "Can not open template file! Malformed JSON: " + ex.getMessage();
					LOGGER.error(msg, ex);
					MainFrame.showMessageDialog(msg, JOptionPane.ERROR_MESSAGE);
				}
			}

		});
	}

	/**
	 * Reads the file again as raw JSON and returns the "version" field of the first array element
	 * as text. Returns null when the field is absent or when an IOException occurs.
	 */
	private static String parseVersion(File file) {
		// A fresh reader is needed because the template readers were already consumed and closed.
		try (FileReader reader = new FileReader(file)) {
			// Expects a top-level JSON array whose first element is an object. Other shapes throw
			// unchecked exceptions, which are not caught here and propagate to the caller's catch.
			JsonObject object = JsonParser.parseReader(reader).getAsJsonArray().get(0).getAsJsonObject();
			// getAsString also accepts a numeric version, returning its text; for example, a
			// version of 3 is returned as "3".
			return object.has("version") ? object.get("version").getAsString() : null;
		} catch (IOException e) {
			// do nothing
		}
		// Reached only after an IOException; the error is swallowed and reported as a missing
		// version.
		return null;
	}

	/**
	 * Lists every part of one model under a single DiffType, recursing into the standard, element
	 * beam priority, curve and inverse matrix setup helpers. Identical is treated like Deleted, so
	 * values go in the first column. Absent arrays show "null" in their size rows and add no
	 * element rows. Rows are added in the order name, unit, dimension, standardsNumber, then the
	 * array sizes and the child counts. That differs from a matched-model comparison, where
	 * standardsNumber comes right after name.
	 */
	private static void fillAddedOrDeletedModelDetails(NGXModel model, DiffUtils.DiffType diffType, DiffUtils.ModelDiff modelDiff) {
		// Deleted and Identical both put values in the first column; only Added puts them in the
		// second.
		final boolean deleted = diffType == DiffUtils.DiffType.Deleted || diffType == DiffUtils.DiffType.Identical;
		final String modelName = model.getName();
		// Each row holds the value on one side and an empty string on the other.
		modelDiff.mItems.add(new DiffUtils.DiffItem("name", deleted ? modelName : "", deleted ? "" : modelName, diffType)); // Name of model
		final String modelUnit = model.getUnit();
		modelDiff.mItems.add(new DiffUtils.DiffItem("unit", deleted ? modelUnit : "", deleted ? "" : modelUnit, diffType)); // Unit of model
		final String modelDimension = model.getDimension();
		modelDiff.mItems.add(new DiffUtils.DiffItem("dimension", deleted ? modelDimension : "", deleted ? "" : modelDimension, diffType)); // Dimension of model
		// The standards collection is cast so each standard can be expanded with its assays.
		final Collection<NGXStandard> standards = (Collection<NGXStandard>) model.getStandards();
		modelDiff.mItems.add(new DiffUtils.DiffItem("standardsNumber", deleted ? String.valueOf(standards.size()) : "", deleted ? "" : String.valueOf(standards.size()), diffType)); // Number of standards
		// Each standard becomes a StandardDiff of the same type, listing its assays and beam
		// times.
		if(!standards.isEmpty()) {
			for(NGXStandard standard : standards) {
				final DiffUtils.StandardDiff standardDiff = new DiffUtils.StandardDiff();
				standardDiff.mName = standard.getName();
				standardDiff.mType = diffType;
				fillAddedOrDeletedStandardDetails(standard, diffType, standardDiff);
				modelDiff.mStandards.add(standardDiff);
			}
		}
		// The result id array may be null; it then contributes only a size row with "null".
		final int[] resultIds = model.getResultIds();
		// Element rows are written only for a non-empty array.
		if(resultIds != null && resultIds.length > 0) {
			for (int i = 0, resultIdsSize = resultIds.length; i < resultIdsSize; i++) {
				modelDiff.mResultIds.add(new DiffUtils.DiffItem("resultId" + i, deleted ? String.valueOf(resultIds[i]) : "", deleted ? "" : String.valueOf(resultIds[i]), diffType)); // Result ids
			}
		}
		// Nested ternaries put the length, or "null" for a missing array, on the value side, and
		// an empty string on the other side. For example, Deleted with resultIds [5, 9] gives "2"
		// and ""; Added with no array gives "" and "null".
		modelDiff.mItems.add(new DiffUtils.DiffItem("resultIdsSize", deleted ? (resultIds != null ? String.valueOf(resultIds.length) : "null") : "", deleted ? "" : (resultIds != null ? String.valueOf(resultIds.length) : "null"), diffType)); // Result ids size
		final int[] fpElements = model.getFpElements();
		if(fpElements != null && fpElements.length > 0) {
			for (int i = 0, fpElementsSize = fpElements.length; i < fpElementsSize; i++) {
				modelDiff.mFpElements.add(new DiffUtils.DiffItem("fpElement" + i, deleted ? String.valueOf(fpElements[i]) : "", deleted ? "" : String.valueOf(fpElements[i]), diffType)); // Fp elements
			}
		}
		// Same size-row form for the fp elements.
		modelDiff.mItems.add(new DiffUtils.DiffItem("fpElementsSize", deleted ? (fpElements != null ? String.valueOf(fpElements.length) : "null") : "", deleted ? "" : (fpElements != null ? String.valueOf(fpElements.length) : "null"), diffType)); // Fp elements size
		// Each xcal row becomes its own XCalOffsetElementsDiff, matching the shape used by the
		// comparison.
		final int[][] xcalOffsetElements = model.getXcalOffsetElements();
		if(xcalOffsetElements != null && xcalOffsetElements.length > 0) {
			for (int i = 0, xcalOffsetElementsSize = xcalOffsetElements.length; i < xcalOffsetElementsSize; i++) {
				final DiffUtils.XCalOffsetElementsDiff xCalDiffItem = new DiffUtils.XCalOffsetElementsDiff();
				// Column items take the name "xcalOffsetElement" followed by the row and column
				// digits, for example "xcalOffsetElement10" for row 1, column 0.
				for (int j = 0, secondArraySize = xcalOffsetElements[i].length; j < secondArraySize; j++) {
					// Each column value is placed by the same first-or-second-column rule as the
					// other rows.
					xCalDiffItem.mItems.add(new DiffUtils.DiffItem("xcalOffsetElement" + i + j, deleted ? String.valueOf(xcalOffsetElements[i][j]) : "", deleted ? "" : String.valueOf(xcalOffsetElements[i][j]), diffType)); // Xcal offset elements
				}
				xCalDiffItem.mName = "xcalOffsetElement" + i;
				xCalDiffItem.mType = diffType;
				modelDiff.mXcalOffsetElements.add(xCalDiffItem);
			}
		}
		// The xcal size row counts outer rows, not individual values.
		modelDiff.mItems.add(new DiffUtils.DiffItem("xCalOffsetElementsSize", deleted ? (xcalOffsetElements != null ? String.valueOf(xcalOffsetElements.length) : "null") : "", deleted ? "" : (xcalOffsetElements != null ? String.valueOf(xcalOffsetElements.length) : "null"), diffType)); // Xcal offset elements size
		final Collection<ElementBeamPriority> elementBeamPriorities = model.getElementBeamPriorities();
		// Each element beam priority is listed with its element, beam index and priority.
		if(!elementBeamPriorities.isEmpty()) {
			for(ElementBeamPriority elementBeamPriority : elementBeamPriorities) {
				final DiffUtils.ElementBeamPrioritiesDiff elementBeamPrioritiesDiff = new DiffUtils.ElementBeamPrioritiesDiff();
				elementBeamPrioritiesDiff.mName = String.valueOf(elementBeamPriority.getAtomicElement());
				elementBeamPrioritiesDiff.mType = diffType;
				fillAddedOrDeletedElementBeamPriorityDetails(elementBeamPriority, diffType, elementBeamPrioritiesDiff);
				modelDiff.mElementBeamPriorities.add(elementBeamPrioritiesDiff);
			}
		}
		// Count rows are added after the child entries they summarize.
		modelDiff.mItems.add(new DiffUtils.DiffItem("elementBeamPrioritiesNumber", deleted ? String.valueOf(elementBeamPriorities.size()) : "", deleted ? "" : String.valueOf(elementBeamPriorities.size()), diffType)); // Number of elementBeamPriorities
		final Collection<EmpiricalCurve> empiricalCurves = model.getEmpiricalCurves();
		if(!empiricalCurves.isEmpty()) {
			for(EmpiricalCurve curve : empiricalCurves) {
				final DiffUtils.CurveDiff curveDiff = new DiffUtils.CurveDiff();
				// A curve without a name is labelled by its atomic element, as in the comparison.
				curveDiff.mName = curve.getName() != null ? curve.getName() : String.valueOf(curve.getAtomicElement());
				curveDiff.mType = diffType;
				fillAddedOrDeletedCurveDetails(curve, diffType, curveDiff);
				modelDiff.mCurves.add(curveDiff);
			}
		}
		// The curve count row follows the curve entries.
		modelDiff.mItems.add(new DiffUtils.DiffItem("empiricalCurvesNumber", deleted ? String.valueOf(empiricalCurves.size()) : "", deleted ? "" : String.valueOf(empiricalCurves.size()),diffType)); // Number of empiricalCurves
		final Collection<InverseMatrixSetup> inverseMatrixSetups = model.getInverseMatrixSetups();
		if(!inverseMatrixSetups.isEmpty()) {
			for(InverseMatrixSetup inverseMatrixSetup : inverseMatrixSetups) {
				final DiffUtils.InverseMatrixSetupsDiff inverseMatrixSetupsDiff = new DiffUtils.InverseMatrixSetupsDiff();
				inverseMatrixSetupsDiff.mName = String.valueOf(inverseMatrixSetup.getBeamIndex());
				inverseMatrixSetupsDiff.mType = diffType;
				fillAddedOrDeletedInverseMatrixSetupDetails(inverseMatrixSetup, diffType, inverseMatrixSetupsDiff);
				modelDiff.mInverseMatrixSetups.add(inverseMatrixSetupsDiff);
			}
		}
		// The inverse matrix setup count row is the last row added for the model.
		modelDiff.mItems.add(new DiffUtils.DiffItem("inverseMatrixSetupsNumber", deleted ? String.valueOf(inverseMatrixSetups.size()) : "", deleted ? "" : String.valueOf(inverseMatrixSetups.size()), diffType)); // Number of inverseMatrixSetups
	}

	/**
	 * Lists one standard under the given type: a name row, an assaySize row and one AssayDiff per
	 * assay when it has assays, then a beamTimes row. A null beamTimes is stored as null on the
	 * value side.
	 */
	private static void fillAddedOrDeletedStandardDetails(NGXStandard standard, DiffUtils.DiffType diffType, DiffUtils.StandardDiff standardDiff) {
		// Identical is treated like Deleted, as in the other static helpers.
		final boolean deleted = diffType == DiffUtils.DiffType.Deleted || diffType == DiffUtils.DiffType.Identical;
		final String standardName = standard.getName();
		standardDiff.mItems.add(new DiffUtils.DiffItem("name", deleted ? standardName : "", deleted ? "" : standardName, diffType)); // Name of standard
		final Collection<? extends IAssay> assays = standard.getAssays();
		// A standard without assays gets no assaySize row at all, unlike the comparison, which
		// always writes one.
		if(!assays.isEmpty())
		{
			final int standardAssaySize = assays.size();
			// The assay count is written only on the value side.
			standardDiff.mItems.add(new DiffUtils.DiffItem("assaySize", deleted ? String.valueOf(standardAssaySize) : "", deleted ? "" : String.valueOf(standardAssaySize), diffType));
			for(IAssay assay : assays) {
				final DiffUtils.AssayDiff assayDiff = new DiffUtils.AssayDiff();
				assayDiff.mName = String.valueOf(assay.getAtomicNumber());
				assayDiff.mType = diffType;
				fillAddedOrDeletedAssay(assay, diffType, assayDiff);
				standardDiff.mAssays.add(assayDiff);
			}
		}
		// Beam times are copied as they are, including null.
		final String beamTimes = standard.getBeamTimes();
		// The beamTimes row is written whether or not the value is null.
		standardDiff.mItems.add(new DiffUtils.DiffItem("beamTimes", deleted ? beamTimes : "", deleted ? "" : beamTimes, diffType)); // Beam times of standard
	}

	/**
	 * Lists one assay as three rows, atomicNumber, percent and uncertainty, under the given type,
	 * with values on the Deleted/Identical side or the Added side.
	 */
	private static void fillAddedOrDeletedAssay(IAssay assay, DiffUtils.DiffType diffType, DiffUtils.AssayDiff assayDiff) {
		// Deleted and Identical use the first column; Added uses the second.
		final boolean deleted = diffType == DiffUtils.DiffType.Deleted || diffType == DiffUtils.DiffType.Identical;
		final String assayName = String.valueOf(assay.getAtomicNumber());
		final String percent = String.valueOf(assay.getPercent());
		final String uncertainty = String.valueOf(assay.getUncertainty());
		// Numbers are written as text. For example, a percent of 12.5 appears as "12.5".
		assayDiff.mItems.add(new DiffUtils.DiffItem("atomicNumber", deleted ? assayName : "", deleted ? "" : assayName, diffType));
		assayDiff.mItems.add(new DiffUtils.DiffItem("percent", deleted ? percent : "", deleted ? "" : percent, diffType));
		assayDiff.mItems.add(new DiffUtils.DiffItem("uncertainty", deleted ? uncertainty : "", deleted ? "" : uncertainty, diffType));
	}

	/**
	 * Lists one element beam priority as three rows: atomicElement, beamIndex and priority.
	 */
	private static void fillAddedOrDeletedElementBeamPriorityDetails(ElementBeamPriority elementBeamPriority, DiffUtils.DiffType diffType, DiffUtils.ElementBeamPrioritiesDiff elementBeamPrioritiesDiff) {
		final boolean deleted = diffType == DiffUtils.DiffType.Deleted || diffType == DiffUtils.DiffType.Identical;
		final int atomicElement = elementBeamPriority.getAtomicElement();
		// The element number is written as text.
		elementBeamPrioritiesDiff.mItems.add(new DiffUtils.DiffItem("atomicElement", deleted ? String.valueOf(atomicElement) : "", deleted ? "" : String.valueOf(atomicElement), diffType)); // Element of element Beam priority
		final int beamIndex = elementBeamPriority.getBeamIndex();
		elementBeamPrioritiesDiff.mItems.add(new DiffUtils.DiffItem("beamIndex", deleted ? String.valueOf(beamIndex) : "", deleted ? "" : String.valueOf(beamIndex), diffType)); // Beam index of element Beam priority
		final int priority = elementBeamPriority.getPriority();
		elementBeamPrioritiesDiff.mItems.add(new DiffUtils.DiffItem("priority", deleted ? String.valueOf(priority) : "", deleted ? "" : String.valueOf(priority), diffType)); // Priority of element Beam priority
	}


	/*
	 * The helpers below build diff items for added or deleted curves, ranges, regions,
	 * inverse matrix setups, and beam settings.
	 */

	private static void fillAddedOrDeletedCurveDetails(
			EmpiricalCurve curve, DiffType diffType, CurveDiff curveDiff) {
		
		// Lists one curve under the given type, in this row order: beamIndex, name, atomicElement,
		// degree, forceZero, autoIRRange, calRangeFactor, then the IR range, coefficientsSize with
		// coefficient items, fitting, regionsNumber, the regions and the excluded standards.
		// Optional parts are written only when present. Identical is treated like Deleted, so
		// values go in the first column.
		boolean addedOrDeletedInFirst = diffType == DiffType.Deleted || diffType == DiffType.Identical;
		String value;
		
		// Each scalar row reuses the one value variable and the same column rule.
		value = String.valueOf(curve.getBeamIndex());
		curveDiff.mItems.add(new DiffItem("beamIndex",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		// The name row uses null rather than an empty string for the empty side, and the name
		// itself may also be null.
		value = curve.getName();
		curveDiff.mItems.add(new DiffItem("name",
				addedOrDeletedInFirst ? value : null,
				addedOrDeletedInFirst ? null : value,
				diffType));
		
		value = String.valueOf(curve.getAtomicElement());
		curveDiff.mItems.add(new DiffItem("atomicElement",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		value = String.valueOf(curve.getDegree());
		curveDiff.mItems.add(new DiffItem("degree",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		value = String.valueOf(curve.isForceZero());
		curveDiff.mItems.add(new DiffItem("forceZero",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		value = String.valueOf(curve.isAutoIrRange());
		curveDiff.mItems.add(new DiffItem("autoIRRange",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		value = String.valueOf(curve.getCalRangeFactor());
		curveDiff.mItems.add(new DiffItem("calRangeFactor",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		// The IR range adds minimum and maximum rows to mIrRange only when the curve has a range.
		Range<Double> range = curve.getIrRange();
		if (range != null)
			fillAddedOrDeletedRange(range, diffType, curveDiff.mIrRange);
		
		// Coefficients add a size row and one item per value only when the array exists; an empty
		// array gives just a "0" size row.
		if (curve.getCoefficients() != null) {
			value = String.valueOf(curve.getCoefficients().length);
			curveDiff.mItems.add(new DiffItem("coefficientsSize",
					addedOrDeletedInFirst ? value : "",
					addedOrDeletedInFirst ? "" : value,
					diffType));
			
			double[] coefficients = curve.getCoefficients();
			// Items are named "coefficient0", "coefficient1" and so on, matching the comparison's
			// names.
			for (int i = 0, size = coefficients.length; i < size; ++i) {
				curveDiff.mCoefficients.add(new DiffItem("coefficient"+i,
						addedOrDeletedInFirst ? String.valueOf(coefficients[i]) : "",
						addedOrDeletedInFirst ? "" : String.valueOf(coefficients[i]),
						diffType));
			}
		}
		
		// The fitting row is written only when the curve has a fitting, using its mName.
		EmpiricalCurve.ModelFitting fitting = curve.getFitting();
	    if (fitting != null) {
	      value = fitting.mName;
	      
	      curveDiff.mItems.add(new DiffItem("fitting",
					addedOrDeletedInFirst ? value : "",
					addedOrDeletedInFirst ? "" : value,
					diffType));
	    }
		
		
	    // regionsNumber is written only when both lists exist, while the region entries below are
	    // listed when either exists.
	    if (curve.getNumerator() != null && curve.getDenominator() != null) {
	      value = String.valueOf(curve.getNumerator().size() + curve.getDenominator().size());
	      
	      curveDiff.mItems.add(new DiffItem("regionsNumber",
	    		  addedOrDeletedInFirst ? value : "",
	    		  addedOrDeletedInFirst ? "" : value,
					diffType));
	    }
	    
	    // Each numerator and denominator region becomes a RegionDiff of the same type.
	    fillAddedOrDeletedRegions(curve, diffType, curveDiff);
		// Excluded standard names are listed only when there are any.
		fillAddedOrDeletedExcludedStandards(curve, diffType, curveDiff);
	}

	/**
	 * Adds a minimum row and a maximum row for a range, with the bounds written as text on the
	 * side chosen by the type. For example, a Deleted range from 1.0 to 2.5 gives ("1.0", "") and
	 * ("2.5", "").
	 */
	private static void fillAddedOrDeletedRange(Range<Double> range, DiffType diffType, List<DiffItem> diffItems) {
		// Deleted and Identical put the bounds in the first column; Added puts them in the second.
		boolean addedOrDeletedInFirst = diffType == DiffType.Deleted || diffType == DiffType.Identical;
		String value;
		
		value = String.valueOf(range.getMinimum());
		diffItems.add(new DiffItem("minimum",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		value = String.valueOf(range.getMaximum());
		diffItems.add(new DiffItem("maximum",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
	}

	/**
	 * Adds an excludedStandardsSize row and one item per excluded standard name, keyed by the name
	 * itself. Nothing is added when the curve has no excluded standards.
	 */
	private static void fillAddedOrDeletedExcludedStandards(EmpiricalCurve curve, DiffType diffType, CurveDiff curveDiff) {
		boolean addedOrDeletedInFirst = diffType == DiffType.Deleted || diffType == DiffType.Identical;
		String value;
		
		Collection<String> curveExcludedStandards = curve.getExcludedStandardNames();
	    // The collection must be non-null; an empty one adds nothing.
	    if (!curveExcludedStandards.isEmpty()) {
	      value = String.valueOf(curveExcludedStandards.size());
	      
	      curveDiff.mItems.add(new DiffItem("excludedStandardsSize",
			      addedOrDeletedInFirst ? value : "",
			      addedOrDeletedInFirst ? "" : value,
					diffType));
	      
	      // Each item uses the standard's name as its key and as its value on the chosen side.
	      for (String standard : curveExcludedStandards) {
	    	  curveDiff.mExcludedStandards.add(new DiffItem(standard,
	    			  addedOrDeletedInFirst ? standard : "",
	    			  addedOrDeletedInFirst ? "" : standard,
							diffType));
	      }
	      
	    }
		
	}

	/**
	 * Lists all regions of a curve, numerator and denominator together, as RegionDiffs of the
	 * given type, each filled by fillAddedOrDeletedRegionDetails. A curve with neither list, or
	 * with only empty ones, adds nothing.
	 */
	private static void fillAddedOrDeletedRegions(EmpiricalCurve curve, DiffType diffType, CurveDiff curveDiff) {
		Collection<EmpiricalCurveRegion> curveNumerator = curve.getNumerator();
		Collection<EmpiricalCurveRegion> curveDenominator = curve.getDenominator();
		
		Collection<EmpiricalCurveRegion> curveRegions = null;
		// With both lists present, the denominator regions are listed after the numerator regions.
		if (curveNumerator != null && curveDenominator != null) {
			curveRegions = curveNumerator;
			curveRegions.addAll(curveDenominator);
		} else if (curveNumerator != null)
			curveRegions = curveNumerator;
		else if (curveDenominator != null)
			curveRegions = curveDenominator;
		
		// Each region's diff name is its own name, which may be null.
		if (curveRegions != null && !curveRegions.isEmpty()) {
			for (EmpiricalCurveRegion region : curveRegions) {
				RegionDiff regionDiff = new RegionDiff();
				regionDiff.mName = region.getName();
				regionDiff.mType = diffType;
				fillAddedOrDeletedRegionDetails(region, diffType, regionDiff);
				curveDiff.mRegions.add(regionDiff);
			}
		}
	}

	/**
	 * Lists one region's fields under the given type: name, disabled, the range rows in
	 * mWaveLengthRange, regionClass, numerator, sampleRate and factor, the sgolay size row and
	 * items when present, then baselineSubtraction.
	 */
	private static void fillAddedOrDeletedRegionDetails(EmpiricalCurveRegion region, DiffType diffType,
			RegionDiff regionDiff) {
		// Deleted and Identical use the first column; Added uses the second.
		boolean addedOrDeletedInFirst = diffType == DiffType.Deleted || diffType == DiffType.Identical;
		String value;
		
		value = region.getName();
		regionDiff.mItems.add(new DiffItem("name",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		value = String.valueOf(region.isDisabled());
		regionDiff.mItems.add(new DiffItem("disabled",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		// Range rows are added only when the region has a range.
		if (region.getRange() != null)
			fillAddedOrDeletedRange(region.getRange(), diffType, regionDiff.mWaveLengthRange);
		
		// The region class is written through toString, so it must be non-null.
		value = region.getRegionClass().toString();
		regionDiff.mItems.add(new DiffItem("regionClass",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		value = String.valueOf(region.isNumerator());
		regionDiff.mItems.add(new DiffItem("numerator",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		value = String.valueOf(region.getSampleRate());
		regionDiff.mItems.add(new DiffItem("sampleRate",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		value = String.valueOf(region.getFactor());
		regionDiff.mItems.add(new DiffItem("factor",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		// sgolay parameters add a size row and one item per value only when the array exists.
		if (region.getSgolayParams() != null) {
			int[] sgolayParams = region.getSgolayParams();
			value = String.valueOf(sgolayParams.length);
			
			regionDiff.mItems.add(new DiffItem("sgolayParamsSize",
					addedOrDeletedInFirst ? value : "",
					addedOrDeletedInFirst ? "" : value,
					diffType));
			
			// Items are named "sgolayParam0", "sgolayParam1" and so on, as in the comparison.
			for (int i = 0, size = sgolayParams.length; i < size; ++i) {
				regionDiff.mSgolayParams.add(new DiffItem("sgolayParam" + i,
						addedOrDeletedInFirst ? String.valueOf(sgolayParams[i])  : "",
						addedOrDeletedInFirst ? ""  : String.valueOf(sgolayParams[i]),
						diffType));
			}
		}
		
		// baselineSubtraction is always the last row of a listed region.
		value = String.valueOf(region.isBaselineSubtraction());
		regionDiff.mItems.add(new DiffItem("baselineSubtraction",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
	}

	/**
	 * Lists one inverse matrix param as six rows: params, element, regionMin, regionMax,
	 * regionClass and stdName. The region class is written through toString and must be non-null;
	 * a null standard name is stored as null.
	 */
	private static void fillAddedOrDeletedParamsDetails(InverseMatrixParams param, DiffType diffType,
			InverseMatrixParamsDiff inverseMatrixParamsDiff) {
		boolean addedOrDeletedInFirst = diffType == DiffType.Deleted || diffType == DiffType.Identical;
		String value;
		
		// The params text is copied as is.
		value = param.getParams();
		inverseMatrixParamsDiff.mItems.add(new DiffItem("params",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		int intValue = param.getElement();
		inverseMatrixParamsDiff.mItems.add(new DiffItem("element",
				addedOrDeletedInFirst ? String.valueOf(intValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(intValue),
				diffType));
		
		double doubleValue = param.getRegionMin();
		inverseMatrixParamsDiff.mItems.add(new DiffItem("regionMin",
				addedOrDeletedInFirst ? String.valueOf(doubleValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(doubleValue),
				diffType));
		
		doubleValue = param.getRegionMax();
		inverseMatrixParamsDiff.mItems.add(new DiffItem("regionMax",
				addedOrDeletedInFirst ? String.valueOf(doubleValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(doubleValue),
				diffType));
		
		value = param.getRegionClass().toString();
		inverseMatrixParamsDiff.mItems.add(new DiffItem("regionClass",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		// Unlike the comparison, which skips the row when both names are null, this always writes
		// a stdName row.
		value = param.getStandardName();
		inverseMatrixParamsDiff.mItems.add(new DiffItem("stdName",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
	}
	
	/**
	 * Lists one inverse matrix setup: beamIndex and isV2 rows, then a paramsSize row with one
	 * child per param when there are params, then matrix items with a matrixSize row, then air
	 * rate items with an airRatesSize row. Missing arrays show "null" in their size rows, as in
	 * the model listing.
	 */
	private static void fillAddedOrDeletedInverseMatrixSetupDetails(InverseMatrixSetup inverseMatrixSetup, DiffType diffType,
			InverseMatrixSetupsDiff inverseMatrixSetupsDiff) {
		boolean addedOrDeletedInFirst = diffType == DiffType.Deleted || diffType == DiffType.Identical;
		
		int intValue = inverseMatrixSetup.getBeamIndex();
		inverseMatrixSetupsDiff.mItems.add(new DiffItem("beamIndex",
				addedOrDeletedInFirst ? String.valueOf(intValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(intValue),
				diffType));
		
		boolean booleanValue = inverseMatrixSetup.isV2();
		inverseMatrixSetupsDiff.mItems.add(new DiffItem("isV2",
				addedOrDeletedInFirst ? String.valueOf(booleanValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(booleanValue),
				diffType));
		
		// The params collection must be non-null; when it is empty, neither a size row nor
		// children are written.
		Collection<InverseMatrixParams> params = inverseMatrixSetup.getParams();
		// Each param becomes an InverseMatrixParamsDiff named by its element number and filled by
		// the params helper.
		if (!params.isEmpty()) {
			intValue = params.size();
			inverseMatrixSetupsDiff.mItems.add(new DiffItem("paramsSize",
					addedOrDeletedInFirst ? String.valueOf(intValue) : "",
					addedOrDeletedInFirst ? "" : String.valueOf(intValue),
					diffType));			
			
			for (InverseMatrixParams param : params) {
				InverseMatrixParamsDiff inverseMatrixParamsDiff = new InverseMatrixParamsDiff();
				inverseMatrixParamsDiff.mName = String.valueOf(param.getElement());
				inverseMatrixParamsDiff.mType = diffType;
				fillAddedOrDeletedParamsDetails(param, diffType, inverseMatrixParamsDiff);
				inverseMatrixSetupsDiff.mInverseMatrixParams.add(inverseMatrixParamsDiff);
			}
		}
		
		// Matrix items are named "matrix0", "matrix1" and so on, and are written only for a
		// non-empty array.
		double[] matrix = inverseMatrixSetup.getMatrix();
		if (matrix != null && matrix.length > 0) {
			for (int i = 0, size = matrix.length; i < size; ++i) {
				inverseMatrixSetupsDiff.mMatrix.add(new DiffItem("matrix" + i,
						addedOrDeletedInFirst ? String.valueOf(matrix[i]) : "",
						addedOrDeletedInFirst ? "" : String.valueOf(matrix[i]),
						diffType));
			}
		}
		// The ternaries are parsed as cond ? (matrix != null ? length : "null") : "". For example,
		// Added with no matrix gives "" and "null".
		inverseMatrixSetupsDiff.mItems.add(new DiffItem("matrixSize",
				addedOrDeletedInFirst ? matrix != null ? String.valueOf(matrix.length) : "null" : "",
				addedOrDeletedInFirst ? "" : matrix  != null ? String.valueOf(matrix.length) : "null",
				diffType));
		
		// Air rates follow the same pattern, with items named "airRates0" and so on.
		double[] airRates = inverseMatrixSetup.getAirRates();
		if (airRates != null && airRates.length > 0) {
			for (int i = 0, size = airRates.length; i < size; ++i) {
				inverseMatrixSetupsDiff.mAirRates.add(new DiffItem("airRates" + i,
						addedOrDeletedInFirst ? String.valueOf(airRates[i]) : "",
						addedOrDeletedInFirst ? "" : String.valueOf(airRates[i]),
						diffType));
			}
		}
		// The size row for air rates uses the same nested ternary form as the matrix.
		inverseMatrixSetupsDiff.mItems.add(new DiffItem("airRatesSize",
				addedOrDeletedInFirst ? airRates != null ? String.valueOf(airRates.length) : "null" : "",
				addedOrDeletedInFirst ? "" : airRates  != null ? String.valueOf(airRates.length) : "null",
				diffType));
	}
	
	/**
	 * The static beam settings helper, reached from doLoadTemplate. Within the comparison task,
	 * the same-named instance method is called instead, and that method differs only in how it
	 * places Identical values. Field order: name, filterPosition, lowCountRate, maxCountRate,
	 * setCountRate, time, voltage, current, isEnabled.
	 */
	private static void fillAddedOrDeletedBeamSettingsDetails(BeamSettings beamSettings, DiffType diffType,
			BeamSettingsDiff beamSettingsDiff) {
		// Identical is treated like Deleted, so a loaded template's values land in the first
		// column.
		boolean addedOrDeletedInFirst = diffType == DiffType.Deleted || diffType == DiffType.Identical;
		String value;
		
		value = beamSettings.getName();
		beamSettingsDiff.mItems.add(new DiffItem("name",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		int intValue = beamSettings.getFilterPosition();
		beamSettingsDiff.mItems.add(new DiffItem("filterPosition",
				addedOrDeletedInFirst ? String.valueOf(intValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(intValue),
				diffType));
		
		double doubleValue = beamSettings.getLowCountRate();
		beamSettingsDiff.mItems.add(new DiffItem("lowCountRate",
				addedOrDeletedInFirst ? String.valueOf(doubleValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(doubleValue),
				diffType));
		
		doubleValue = beamSettings.getMaxCountRate();
		beamSettingsDiff.mItems.add(new DiffItem("maxCountRate",
				addedOrDeletedInFirst ? String.valueOf(doubleValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(doubleValue),
				diffType));
		
		doubleValue = beamSettings.getSetCountRate();
		beamSettingsDiff.mItems.add(new DiffItem("setCountRate",
				addedOrDeletedInFirst ? String.valueOf(doubleValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(doubleValue),
				diffType));
		
		doubleValue = beamSettings.getTime();
		beamSettingsDiff.mItems.add(new DiffItem("time",
				addedOrDeletedInFirst ? String.valueOf(doubleValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(doubleValue),
				diffType));
		
		doubleValue = beamSettings.getVoltage();
		beamSettingsDiff.mItems.add(new DiffItem("voltage",
				addedOrDeletedInFirst ? String.valueOf(doubleValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(doubleValue),
				diffType));
		
		doubleValue = beamSettings.getCurrent();
		beamSettingsDiff.mItems.add(new DiffItem("current",
				addedOrDeletedInFirst ? String.valueOf(doubleValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(doubleValue),
				diffType));
		
		// isEnabled is the last row, written as "true" or "false" on the chosen side.
		boolean booleanValue = beamSettings.getIsEnabled();
		beamSettingsDiff.mItems.add(new DiffItem("isEnabled",
				addedOrDeletedInFirst ? String.valueOf(booleanValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(booleanValue),
				diffType));   
	}
}
