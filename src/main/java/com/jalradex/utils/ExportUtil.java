/*
 * Converts the spectra attached to an analysis result into point series, and exports or imports
 * calibration templates as JSON. For export, the user picks mode configurations in a modal dialog
 * and chooses a file. A background task then copies the inverse matrix standard names into their
 * params, rounds empirical curve region ranges, fills in missing standard beam times and drops
 * shared alloy beams, and Gson writes the whole selection. Import reads an array of mode
 * configurations and checks each one's type, units, beam names and inverse matrix references. It
 * asks on the Swing thread whether to append or overwrite, then hands the data to
 * TemplateImportUtils.
 */
package com.jalradex.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.AttachmentConstants;
import com.jalradex.MainFrame;
import com.jalradex.StringUtils;
import com.jalradex.components.ChooseModelPanel;
import com.jalradex.controllers.DisplaySettingsController;
import com.jalradex.events.SelectedModelTypeEvent;
import com.jalradex.io.ExcludeFromExportStrategy;
import com.jalradex.math.Point;
import com.jalradex.ngdata.Attachment;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.InverseMatrixParams;
import com.jalradex.ngdata.InverseMatrixSetup;
import com.jalradex.ngdata.ModeConfigManager;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.SpectraEntity;
import com.jalradex.ngdata.Spectrum;
import com.jalradex.ngdata.model.IAnalysisResult;
import com.jalradex.ngdata.model.IAttachment;
import com.jalradex.ngdata.model.IStandard;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.lang3.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportUtil
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ExportUtil.class);

    /**
     * Builds one SpectraEntity per Spectra attachment whose data has at least one channel. Channel
     * i becomes the point ((slope*i + offset)/1000, counts/liveTime). For example, offset 20,
     * slope 10 and channel 100 give x = 1.02.
     */
    public static List<SpectraEntity> getSpectraEntitiesFromAnalysisResult(IAnalysisResult result) {
        List<SpectraEntity> spectraEntities = new ArrayList<SpectraEntity>();

          List<IAttachment> listOfSpectraAttachments = result.getAttachmentsByType(AttachmentConstants.AttachmentType.Spectra);
          for (IAttachment attachment : listOfSpectraAttachments) {
            List<Point> points = new ArrayList<Point>();
            // The cast requires every Spectra attachment of the result to be an Attachment
            // instance.
            Spectrum spectrum = SpectraUtil.getUserSpectra ( (Attachment) attachment);
            String beamName = attachment.getBeamName();
            double[] rawData = spectrum.getData();
            // The coefficient array must hold at least two entries: index 0 is the offset and
            // index 1 the slope.
            double slope  = spectrum.getCoefficients()[1];
            double offset  = spectrum.getCoefficients()[0];
            double liveTime = spectrum.getLiveTime();
            for (int i = 0; i < rawData.length; ++i) {
                double xVal = (slope*i + offset)/1000.0;
                double yVal = rawData[i] /liveTime;
                // A live time of zero makes the division give Infinity, or NaN for 0/0. Such
                // values are written as 0, so every point keeps a finite count rate.
                if(!Double.isFinite(yVal))
                {
                    yVal=0;
                }
                Point point = new Point(xVal, yVal);
                points.add(point);
            }
            // A spectrum with an empty data array yields no points, so that attachment adds no
            // entity.
            if (!points.isEmpty()) {
                SpectraEntity spectra = new SpectraEntity(beamName, points);
                spectraEntities.add(spectra);
            }
        }
        return spectraEntities;
    }

    /**
     * Exclude non-v2 properties from empirical curves in exported calibrations
     */
    public static class EmpiricalCurveExclusionStrategy implements com.google.gson.ExclusionStrategy
    {
        /**
         * The application type this strategy was built for; it decides which EmpiricalCurve fields
         * survive serialization.
         */
        private final ApplicationType mAppType;

        public EmpiricalCurveExclusionStrategy(ApplicationType appType)
        {
            mAppType = appType;
        }

        /**
         * Whole classes are never skipped here; only the field filter below applies.
         */
        @Override
        public boolean shouldSkipClass(Class<?> clazz)
        {
            return false;
        }

        /**
         * Only fields declared on EmpiricalCurve are affected, and only when FPComputeProcess
         * reports V2 support for the type. For RohsAlloy, atomicElement and beamIndex are kept;
         * any other type keeps only atomicElement. Fields of every other class pass through
         * untouched.
         */
        @Override
        public boolean shouldSkipField(FieldAttributes f)
        {
            boolean skip = false;
            // If version 2 FP calculations are supported, only export the atomic element
            // (and the beam index for RoHS alloy)
            if ( f.getDeclaringClass() == EmpiricalCurve.class &&
                FPComputeProcess.isV2FpSupported( mAppType ) )
            {
                if ( mAppType == ApplicationType.RohsAlloy )
                {
                    skip = !(f.getName().equals("atomicElement") || f.getName().equals("beamIndex"));
                }
                else
                {
                    skip = !(f.getName().equals("atomicElement"));
                }
            }
            return skip;
        }
    }
    
    /**
     * Drives the whole export. The selection dialog and the file chooser both run before any work
     * starts, and either can end the export early with nothing written.
     */
    public static void doExportCalibrationTemplate() 
    {
    	// Offers only the mode configurations of the currently running application type.
    	List<ModeConfiguration> models = SqliteDbObjLoader.getInstance().getModeConfigurationForType(MainFrame.mAppType);
        JDialog dialog = DialogManager.borrowAModalDialog();
        ChooseModelPanel chooseModelPanel = new ChooseModelPanel(models);
        chooseModelPanel.setDialog(dialog);
        chooseModelPanel.setPreferredSize(new Dimension(300, 500));
        dialog.setModal(true);
        dialog.setTitle("Choose Model");
        dialog.setContentPane(chooseModelPanel);
        dialog.pack();
        dialog.setLocationRelativeTo(MainFrame.mLayeredPane);
        // A modal dialog's setVisible blocks until it closes, so the selection read below is the
        // user's final choice.
        dialog.setVisible(true);//block here               
        // The dialog goes back to the manager's pool once closed; the panel still holds the
        // selection.
        DialogManager.returnsADialog( dialog);
        final ArrayList<ModeConfiguration> selectedModel = chooseModelPanel.getSelectedModels();
        // Closing the dialog without selecting anything exports nothing and shows no message.
        if(selectedModel == null || selectedModel.size() == 0){
            return;
        }
        String saveAsName = "CalibrationTemplate.json";
    	// A single selection prefixes its name, so a model named Default suggests
    	// Default_CalibrationTemplate.json; several selections keep the plain name.
    	if(selectedModel != null && selectedModel.size() == 1) {
    		saveAsName = selectedModel.get(0).getName() +"_"+saveAsName;
    	}
        JFileChooser chooser = new JFileChooser(MainFrame.mConfigs.lastExportDirectory);
        chooser.setSelectedFile(new File(saveAsName));        
        int retrival= chooser.showSaveDialog(MainFrame.mLayeredPane); 
        if(retrival!=JFileChooser.APPROVE_OPTION)
            return; 
        // Stores the chosen file's path as the next starting location of the chooser.
        MainFrame.mConfigs.lastExportDirectory = chooser.getSelectedFile().getPath();
        final File outFile = chooser.getSelectedFile();
        // The Gson work and the file write happen in onBackground; onAfter reports the outcome
        // based on the success flag.
        BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane) 
        {
            // Becomes true only after the JSON is written without an IOException; onAfter reads
            // it.
            boolean success = false;
            String errMsg="";
            // When this holds text, onAfter shows it under an "Export Report" heading instead of
            // the plain confirmation.
            final StringBuilder log = new StringBuilder();

            @Override
            public void onBefore() 
            {
                super.onBefore();
                mLoadingPane.mLabel.setText("Generating calibration template ...");
            }

            @Override
            public void onBackground() 
            {
                // Nulls are written, and NaN or Infinity are allowed (Gson otherwise throws on
                // them). Maps with complex keys are written as key/value arrays. A field or class
                // is skipped when any one of the three strategies says so.
                final Gson gson = new GsonBuilder().serializeNulls().
                        serializeSpecialFloatingPointValues().
                        setPrettyPrinting().
                        enableComplexMapKeySerialization().
                        setExclusionStrategies(new EmpiricalCurveExclusionStrategy(MainFrame.mAppType),
                                               new ExcludeFromExportStrategy(),
                                               new RangeExclusionStrategy()).
                        create();

                // The edits below are made on the objects reached through the selection, before
                // Gson writes that same selection.
                for(final ModeConfiguration modeConfig: selectedModel)
                {
                    Collection<NGXModel> models = modeConfig.getModels();
                    if (models != null && !models.isEmpty())
                    {
                        for (NGXModel model: models)
                        {
                            // Inverse matrix setups and empirical curves are only prepared for non-alloy models
                            // and for the alloy inverse matrix model
                            if (!model.getType().isAlloyType() || model.getName().equalsIgnoreCase("InverseMatrix"))
                            {
                                Collection<InverseMatrixSetup> setups = model.getInverseMatrixSetups();
                                if (setups != null && !setups.isEmpty())
                                {
                                    // Update the standard name in case the standard has changed. It is used to link the parent
                                    // standard to the correct child standard during import.
                                    for(InverseMatrixSetup setup: setups)
                                    {
                                        Collection<InverseMatrixParams> params = setup.getParams();
                                        if ( params != null )
                                        {
                                            for (InverseMatrixParams param: params) {
                                                final NGXStandard standard = param.getStandard();
                                                // Each param must have a standard. Its current name
                                                // is stored so the import can match params to
                                                // standards by name, which hasValidIMSetup checks.
                                                param.setStandardName( standard.getName() );
                                            }
                                        }
                                    }
                                    model.setInverseMatrixSetups(setups);
                                }

                                Collection<EmpiricalCurve> curves = model.getEmpiricalCurves();
                                if (curves != null && !curves.isEmpty())
                                {
                                    // updating the regions to round to 2 digits
                                    for(EmpiricalCurve curve: curves)
                                    {
                                        curve.getStandardsToExclude();
                                        // Numerator and denominator regions are gathered into one
                                        // new list so both get rounded. The list copies
                                        // references, so setRange changes the curve's own regions.
                                        Collection<EmpiricalCurveRegion> curveRegions = new ArrayList<EmpiricalCurveRegion>(curve.getNumerator());
                                        curveRegions.addAll(curve.getDenominator());
                                        for(EmpiricalCurveRegion region: curveRegions)
                                        {
                                            Range<Double> range=region.getRange();
                                            if(range!=null){
                                                // BigDecimal.valueOf goes through the decimal string
                                                // of the double, so 1.235 rounds HALF_UP to 1.24 and
                                                // 1.234 to 1.23.
                                                double min=BigDecimal.valueOf(range.getMinimum().doubleValue()).setScale(2, RoundingMode.HALF_UP).doubleValue();
                                                double max=BigDecimal.valueOf(range.getMaximum().doubleValue()).setScale(2, RoundingMode.HALF_UP).doubleValue();
                                                // Range.between orders its two ends itself. Ends
                                                // that round to the same value give a single-point
                                                // range.
                                                region.setRange( Range.between(Double.valueOf(min), Double.valueOf(max)));
                                            }
                                        }
                                        // Sorted only after all of the curve's ranges are rounded.
                                        curve.sortRegions();
                                    }
                                    model.setEmpiricalCurves(curves);
                                }
                            }

                            Collection<? extends IStandard> standards = model.getStandards();
                            if (standards != null && !standards.isEmpty())
                            {
                                // Standards without beam times get the beam times of the mode configuration
                                String modelBeamTimes = null;
                                for (IStandard standard: standards)
                                {
                                    if (StringUtils.isEmptyString(standard.getBeamTimes()))
                                    {
                                        if (modelBeamTimes == null)
                                        {
                                            List<BeamSettings> beamSettings = modeConfig.getBeamSettings();
                                            if (beamSettings != null && !beamSettings.isEmpty())
                                            {
                                                StringBuilder sb = new StringBuilder();
                                                for (BeamSettings settings: beamSettings)
                                                {
                                                    // Joins the beam times with ", ", so three beams
                                                    // give three formatted times separated by commas.
                                                    if (sb.length() > 0)
                                                    {
                                                        sb.append(", ");
                                                    }
                                                    sb.append(Utils.prettyFormatDouble(settings.getTime()));
                                                }
                                                modelBeamTimes = sb.toString();
                                            }
                                        }
                                        standard.setBeamTimes(modelBeamTimes);
                                    }
                                }
                                model.setStandards(standards);
                            }
                        }
                    }
                    // Runs for every selected configuration, even one without models.
                    List<BeamSettings> beamSettings = modeConfig.getBeamSettings();
                    if (beamSettings != null)
                    {
                        List<String> sharedBeamNames = ModeConfigManager.getInstance().getSharedAlloyBeams(modeConfig.getType());
                        if (sharedBeamNames != null)
                        {
                            // Beams named in the shared alloy list for this configuration's type
                            // are removed from the list that is exported.
                            beamSettings.removeIf(beamSetting -> sharedBeamNames.contains(beamSetting.getName()));
                            modeConfig.setBeamSettings(beamSettings);
                        }
                    }

                }

                // The writer is closed by try-with-resources. On an IOException the error is
                // logged and success stays false.
                try (FileWriter fileWriter = new FileWriter(outFile))
                {
                    gson.toJson(selectedModel, fileWriter);
                    fileWriter.flush();
                    fileWriter.close();
                    success = true;
                } 
                catch (IOException e) 
                {
                    LOGGER.error("Error", e);
                }
            }

            @Override
            public void onAfter() 
            {
                super.onAfter();
                if(success) 
                {
                	// An empty log means a plain confirmation.
                	if(log.length() == 0) 
                    {
	                    MainFrame.showMessageDialog("Calibration template exported");
                	}
                    else 
                    {
                    	log.insert(0, "Export Report:\n");
                        MainFrame.showMessageDialog(log.toString());
                    }
                } 
                else 
                {
                    // Shown whenever the write did not complete.
                    MainFrame.showMessageDialog("Calibration template export failed:\n" + errMsg);
                }
            }
         
        });
    }
    
    /**
     * Drives the whole import. File selection happens here; all parsing, validation, confirmations
     * and saving run in the background task.
     */
    public static void doImportCalibrationTemplate() {

	    JFileChooser chooser= new JFileChooser(MainFrame.mConfigs.lastExportDirectory); 
	    chooser.setMultiSelectionEnabled(false);	 
	    // The filter accepts files ending in json or lnk.
	    chooser.setFileFilter(new FileNameExtensionFilter("json", "json", "lnk"));
	    int retrival= chooser.showOpenDialog(MainFrame.mLayeredPane); 
	    if(retrival!=JFileChooser.APPROVE_OPTION)
	        return; 
	    // Stores the folder containing the chosen file as the next starting location.
	    MainFrame.mConfigs.lastExportDirectory = chooser.getSelectedFile().getParent();
	    File file = chooser.getSelectedFile();	    
	    final BackgroundTask bg = new OverlayLoadingBackgroundTask(MainFrame.mLayeredPane, null, null, 1f, 0) {

            boolean success = false;
            // Set by the append/overwrite dialog; true means append was chosen.
            boolean isAppend = false;
            // Set when the user cancels a confirmation. onAfter then shows no failure message.
            boolean isCanceled = false;
            String errorMsg = ""; //use this to show messages to users
	        @Override
	        public void onBefore() 
	        {
	            super.onBefore();
	            mLoadingPane.mLabel.setText("Importing Template ...");
	        }
	     
	        @Override
	            public void onBackground() 
	        {
	        	// The reader is closed by try-with-resources. Any exception lands in the catch
	        	// below, which supplies a generic message if none was set.
	        	try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(file)))) {
					// Shares the Comparator exclusion with export, so Gson does not try to rebuild
					// the comparator inside a Range.
					final Gson gson =  new GsonBuilder().serializeNulls().
						serializeSpecialFloatingPointValues().setExclusionStrategies(new RangeExclusionStrategy()).
						setPrettyPrinting().create();

					// The file must hold a JSON array of mode configurations, the shape that
					// export writes.
					final ModeConfiguration templateModeConfigurations[] = gson.fromJson(reader, ModeConfiguration[].class);
					for(ModeConfiguration templateModeConfig : templateModeConfigurations){
						// Reset for each configuration, so the final value reflects the last one
						// reached. If the second of two configurations fails a check, success ends
						// false even though the first was saved.
						success = false;
				    	// An existing configuration is matched by type and name; null means the
				    	// template creates a new one.
				    	final ModeConfiguration existingModeConfig =SqliteDbObjLoader.getInstance().getModeConfiguration(templateModeConfig.getType(), templateModeConfig.getName());
				    	final List<NGXModel> existingModels = (existingModeConfig != null) ? existingModeConfig.getModels(): null;
				    	final boolean modelsExist = (existingModels != null && !existingModels.isEmpty());
				    	final ApplicationType appType = MainFrame.mAppType;
		
						// Any return inside this loop ends the whole import, and later
						// configurations in the file are not processed.
						if(appType != templateModeConfig.getType()){
							errorMsg = "Incompatible template "+templateModeConfig.getType()+" with mode "+appType.name();
							return;
						}
						if (!TemplateImportUtils.canTemplateBeImported(templateModeConfig.getType(), templateModeConfig.getName())) {//Multiple mode configurations are not allowed for certain modes
			                errorMsg = "multiple mode configurations not allowed for mode : "+templateModeConfig.getType();
							return;
						}
						boolean isUnitValid = TemplateImportUtils.validateUnits( templateModeConfig.getModels() );
						if(!isUnitValid){
			                errorMsg = "Invalid units format";
							return;
						}
						// Runs before units are set and before saving. It requires non-null beam
						// settings, models and standards, or the resulting exception becomes
						// "Config file read error."
						ExportUtil.propagateAppType(templateModeConfig);

						//replaces template units to mode units
				        final List<NGXModel> allModels = templateModeConfig.getModels();
                        if ( allModels != null ) {
                            for ( final NGXModel ngxModel : allModels ) {
                                TemplateImportUtils.setUnitsForStandards( ngxModel );
                            }
                        }
						//Check if beam names in template match actual beam names defined in the hardware config
						//If there is a mismatch, issue a warning to the user and do not allow appending
						boolean allowAppend = true;
						// A beam mismatch that is not an allowed exception ends the import. An
						// allowed mismatch asks for confirmation when models exist, and in either
						// case disables append.
						final List<String> actualBeamNames = TemplateImportUtils.getBeamNamesFromBeamSettings( templateModeConfig.getBeamSettings() );
						if(!TemplateImportUtils.checkForExpectedBeamNames(templateModeConfig.getType(), actualBeamNames)) {
							if(!TemplateImportUtils.checkForAllowedBeamMismatch(templateModeConfig.getType(), actualBeamNames)) {
								errorMsg = "\nExpected and actual beam names mismatch in " +templateModeConfig.getType() + " mode.";
								if(templateModeConfig.getType()==ApplicationType.Alloy ) {
									errorMsg = errorMsg +"\nCheck that hardware.cfg multipleBeamSupportEnabled matches template beams." ;
								}
								return;
							}
							if(modelsExist) {
								// invokeAndWait shows the dialog on the event dispatch thread and
								// blocks this background thread until it closes, so isCanceled is
								// set before it is read.
								SwingUtilities.invokeAndWait(()->
				    				{
				    					final String[] optionBtns = new String[] {"Overwrite", "Cancel"};
				    					int userChoice = JOptionPane.showOptionDialog(MainFrame.mLayeredPane, 
				    						"WARNING: Expected and actual beam names mismatch in " +templateModeConfig.getType() + " mode.",
				    						"Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
	                                       null,  optionBtns, "Cancel");
	
				    					// Index 1 is the Cancel button; -1 means the dialog was
				    					// closed without a choice.
				    					if( userChoice==1 || userChoice==-1) {
				    						isCanceled=true;
				    					}
				    				});//invokeAndWait
								if(isCanceled) return;
							}
							allowAppend = false;
						}
						final List<NGXModel> templateModels = templateModeConfig.getModels();
						// Rejects the template when an inverse matrix param names a standard that
						// the inverse matrix model lacks.
						if(!ExportUtil.hasValidIMSetup(templateModels) ) {
							errorMsg = "invalid IM params";  //TODO, internationalization of error msg
							return;
						}
						for(NGXModel model: templateModels) {
							final Collection<EmpiricalCurve>  curves = model.getEmpiricalCurves();
							if(curves!= null)
								for(EmpiricalCurve curve: curves) {
									// A curve without a name takes the symbol of its element,
									// looked up by atomic number.
									if(StringUtils.isEmptyString(curve.getName())) {
										final AtomicElement elem = AtomicElement.getElementByAtomicNum(curve.getAtomicElement());
										curve.setName(elem.symbol);
									}
								}
						}
						if(existingModeConfig!=null) {
							// Overwrite is forced when beams mismatched or the existing
							// configuration has no models. Only an existing configuration with
							// models and matching beams lets the user choose append.
							final boolean forceOverwrite = !allowAppend || !modelsExist;
							if(!forceOverwrite) {
			    				//file choose import type : overwrite/append

								SwingUtilities.invokeAndWait(()->
				    				{
				    					final String[] sqliteBtns = new String[] {"Append", "Overwrite", "Cancel"};
				    					int responseImportType = JOptionPane.showOptionDialog(MainFrame.mLayeredPane, "WARNING: The following actions can make permanent changes to existing calibration.",
			                                   "Confirmation", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
			                                   null,  sqliteBtns, "Cancel");
				    					// Index 2 is Cancel and -1 a closed dialog; otherwise
				    					// index 0 (Append) sets isAppend and index 1 means
				    					// overwrite.
				    					if( responseImportType==2 || responseImportType==-1) {
				    						isCanceled=true;
				    					}
				    					else {
				    						isAppend = responseImportType==0;
				    					}
				    				});//invokeAndWait
								if(isCanceled) return;
							}
							//File formats should already been verified at this point
							if(!forceOverwrite &&  isAppend) {
								success =  TemplateImportUtils.handleAppendCalibration(existingModeConfig, templateModeConfig, existingModels, false);
							}
							else 
							{
								success =  TemplateImportUtils.handleOverwriteCalibration(templateModeConfig,  existingModeConfig, templateModels);
							}
						}
						else
						{
							success =  TemplateImportUtils.handleOverwriteCalibration(templateModeConfig,  null, templateModels);
						}

						if(success){
							// Uses the first model's unit and dimension for the display settings.
							// An empty model list throws here and ends in the catch.
							if(templateModels.get(0)!=null) {
								String unit=templateModels.get(0).getUnit();
								String dimension=templateModels.get(0).getDimension();
								DisplaySettingsUtils.updateDisplaySettingsPreferences(appType, templateModeConfig.getName(), dimension,unit, new DisplaySettingsController());

							}
							//share data 
							TemplateImportUtils.shareAcquisitions(templateModeConfig);
							// Multiple-model types also get a directory for the configuration.
							if(appType.isMultipleModelType()) {
								ModeConfigUtils.createModeConfigurationDirectory(templateModeConfig);
							}

						}
					}//for each template mode config
					
				}  //TODO need better exception handling for importing template
				catch (Exception e)
				{
					LOGGER.error("",e);
					// Keeps any specific message set before the exception.
					if(errorMsg.isEmpty()) { //something wrong happened and no err msg
						errorMsg = "Config file read error.";
					}
				}
				
	        }

	        @Override
	        public void onAfter() 
	        {
	            super.onAfter();
	            if(success) {
	                MainFrame.showMessageDialog("Template Imported");
	                // Broadcasts the current application type so listeners can refresh after the
	                // import.
	                MainFrame.sendGlobalEvent( new SelectedModelTypeEvent( MainFrame.mAppType, this ) );
	            } else {
                	// A canceled import ends silently.
                	if(!isCanceled) {
            		StringBuilder sb = new StringBuilder("Template Import Failed");
            		if(!StringUtils.isEmptyString(errorMsg)) {
            			sb.append(" for : ").append(errorMsg);
            		}
            		MainFrame.showMessageDialog(sb.toString());
                	}
	            }
	        }
	    };

	    BackgroundTask.runBackgroundTask(bg);

    }
    
    /**
     * If there is an inverse matrix model, it must have standards and every inverse matrix param
     * must refer to one of those standards by name
     * @param models
     * @return  true if models have valid IM data
     */
    private static boolean hasValidIMSetup(final List<NGXModel> models) {
    	// Only the first model named InverseMatrix (ignoring case) is checked. No such model, or
    	// no setups, counts as valid; a null standards collection is invalid. For example,
    	// standards A and B with params naming A and C fail at C.
    	NGXModel imModel = null;
    	Map<String, NGXStandard> stdMap = null;
    	for(NGXModel model: models) {
			if(model.getName().equalsIgnoreCase("InverseMatrix")) {
				imModel = model;
				stdMap = new HashMap<String, NGXStandard>();
			    final Collection<? extends IStandard> stds = model.getStandards();
			    if(stds==null) return false;
			    
			    for(IStandard std: stds) {
			    	// Duplicate standard names collapse to one key, and only the keys are used for
			    	// the check.
			    	stdMap.put(std.getName(), (NGXStandard) std);
			    }
			    break;
			}
		}
    	if(imModel!=null) {
    		final Collection<InverseMatrixSetup> imSetups = imModel.getInverseMatrixSetups();
    		if(imSetups!=null) {
	    		for(InverseMatrixSetup imSetup : imSetups) {
	    			final  Collection<InverseMatrixParams> imParams = imSetup.getParams();
	    			if(imParams!=null) {
	    				for(InverseMatrixParams imParam: imParams) {
	    					// stdMap is non-null here, because it is created whenever imModel is
	    					// set.
	    					if(!stdMap.containsKey(imParam.getStandardName())) {
	    						return false;
	    					}
	    				}
	    			}
	    		}
    		}
    	}
    	return true;
    }
    /**
     * This class is used to skip serialization of Comparator, such as the one held by Apache Commons Range 
     *
     */
    static class RangeExclusionStrategy implements ExclusionStrategy
    { 
        /**
         * Fields are never skipped by name; only the class check below applies.
         */
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return false;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {       
            // Matches by equality, so only a type that is exactly the Comparator interface is
            // skipped, such as a field declared with that type.
            return clazz.equals(Comparator.class) ;
        }
    }
    /**
     * Propagates consistent type information for details related to ModeConfiguration.
     * 
     * @param modeConfiguration to assign the type to all related details
     */
    private static void propagateAppType(final ModeConfiguration modeConfiguration){
    	// Gives every beam setting, every model and every model's standards the configuration's
    	// own type. A null beam settings list, model list or standards collection throws a
    	// NullPointerException.
    	final ApplicationType type = modeConfiguration.getType();
    	final List<BeamSettings> params = modeConfiguration.getBeamSettings();
    	for( final BeamSettings param : params ){
    		param.setType( type );
    	}
    	final List<NGXModel> models = modeConfiguration.getModels();
    	for( final NGXModel model : models ){
    		model.setType( type );
    		final Collection<? extends IStandard> standards = model.getStandards();
    		for( final IStandard standard : standards ){
    			standard.setType( type );
    		}
    	}
    }
}
