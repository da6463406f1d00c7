/*
 * Static helpers that import a calibration template into the stored mode configurations, models
 * and standards held through SqliteDbObjLoader's singleton. Validators for beam names, units and
 * whether a template may be imported run first. Then either handleOverwriteCalibration replaces a
 * stored configuration with the template, or handleAppendCalibration merges the template's models
 * into stored ones, asking the user through blocking Swing dialogs which offset elements, curves,
 * beam times and assays to keep. Both paths catch and log exceptions and return false instead of
 * throwing. After a mode is stored, shareAcquisitions and getStandardsToShareWith link same-named
 * standards across application types that share data, and handleCommonBeamsBetweenModes seeds an
 * Alloy configuration from modes whose beams it shares.
 */
package com.jalradex.utils;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.Dimension;
import com.jalradex.GenericConstants;
import com.jalradex.MainFrame;
import com.jalradex.StringUtils;
import com.jalradex.Unit;
import com.jalradex.common.StandardDiffItem;
import com.jalradex.common.XrfTemplateDiffController;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.ElementBeamPriority;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.InverseMatrixParams;
import com.jalradex.ngdata.InverseMatrixSetup;
import com.jalradex.ngdata.ModeConfigManager;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.NGXStandardsToAcquisitions;
import com.jalradex.ngdata.model.IAssay;
import com.jalradex.ngdata.model.IStandard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class TemplateImportUtils {
	/**
	 * True for the four application types whose beam settings can seed the Alloy configuration in
	 * handleCommonBeamsBetweenModes; checkForExpectedBeamNames also uses it to decide which types
	 * get a strict name check.
	 */
	public static boolean hasCommonBeams(ApplicationType type) {
		return type == ApplicationType.SulfidicCorrosion || type == ApplicationType.Aluminum || type == ApplicationType.Residuals || type == ApplicationType.Turnings;
	}
	
	/**
	 * Linear, case-insensitive name search where the first match wins. Null means the mode has no
	 * beam of that name, which the caller treats as "keep the Alloy default".
	 */
	private static BeamSettings getBeamSettingsForBeam(List<BeamSettings> beamSettingsList, String beamName) {
		for (BeamSettings beamSettings : beamSettingsList) {
			if (beamSettings.getName().equalsIgnoreCase(beamName)) {
				return beamSettings;
			}
		}
		
		return null;
	}
	
	/**
	 * Null input gives an empty list rather than null, so callers can pass the result straight to
	 * the beam name checks.
	 */
	public static List<String> getBeamNamesFromBeamSettings(List<BeamSettings> beamSettings) {
		List<String> beamNames = new ArrayList<String>();
		
		if (beamSettings != null) {
			for (BeamSettings setting : beamSettings) {
				beamNames.add(setting.getName());
				
			}
		}
		
		return beamNames;
	}
	
	/**
	 * Runs only for modes with common beams, and only when no Alloy configuration is stored yet.
	 * It builds one from the Alloy default beams, substitutes any beam of the same name from the
	 * given mode, and writes it. An existing Alloy configuration is never changed by this method.
	 */
	public static void handleCommonBeamsBetweenModes(ModeConfiguration modeConfiguration) {
		if ( !(modeConfiguration == null || !hasCommonBeams(modeConfiguration.getType()))) {
			
			SqliteDbObjLoader dbObjLoader = SqliteDbObjLoader.getInstance();
			List<BeamSettings> beamSettingsForGivenMode = modeConfiguration.getBeamSettings();
			
			// The configuration is looked up under the same type name it is created with below, so
			// once it is written a later call finds it and does nothing.
			ModeConfiguration alloyModeCfg = dbObjLoader.getModeConfiguration(ApplicationType.Alloy, ApplicationType.Alloy.toString());
			
			if (alloyModeCfg == null) {
				alloyModeCfg = new ModeConfiguration();
				alloyModeCfg.setType(ApplicationType.Alloy);
				alloyModeCfg.setName(ApplicationType.Alloy.toString());
				
				List<BeamSettings> defaultAlloyBeamSettings = ModeConfigManager.getInstance().getDefaultBeamSettingsForAppType(ApplicationType.Alloy);
				
				//get beam settings for the Alloy mode from the current mode configuration. if no matching beam settings are found the alloy default is used
				
				for (int i = 0; i < defaultAlloyBeamSettings.size(); i++) {
					BeamSettings beamSettings = getBeamSettingsForBeam(beamSettingsForGivenMode, defaultAlloyBeamSettings.get(i).getName());
					
					if (beamSettings != null) {
						beamSettings.setType(ApplicationType.Alloy);
						defaultAlloyBeamSettings.set(i, beamSettings);
					}
				}
				
				alloyModeCfg.setBeamSettings(defaultAlloyBeamSettings);
				// Persisting here means the next call finds alloyModeCfg and skips this whole
				// block.
				dbObjLoader.writeModeConfiguration(alloyModeCfg);
			}
		}
	}
	
	/**
	 * Only Alloy, PreciousMetals and the common-beam types are checked; every other type passes.
	 * Names returned by getSharedAlloyBeams are first removed from the expected list, then both
	 * lists must hold the same names, ignoring order and duplicates. Example: expected [A, B, C]
	 * with shared [C] and actual [B, A] gives true, while actual [A, B, C] gives false. A null
	 * type or list gives false.
	 */
	public static boolean checkForExpectedBeamNames(ApplicationType type, List<String> actualBeamNames) {
		if (type == null || actualBeamNames == null) {
			return false;
		}
		
		if (hasCommonBeams(type) || type == ApplicationType.Alloy || type == ApplicationType.PreciousMetals) {
			List<String> expectedBeamNames = new ArrayList<String>();
			List<String> immutableExpectedBeamNames = ModeConfigManager.getInstance().getBeamNamesForType(type);
			List<String> sharedBeamNames = ModeConfigManager.getInstance().getSharedAlloyBeams(type);
			
			if (sharedBeamNames != null && !sharedBeamNames.isEmpty()) {
				for (String beamName : immutableExpectedBeamNames) {
					if (!sharedBeamNames.contains(beamName)) {
						expectedBeamNames.add(beamName);
					}
				}
			} else {
				expectedBeamNames.addAll(immutableExpectedBeamNames);
			}
			
			return (expectedBeamNames.containsAll(actualBeamNames) && actualBeamNames.containsAll(expectedBeamNames));
		}
		
		return true;
	}
	
	/**
	 * Looser fallback for Alloy only: any list no longer than the expected beam list passes, and
	 * names are not compared. Example: 2 actual beams against 3 expected is allowed, but 4 is not.
	 * Other types and null input give false.
	 */
	public static boolean checkForAllowedBeamMismatch(ApplicationType type, List<String> actualBeamNames) {
		if (type == null || actualBeamNames == null) {
			return false;
		}
		
		if (type == ApplicationType.Alloy) { //** allow # of beams to match if the actual # is less than/equal to the expected beam #s
			List<String> immutableExpectedBeamNames = ModeConfigManager.getInstance().getBeamNamesForType(type);
			return actualBeamNames.size() <= immutableExpectedBeamNames.size();
		}
		
		return false;
	}
	
	/**
	 * Any template may be imported outside alloy-based mode, or when no configuration of this type
	 * is stored. Otherwise only a template whose name matches a stored configuration, ignoring
	 * case, is accepted, so the import updates that configuration instead of adding another of the
	 * same type.
	 */
	public static boolean canTemplateBeImported(ApplicationType type, String modeCfgName) {
		if (MainFrame.isAlloyBasedMode()) {
			List<ModeConfiguration> modeCfgs = SqliteDbObjLoader.getInstance().getModeConfigurationForType(type);
			
			if (modeCfgs != null && !modeCfgs.isEmpty()) {
				boolean isUpdate = false;
				
				for (ModeConfiguration modeCfg : modeCfgs) {
					if (modeCfg.getName().equalsIgnoreCase(modeCfgName)) {
						isUpdate = true;
						break;
					}
				}
				
				return isUpdate;
			}
		}
		
		return true;
	}
	
	/**
	 * Each model needs a known dimension, a unit whose enum name matches case-insensitively, and
	 * that unit's dimension equal to the model's. In alloy-based mode the dimension must also be
	 * MassRatio. The first failing model gives false, and an empty list gives true.
	 */
	public static boolean validateUnits(List<NGXModel> models) {
		for (NGXModel model : models) {
			String dimensionName = model.getDimension();
			
			if (dimensionName == null) {
				return false;
			}
			
			Dimension dimension = Dimension.getDimensionByName(dimensionName);
			
			if (dimension == null) {
				return false;
			}
			
			// This is checked before the unit lookup, so alloy-based mode rejects a model whose
			// dimension is not MassRatio even when its unit is valid.
			if (MainFrame.isAlloyBasedMode() && dimension != Dimension.MassRatio) {
				return false;
			}
			
			String unitTypeName = model.getUnit();
			
			if (unitTypeName == null) {
				return false;
			}
			
			Unit unitInModel = null;
			
			// The unit is matched by scanning the values rather than calling valueOf, so case is
			// ignored and an unknown name yields null instead of an IllegalArgumentException.
			for (Unit unit : Unit.values()) {
				if (unitTypeName.equalsIgnoreCase(unit.name())) {
					unitInModel = unit;
					break;
				}
			}
			
			if (unitInModel == null) {
				return false;
			}
			
			Dimension dimensionByUnitInModel = unitInModel.getDimension();
			
			if (dimension != dimensionByUnitInModel) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Copies the model's unit name onto each of its standards; a null unit leaves the standards
	 * untouched.
	 */
	public static void setUnitsForStandards(NGXModel model) {
		Collection<? extends IStandard> allStandards = model.getStandards();
		String unitName = model.getUnit();
		
		if (unitName != null) {
			for (IStandard standard : allStandards) {
				standard.setUnit(unitName);
			}
		}
	}
	
	/**
	 * Renders the offset element table for the mismatch dialog. Each row becomes one beam line,
	 * numbered from 1, listing the element symbol for each atomic number. The EXISTING or TEMPLATE
	 * prefix tells the user which side the text describes.
	 */
	private static String buildOffsetElementsString(int[][] offsetElements, boolean isFromExistingModel) {
		String offsetElementsStr = isFromExistingModel ? "EXISTING:" : "TEMPLATE:";
		
		for (int i = 0; i < offsetElements.length; i++) {
			offsetElementsStr += "\n         -Beam " + (i + 1) + " Offset Elements:  ";
			
			for (int j = 0; j < offsetElements[i].length; j++) {
				String formatStr = String.format("%s  ", AtomicElement.getElementByAtomicNum(offsetElements[i][j]).symbol);	
				offsetElementsStr += formatStr;
			}
		}
		
		return offsetElementsStr;
	}
	
	/**
	 * Groups curves by beam index for the curve mismatch dialog. Indices are 0-based on the curves
	 * and shown 1-based, and the TreeSet sorts them so beams print in order whatever the
	 * collection order is.
	 */
	private static String buildCurveString(Collection<EmpiricalCurve> curves, boolean isFromExistingModel) {
		Set<Integer> numBeams = new HashSet<Integer>();
		for (EmpiricalCurve curve : curves) {
			if (!numBeams.contains(curve.getBeamIndex())) {
				numBeams.add(curve.getBeamIndex());
			}
		}
		
		String curveStr = isFromExistingModel ? "EXISTING:" : "TEMPLATE:";
		
		for (int i : new TreeSet<Integer>(numBeams)) {
			curveStr += "\n         -Beam " + (i + 1) + " Curves:  ";
			
			for (EmpiricalCurve curve : curves) {
				// Example: a curve named "Fe(Beam 2)" with beam index 1 is listed as "Fe" under
				// Beam 2, while a name without that suffix is shown unchanged.
				if (i == curve.getBeamIndex()) {
					//Remove the "(Beam #)" part of the curve name so only the element part is shown
					String formatStr = String.format("%s  ", curve.getName().replace("(Beam " + (i + 1) + ")", ""));
					curveStr += formatStr;
				}
			}
		}
		
		return curveStr;
	}
	
	/**
	 * True when each assay in others has a partner in assays with the same atomic number and
	 * percent. The boxed Double comparison is exact, so 1.0 and 1.0000001 differ. An empty others
	 * gives true, and calling the method both ways tests set equality.
	 */
	private static boolean containsAllAssays(Collection<? extends IAssay> assays, Collection<? extends IAssay> others) {
		for (IAssay other : others) {
			boolean found = false;
			for (IAssay assay : assays) {
				if (Objects.equals((Integer) assay.getAtomicNumber(), (Integer) other.getAtomicNumber()) && Objects.equals((Double) assay.getPercent(), (Double) other.getPercent())) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Merges each template model into the stored model of the same exact name, or saves the
	 * template model as new when none matches, and attaches every saved model to
	 * existingModeConfig. For a matched model it asks, in order, about offset elements (in
	 * alloy-based mode only), the curve set, and the beam times and assays of each same-named
	 * standard. It then appends missing standards and missing inverse matrix params. Returns false
	 * when the standard check fails or any exception occurs; models written before the failure
	 * stay written. isUnitTest skips the standard check and answers every dialog with TEMPLATE.
	 */
	public static boolean handleAppendCalibration(ModeConfiguration existingModeConfig, ModeConfiguration templateModeConfig, 
	                                              List<NGXModel> existingModels, boolean isUnitTest) {
		try {
			// The standard diff runs before anything is read or written; if it returns false,
			// nothing is saved.
			if (!isUnitTest && !StandardDiffItem.checkAndUpdateAllStandards(templateModeConfig, false, new XrfTemplateDiffController())) {
				return false;
			}
			
			Collection<NGXModel> templateModels = templateModeConfig.getModels();
			int templateOption = JOptionPane.NO_OPTION;
			
			if (templateModels != null) {
				for (NGXModel templateModel : templateModels) {
					// Set when step 4 adds any param; once this model is saved, it triggers the
					// notice to recompute the inverse matrices.
					boolean inverseMatrixParamsUpdated = false;
					// Starts as the template model so that an unmatched template model is saved as
					// new, and is replaced by the stored model on a name match.
					NGXModel modelToSave = templateModel;
					
					Collection<? extends IStandard> templateStandards = templateModel.getStandards();
					
					int[][] templateOffsetElements = templateModel.getXcalOffsetElements();
					
					Collection<String> templateCurveNames = new ArrayList<String>();
					Collection<EmpiricalCurve> templateCurves = templateModel.getEmpiricalCurves();
					if (templateCurves != null) {
						for (EmpiricalCurve templateCurve : templateCurves) {
							templateCurveNames.add(templateCurve.getName());
						}
					}
					
					if (existingModels != null) {
						for (NGXModel existingModel : existingModels) {
							// Model names are compared case-sensitively here, unlike the
							// case-insensitive lookups elsewhere in this class.
							if ( ! templateModel.getName().equals(existingModel.getName()) ) {
								continue;
							}
							
							modelToSave = existingModel;
							Collection<? extends IStandard> existingStandards = existingModel.getStandards();

							int[][] existingOffsetElements = existingModel.getXcalOffsetElements();
							
							Collection<String> existingCurveNames = new ArrayList<String>();
							Collection<EmpiricalCurve> existingCurves = existingModel.getEmpiricalCurves();
							if (existingCurves != null) {
								for (EmpiricalCurve existingCurve : existingCurves) {
									existingCurveNames.add(existingCurve.getName());
								}
							}
							
							//==STEP 1 - User can select whether to keep original offset element set or the new set that was imported for the model.
							if (MainFrame.isAlloyBasedMode()) {
								// deepEquals compares row by row, so the same elements in another
								// order or under another beam count as a mismatch, while two null
								// arrays match.
								boolean doXcalOffsetElementsMatch = Arrays.deepEquals(templateOffsetElements, existingOffsetElements);
								
								if (!doXcalOffsetElementsMatch) {
									String templateStr = (templateOffsetElements != null ? buildOffsetElementsString(templateOffsetElements, false) : "TEMPLATE: None");
									String existingStr = (existingOffsetElements != null ? buildOffsetElementsString(existingOffsetElements, true) : "EXISTING: None");
									
									final String formattedOffsetElementsMsg = String.format("Offset element sets for %s base do not match. Please select which set to keep.\n\n%s\n\n%s",
									                                                        modelToSave.getName(), existingStr, templateStr);
									            
									// invokeAndWait shows the dialog on the event dispatch thread
									// and blocks this thread until the dialog closes, so this
									// method has to be called off that thread. The answer is
									// applied inside the Runnable before the merge continues.
									SwingUtilities.invokeAndWait(
										new Runnable() {
											
											@Override
											public void run() {
												// The options are indexed EXISTING=0 and TEMPLATE=1,
												// so NO_OPTION (1) means TEMPLATE. Closing the
												// dialog returns CLOSED_OPTION and keeps the
												// existing set, and under isUnitTest the answer is
												// fixed to TEMPLATE.
												int assaySelectionResponse = isUnitTest ? JOptionPane.NO_OPTION: JOptionPane.showOptionDialog(MainFrame.mLayeredPane, formattedOffsetElementsMsg, 
												                                                                                               "Select Offset Element Set",
												                                                                                               JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
												                                                                                               null, new Object[]{"EXISTING", "TEMPLATE"}, "EXISTING");
												
												if (assaySelectionResponse == JOptionPane.NO_OPTION) {
													existingModel.setXcalOffsetElements(templateOffsetElements);
												}
											}
										}
									);
								}
							}
							
							//==STEP 2 - User can select whether to keep original curve set or the new set that was imported for the model. If the template has no curves then ignore this step.
							if (!templateCurveNames.isEmpty()) {
								//Only the curve names are compared, not the curves themselves
								boolean doCurveSetsMatch = existingCurveNames.containsAll(templateCurveNames) && templateCurveNames.containsAll(existingCurveNames);
								
								// Example: existing [Fe(Beam 1), Ni(Beam 1)] against template
								// [Fe(Beam 1)] is a mismatch and prompts the user, while the same
								// names in another order match.
								if (!doCurveSetsMatch) {
									String templateStr = "";
									templateStr = (templateCurves != null ? buildCurveString(templateCurves, false) : "TEMPLATE: None");
									
									String existingStr = "";
									// templateCurves is non-null here because templateCurveNames
									// is not empty. A null existing collection is shown as None,
									// and a TEMPLATE answer then installs the template curves.
									existingStr = (existingCurves != null ? buildCurveString(existingCurves, true) : "EXISTING: None");
									
									final String formattedCurveMsg = String.format("Curve sets for %s base do not match. Please select which curve set to keep.\n\n%s\n\n%s",
									                                               modelToSave.getName(), existingStr, templateStr);
									
									SwingUtilities.invokeAndWait(
										new Runnable() {
											
											@Override
											public void run() {
												// The option mapping is the same as in the offset
												// dialog: TEMPLATE replaces the model's curves, and
												// EXISTING or a closed dialog keeps them.
												int assaySelectionResponse = isUnitTest ? JOptionPane.NO_OPTION: JOptionPane.showOptionDialog(MainFrame.mLayeredPane, formattedCurveMsg, 
												                                                                                               "Select Curve Set",
												                                                                                               JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
												                                                                                               null, new Object[]{"EXISTING", "TEMPLATE"}, "EXISTING");
												
												if (assaySelectionResponse == JOptionPane.NO_OPTION) {
													existingModel.setEmpiricalCurves(templateCurves);
												}
											}
										}
									);
								}
							}
							
							//==STEP 3 - User can select whether to keep original standards or the ones from the model that was imported for the model.
							for (IStandard templateStandard : templateStandards) {
								
								boolean doesStandardExist = false;
								
								// Standards are matched by exact name, and only the first
								// same-named existing standard is compared because of the break at
								// the end.
								for (IStandard existingStandard : existingStandards) {
									if (existingStandard.getName().equals(templateStandard.getName())) {
										doesStandardExist = true;
										
										String existingBeamTimeStr = (existingStandard.getBeamTimes() != null ? existingStandard.getBeamTimes() : "");
										String templateBeamTimeStr = (templateStandard.getBeamTimes() != null ? templateStandard.getBeamTimes() : "");
										
										// Differing beam times prompt only when the template has
										// some; an empty or null template value silently keeps the
										// existing one. Both sides are compared as plain strings,
										// so "10, 20" and "10,20" differ.
										if (!existingBeamTimeStr.equals(templateBeamTimeStr) && !StringUtils.isEmptyString(templateBeamTimeStr)) {
											final String formattedBeamTimeMsg = String.format("Beam time(s) for standard %s do not match. Please select which beam time(s) to keep.\n\nEXISTING: %s\n\nTEMPLATE: %s",
											                                                  existingStandard.getName(), existingBeamTimeStr, templateBeamTimeStr);
											            
											SwingUtilities.invokeAndWait(
												new Runnable() {
													
													@Override
													public void run() {
														int beamTimeSelectionResponse = isUnitTest ? JOptionPane.NO_OPTION: JOptionPane.showOptionDialog(MainFrame.mLayeredPane, formattedBeamTimeMsg, 
														                                                                                                   "Select Beam Time(s)",
														                                                                                                   JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
														                                                                                                   null, new Object[]{"EXISTING", "TEMPLATE"}, "EXISTING");
														
														if (beamTimeSelectionResponse == JOptionPane.NO_OPTION) {
															existingStandard.setBeamTimes(templateBeamTimeStr);
														}
													}
												}
											);
										}
									
										Collection<? extends IAssay> existingAssays = existingStandard.getAssays();
										Collection<? extends IAssay> templateAssays = templateStandard.getAssays();
										
										// Atomic numbers and each element's percent are compared
										// ignoring order and duplicates.
										boolean doAssaySetsMatch = containsAllAssays(existingAssays, templateAssays) && containsAllAssays(templateAssays, existingAssays);
										
										// Each side is listed as (symbol, percent) pairs, or None
										// when it has no assays, so the user sees both sets in
										// full before choosing.
										if (!doAssaySetsMatch) {
											String existingAssayStr = "";
											String templateAssayStr = "";
											
											for (IAssay assay : existingAssays) {
												AtomicElement z = AtomicElement.getElementByAtomicNum(assay.getAtomicNumber());
												String assayStr = String.format(" (%s, %s)", z.symbol, String.valueOf(assay.getPercent()));
												existingAssayStr += assayStr;
											}
											
											if (existingAssayStr.isEmpty()) {
												existingAssayStr = "None";
											}
											
											for (IAssay assay : templateAssays) {
												AtomicElement z = AtomicElement.getElementByAtomicNum(assay.getAtomicNumber());
												String assayStr = String.format(" (%s, %s)", z.symbol, String.valueOf(assay.getPercent()));
												templateAssayStr += assayStr;
											}
											
											if (templateAssayStr.isEmpty()) {
												templateAssayStr = "None";
											}
											
											final String formattedAssayMsg = String.format("Assay sets for standard %s do not match. Please select which assay set to keep.\n\nEXISTING: %s\n\nTEMPLATE: %s",
											                                               existingStandard.getName(), existingAssayStr, templateAssayStr);
											
												SwingUtilities.invokeAndWait(
													new Runnable() {
														
														@Override
														public void run() {
															int assaySelectionResponse = isUnitTest ? JOptionPane.NO_OPTION: JOptionPane.showOptionDialog(MainFrame.mLayeredPane, formattedAssayMsg, 
														                                                   "Select Assay Set",
														                                                   JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
														                                                   null, new Object[]{"EXISTING", "TEMPLATE"}, "EXISTING");
															
															if (assaySelectionResponse == JOptionPane.NO_OPTION) {
																existingStandard.setAssays(templateAssays);
															}
														}
													}
												);
										}
										
										break;
									}
								}
								
								// Template standards absent from the stored model are appended by
								// rebuilding the list and setting it on the model, rather than
								// adding to the returned collection.
								if (!doesStandardExist) {
									List<IStandard> modelStds = new ArrayList<IStandard>(existingModel.getStandards());
									modelStds.add(templateStandard);
									existingModel.setStandards(modelStds);
								}
							}
							
							//==STEP 4 - If the model is the global model (i.e the model name is InverseMatrix) or the mode uses inverse matrices, the inverse matrix params from the imported
							//           setups are appended to the matching setups of the model stored in the DB when no param for that standard exists yet
							if (modelToSave.getName().equals("InverseMatrix") || modeUsesIM(modelToSave.getType())) {
								// Existing standards are indexed by name so that appended params
								// link to the stored standard objects instead of the template's.
								Map<String, NGXStandard> standardMap = new HashMap<String, NGXStandard>();
								
								for (IStandard standard : existingStandards) {
									standardMap.put(standard.getName(), (NGXStandard)standard);
								}
								
								Collection<InverseMatrixSetup> templateSetups = templateModel.getInverseMatrixSetups();
								Collection<InverseMatrixSetup> existingSetups = existingModel.getInverseMatrixSetups();	
								
								// Setups pair by beam index, and a template setup with no stored
								// setup of that index is dropped. Within a pair, a template param
								// is added only when no stored param already names its standard.
								// Example: stored params for S1 and S2 plus template params for S2
								// and S3 add only S3.
								for (InverseMatrixSetup templateSetup : templateSetups) {
									for (InverseMatrixSetup existingSetup : existingSetups) {
										if (templateSetup.getBeamIndex() == existingSetup.getBeamIndex()) {
											
											Collection<InverseMatrixParams> templateParams = templateSetup.getParams();
											Collection<InverseMatrixParams> existingParams = existingSetup.getParams();
											
											for (InverseMatrixParams templateParam : templateParams) {
												boolean addParam = true;
												for (InverseMatrixParams existingParam : existingParams) {
													// A stored param may carry its standard object or
													// only its name, and either is used for the
													// comparison. An empty name never blocks an
													// addition.
													String standardName = (existingParam.getStandard() != null ? existingParam.getStandard().getName() : existingParam.getStandardName());
													
													if (!StringUtils.isEmptyString(standardName) && standardName.equals(templateParam.getStandardName())) {
														addParam = false;
														break;
													}
												}
												
												if (addParam) {
													inverseMatrixParamsUpdated = true;
													
													NGXStandard standard = standardMap.get(templateParam.getStandardName());
													// When no stored standard has that name, the param
													// keeps whatever standard it already had.
													if (standard != null) {
														templateParam.setStandard(standard);
													}
													
													existingParams.add(templateParam);
												}
											}
											
											existingSetup.setParams(existingParams);
											break;
										}
									}
								}
								
								modelToSave.setInverseMatrixSetups(existingSetups);							
							}
							
							// Only the first stored model with the template's name is merged.
							break;
						}
						
						//New global model from the template: link its inverse matrix params to the template standards
						if (modelToSave.getName().equals("InverseMatrix") && templateModel == modelToSave) {
							Map<String, NGXStandard> standardMap = new HashMap<String, NGXStandard>();
							
							for (IStandard standard : templateStandards) {
								standardMap.put(standard.getName(), (NGXStandard)standard);
							}
							
							Collection<InverseMatrixSetup> setups = modelToSave.getInverseMatrixSetups();	
							
							for (InverseMatrixSetup setup : setups) {
								Collection<InverseMatrixParams> params = setup.getParams();
								
								// Params stay unlinked when the template has no standards;
								// otherwise each param is relinked, and a name missing from the
								// index sets null.
								if (params != null && !standardMap.isEmpty()) {
									for (InverseMatrixParams param : params) {
										param.setStandard(standardMap.get(param.getStandardName()));
									}
								}
							}
						}
					}
					
					// Every saved model, new or merged, is attached to existingModeConfig before
					// the write.
					modelToSave.setModeConfiguration(existingModeConfig);
					SqliteDbObjLoader.getInstance().writeModel(modelToSave);
					
					if (inverseMatrixParamsUpdated) {
						// The notice is shown after the write, once for each model whose setups
						// gained params.
						SwingUtilities.invokeAndWait(() -> MainFrame.showMessageDialog("Inverse Matrix Setups were updated with missing params, please compute IMs again"));
					}
				}
			}
			
			return true;
		} catch (Exception e) {
			// Any exception is logged and the method falls through to false. This includes the
			// InterruptedException or InvocationTargetException that invokeAndWait can throw.
			EmpiricalCurveCreator.logger.error("", e);
		}
		
		return false;
	}
	
	//check for modes that use an inverse matrix model/setups
	private static boolean modeUsesIM(ApplicationType appType) {
		return appType == ApplicationType.Soil || appType == ApplicationType.RohsPolymer || appType == ApplicationType.DetectOre;
	}
	
	/**
	 * Beam priorities apply to empirical analysis modes plus RohsPolymer, and only when the
	 * configuration has more than one beam; a null or single-entry beam list gives false.
	 */
	private static boolean modeSupportsBeamPriority(ModeConfiguration modeConfig) {
		GenericConstants.AnalysisMode analysisMode = GenericConstants.getAnalysisModeByApplicationType(modeConfig.getType());
		
		boolean isEmpiricalBasedMode = (analysisMode == GenericConstants.AnalysisMode.Empirical || modeConfig.getType() == ApplicationType.RohsPolymer);
		boolean isMultiBeam = (modeConfig.getBeamSettings() != null && modeConfig.getBeamSettings().size() > 1);
		
		return isEmpiricalBasedMode && isMultiBeam;
	}

	/**
	 * Replaces the stored configuration with the template. Standards are checked against the DB
	 * with the second argument true, blank beam times are filled from beam defaults, and the
	 * stored configuration and its models are deleted. The global model's params and
	 * excluded-curve standards are then linked by name to the standards of templateModels, and the
	 * template configuration is written. Returns false if the standard check fails or any step
	 * throws.
	 */
	public static boolean handleOverwriteCalibration(ModeConfiguration templateModeConfig, ModeConfiguration existingModeConfig, List<NGXModel> templateModels) {
		try {
			//Check and update the template's standards against the DB
			if (!StandardDiffItem.checkAndUpdateAllStandards(templateModeConfig, true, new XrfTemplateDiffController())) {
				return false;
			}
			
			// As a side effect this fills unset beam times in the template's settings, and it
			// returns the resulting times, comma-separated, for standards that lack their own.
			String defaultTestTimes = checkTestTime(templateModeConfig.getBeamSettings(), templateModeConfig.getType());
			
			for (NGXModel model : templateModeConfig.getModels()) {
				for (IStandard standard : model.getStandards()) {
					if ( StringUtils.isStringNull(standard.getBeamTimes())) {
						standard.setBeamTimes(defaultTestTimes);
					}
				}
			}
			
			//Delete existing model config and associated models
			if (existingModeConfig != null) {
				// Models are deleted one by one with their standard ids, then the configuration
				// itself is deleted with the standard ids of all its models.
				for (NGXModel model : existingModeConfig.getModels()) {
					SqliteDbObjLoader.getInstance().deleteModel(model, Utils.getStdIds(model));
				}
				
				SqliteDbObjLoader.getInstance().deleteModeConfiguration(existingModeConfig, Utils.getStdIds(existingModeConfig.getModels()));
			}
			
			//Link the global model's inverse matrix params and excluded curve standards to the template standards
			NGXModel inverseMatrixModel = MainFrame.isAlloyBasedMode() ? ModeConfigUtils.getModeConfigModel(templateModeConfig, "InverseMatrix") : templateModeConfig.getModels().get(0);
			
			if (inverseMatrixModel != null) {
				Map<String, NGXStandard> standardMap = new HashMap<String, NGXStandard>();
			
				Collection<InverseMatrixSetup> setups = inverseMatrixModel.getInverseMatrixSetups();
				Collection<EmpiricalCurve> curves = inverseMatrixModel.getEmpiricalCurves();
	
				// The name index is built from the templateModels argument, not from
				// templateModeConfig, and a duplicate name across models keeps the last standard
				// seen.
				if (templateModels != null) {
					for (NGXModel templateModel : templateModels) {
						Collection<? extends IStandard> templateStandards = templateModel.getStandards();
						if (templateStandards != null) {
							for (IStandard standard : templateStandards) {
								standardMap.put(standard.getName(), (NGXStandard)standard);
							}
						}
					}
				}
				
				for (InverseMatrixSetup setup : setups) {
					Collection<InverseMatrixParams> params = setup.getParams();
					
					// With an empty index the params are left as they are; otherwise every param
					// is relinked, and a name missing from the index sets null.
					if (params != null && !standardMap.isEmpty()) {
						for (InverseMatrixParams param : params) {
							param.setStandard(standardMap.get(param.getStandardName()));
						}
					}
				}
				
				//=============
				//Element beam priorities from the template are copied onto the global model for modes that support them
				Collection<ElementBeamPriority> elemBeamPriorities = inverseMatrixModel.getElementBeamPriorities();
				
				// The model's priorities are replaced by a fresh list holding the same entries,
				// only when the mode supports priorities and at least one priority exists.
				if (modeSupportsBeamPriority(templateModeConfig) && elemBeamPriorities != null && !elemBeamPriorities.isEmpty()) {
					Collection<ElementBeamPriority> elementBeamPriorities = new ArrayList<ElementBeamPriority>(elemBeamPriorities);
					inverseMatrixModel.setElementBeamPriorities(elementBeamPriorities);
				}
				
				//=============
				
				if ( curves != null ) {
					for ( EmpiricalCurve curve : curves ) {
						Collection<NGXStandard> excludedStandards = new ArrayList<NGXStandard>();
						
						// Each excluded name is looked up in the template standard index, and the
						// exclusion list is set only when the curve names at least one standard.
						for ( String name : curve.getExcludedStandardNames() ) {
							excludedStandards.add(standardMap.get(name));
						}
						
						if (!excludedStandards.isEmpty()) {
							curve.setStandardsToExclude(excludedStandards);
						}
					}
				}
			}
			
			// This runs before the template is written, so an Alloy configuration is seeded from
			// the template's beams if none is stored yet.
			handleCommonBeamsBetweenModes(templateModeConfig);
			
			SqliteDbObjLoader.getInstance().writeModeConfiguration(templateModeConfig);
			
			return true;
		} catch (Exception e) {
			EmpiricalCurveCreator.logger.error("", e);
		}
		
		return false;
	}
	
	/**
	 * Returns the first standard whose name equals stdName ignoring case, or null for a null
	 * collection or when nothing matches.
	 */
	public static IStandard getMatchingStandard(Collection<? extends IStandard> standards, String stdName) {
		if (standards != null) {
			for (IStandard standard : standards) {
				if (standard.getName().equalsIgnoreCase(stdName)) {
					return standard;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Case-insensitive name match that never matches the name Global, so a model called Global is
	 * not paired across modes; a null or empty list gives null.
	 */
	private static NGXModel getMatchingModel(List<NGXModel> models, String modelName) {
		if (models != null && !models.isEmpty()) {
			for (NGXModel model : models) {
				if (!"Global".equalsIgnoreCase(modelName) && model.getName().equalsIgnoreCase(modelName)) {
					return model;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Replaces each beam time of zero or less with the default for that application type and beam
	 * index, unless the default is the string -1, and returns all resulting times joined with
	 * commas. Example: times [0, 30.0] with a default of 20 for beam 0 give "20.0, 30.0". With a
	 * default of -1 they give "0.0, 30.0". Null settings give an empty string.
	 */
	private static String checkTestTime( List<BeamSettings> settings, ApplicationType applicationType ) {
		if ( settings == null ) {
			return "";
		}
		
		StringBuilder defaultTestTimes = new StringBuilder();
		
		for ( int x = 0; x < settings.size(); x++ ) {
			BeamSettings setting = settings.get(x);
			
			if ( setting.getTime() <= 0 ) {
				String defaultTime = ModeConfigManager.getInstance().getDefaultBeamTime(applicationType, x);
				
				if ( !defaultTime.equals("-1") ) {
					setting.setTime(Double.parseDouble(defaultTime));
					
					EmpiricalCurveCreator.logger.info(String.format("Test time not set for beam %s. Setting to default time %s seconds", setting.getName(), defaultTime));
				}
			}
			
			//Default test time to show the user that is shown is the ultimate defaulted test time
			if ( x > 0 ) {
				defaultTestTimes.append( ", " );
			}
			
			defaultTestTimes.append(setting.getTime());
		}
		
		return defaultTestTimes.toString();
	}
	
	/**
	 * Builds a name-to-id index of the standards, where a later standard with a duplicate name
	 * overwrites an earlier one; null or empty input gives an empty map.
	 */
	private static Map<String, Integer> getStdNameToIdMap(Collection<? extends IStandard> standards) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		
		if (standards != null && !standards.isEmpty()) {
			for (IStandard standard : standards) {	
				map.put(standard.getName(), standard.getId());
			}
		}
		
		return map;
	}
	
	/**
	 * Keys are stored standard ids and values are imported standard ids. The acquisition links of
	 * the stored standards are loaded, each link's standard id is rewritten to its imported
	 * counterpart, and the rewritten links are passed to shareAcquisitionsWithStandards. Example:
	 * {12 -> 45} turns a link for standard 12 into one for standard 45.
	 */
	private static void shareAcquisitions(Map<Integer, Integer> matchingStdIdsMap) {
		SqliteDbObjLoader dbObjLoader = SqliteDbObjLoader.getInstance();
		List<NGXStandardsToAcquisitions> stdsToAcqs = dbObjLoader.getStandardsAndAcquisitions(new ArrayList<Integer>(matchingStdIdsMap.keySet()));
		
		if (stdsToAcqs != null && !stdsToAcqs.isEmpty()) {
			for (NGXStandardsToAcquisitions stdToAcq : stdsToAcqs) {
				stdToAcq.setStandardId(matchingStdIdsMap.get(stdToAcq.getStandardId()));
			}
			
			dbObjLoader.shareAcquisitionsWithStandards(stdsToAcqs);
		}
	}
	
	/**
	 * Reloads the imported configuration from the DB by type and name, so its standard ids are
	 * stored ids. For each application type that shares data with it, loads that type's
	 * configuration (named after the type), pairs models and then standards by name, and shares
	 * the stored standards' acquisitions with the imported ones. Each application type gets its
	 * own id map, and nothing happens when the reloaded configuration has no models.
	 */
	public static void shareAcquisitions(ModeConfiguration importedModeConfig) {
		SqliteDbObjLoader dbObjLoader = SqliteDbObjLoader.getInstance();
		importedModeConfig = (importedModeConfig != null ? dbObjLoader.getModeConfiguration(importedModeConfig.getType(), importedModeConfig.getName()) : null);
		List<NGXModel> importedModels = (importedModeConfig != null ? importedModeConfig.getModels() : null);
		
		if (importedModels == null || importedModels.isEmpty()) {
			return;
		}
		
		List<ApplicationType> sharedAppTypes = Utils.getSharedAppTypes(importedModeConfig.getType(), false);
		
		for (ApplicationType appType : sharedAppTypes) {
			ModeConfiguration existingModeConfig = dbObjLoader.getModeConfiguration(appType, appType.name());
			List<NGXModel> existingModels = (existingModeConfig != null ? existingModeConfig.getModels() : null);
			
			if (existingModels == null || existingModels.isEmpty()) {
				continue;
			}
			
			Map<Integer, Integer> matchingStdIdsMap = new HashMap<Integer, Integer>();
			
			for (NGXModel importedModel : importedModels) {
				NGXModel matchingExistingModel = getMatchingModel(existingModels, importedModel.getName());
				
				if (matchingExistingModel != null) {
					Map<String, Integer> stdNameToIdMap = getStdNameToIdMap(matchingExistingModel.getStandards());
					Collection<? extends IStandard> importedStds = importedModel.getStandards();
					
					// Standards present on only one side are skipped, so acquisitions move only
					// between same-named pairs.
					if (!stdNameToIdMap.isEmpty() && importedStds != null && !importedStds.isEmpty()) {
						for (IStandard importedStd : importedStds) {
							Integer id = stdNameToIdMap.get(importedStd.getName());
							
							if (id != null) {
								matchingStdIdsMap.put(id, importedStd.getId());
							}
						}
					}
				}
			}
			
			if (!matchingStdIdsMap.isEmpty()) {
				shareAcquisitions(matchingStdIdsMap);
			}
		}
	}
	
	/**
	 * Collects the standard with the same name, ignoring case, from each model of every sharing
	 * application type's configuration, except the standard's own model, compared by id. Null
	 * input gives an empty list, and the standard must belong to a model because its model id is
	 * read.
	 */
	public static List<IStandard> getStandardsToShareWith(IStandard standard) {
		List<IStandard> standardList = new ArrayList<IStandard>();
		
		if (standard == null) {
			return standardList;
		}
		
		List<ApplicationType> sharedAppTypes = Utils.getSharedAppTypes(standard.getType(), false);
		SqliteDbObjLoader dbObjLoader = SqliteDbObjLoader.getInstance();
		
		for (ApplicationType appType : sharedAppTypes) {
			ModeConfiguration existingModeConfig = dbObjLoader.getModeConfiguration(appType, appType.name());
			
			if (existingModeConfig == null) {
				continue;
			}
			
			List<NGXModel> models = existingModeConfig.getModels();
			
			if (models == null || models.isEmpty()) {
				continue;
			}
			
			for (NGXModel model : models) {
				if (model.getId() != standard.getModel().getId()) {
					IStandard matchingStd = getMatchingStandard(model.getStandards(), standard.getName());
					
					if (matchingStd != null) {
						standardList.add(matchingStd);
					}
				}
			}
		}
		
		return standardList;
	}
}
