/*
 * Static helpers shared by the UI and data layers. Validators check Swing text fields against
 * regexes or number parsing, paint the field white on success and red on failure, and return -1 as
 * the failure value. Other groups build JFreeChart markers, make field-by-field copies of curve
 * regions and of acquisitions (the latter saved through SqliteDbObjLoader together with any stored
 * result), and resolve formulas, grades, display units and RoHS sub-types for an analysis result.
 * configureResultDisplaySettings combines getGrade, getDefaultDisplayUnit and getOriginalFormulas
 * to fill a ResultsPanel. The only fields are the three pattern constants, so no state is shared
 * between calls.
 */
package com.jalradex.utils;

import com.formdev.flatlaf.ui.FlatTextBorder;
import com.google.common.collect.Lists;
import com.google.common.math.DoubleMath;
import com.jalradex.ActionLevelResult;
import com.jalradex.ApplicationType;
import com.jalradex.Dimension;
import com.jalradex.DisplaySettingsParams;
import com.jalradex.MainFrame;
import com.jalradex.RohsType;
import com.jalradex.StringUtils;
import com.jalradex.Unit;
import com.jalradex.controllers.DisplaySettingsController;
import com.jalradex.exception.ConfigFileException;
import com.jalradex.exception.DisplayUnitNotFoundException;
import com.jalradex.export.NgExportUtils;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.ModeConfigManager;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.model.IAnalysisResult;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IDisplaySettings;
import com.jalradex.ngdata.model.IFormula;
import com.jalradex.ngdata.model.IGrade;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.serialize.GradeLibFile;
import com.jalradex.view.ResultsPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

public class Utils {

    /**
     * These patterns accept only unsigned digit groups separated by commas, with optional
     * whitespace around them, so " 10 , 20 , 5 " matches while "-1,2,3" and "1.5,2,3" do not.
     * Because matches() must consume the whole string, the reluctant +? quantifier still takes
     * every digit.
     */
    private static final String POSITION_XYZ_PATTERN = "^\\s*(\\d+?)\\s*,\\s*(\\d+?)\\s*,\\s*(\\d+?)\\s*$";
    private static final String POSITION_XY_PATTERN = "^\\s*(\\d+?)\\s*,\\s*(\\d+?)\\s*$";
    /**
     * Despite its name this pattern also accepts "0". validateZeroOrGreater and
     * validateOneOrGreater therefore differ only in the value check made after parsing.
     */
    private static final String POSITIVE_INT = "^\\s*(\\d+?)\\s*$";

    /**
     * The pattern is compiled on every call. Only the field colour and the boolean report the
     * outcome; the coordinates are not parsed or returned.
     */
    public static boolean validePositionXYZ(JTextField txtField) {
        Pattern pattern = Pattern.compile(POSITION_XYZ_PATTERN);
        if (pattern.matcher(txtField.getText()).matches()) {
            txtField.setBackground(Color.white);
            return true;
        }
        txtField.setBackground(Color.red);
        return false;
    }

    public static boolean validePositionXY(JTextField txtField) {
        Pattern pattern = Pattern.compile(POSITION_XY_PATTERN);
        if (pattern.matcher(txtField.getText()).matches()) {
            txtField.setBackground(Color.white);
            return true;
        }
        txtField.setBackground(Color.red);
        return false;
    }

    /**
     * Float.parseFloat trims the text and accepts forms such as "1e3", so "1e3" returns 1000.0.
     * "NaN" fails the >= 0 test and turns the field red. A return of -1 cannot clash with an
     * accepted value, because every accepted value is at least 0.
     */
    public static float validateZeroPositiveNum(JTextField txtField) {
        try {
            float val = Float.parseFloat(txtField.getText());
            if (val >= 0) {
                txtField.setBackground(Color.white);
                return val;
            }
        } catch (NumberFormatException e) {/*ignore*/}

        txtField.setBackground(Color.red);
        return -1;
    }

    /**
     * The helper paints the field white when the text matches, and this method adds red for a -1
     * result. A digit string too large for an int first turns white in the helper and then red
     * here.
     */
    public static int validateZeroOrGreater(JTextField txtField) {
        int value = validateZeroOrGreaterWithoutColoring(txtField);
        if(value == -1){
            txtField.setBackground(Color.red);
            return -1;
        }
        return value;
    }

    /**
     * Despite the name, a matching field is still set to white. Only the red failure colouring is
     * left out, so a failed field keeps whatever colour it already had. A matching but
     * out-of-range number, such as 99999999999, also returns -1 with the field left white.
     */
    public static int validateZeroOrGreaterWithoutColoring(JTextField txtField) {
        Pattern pattern = Pattern.compile(POSITIVE_INT);
        if (pattern.matcher(txtField.getText()).matches()) {
            txtField.setBackground(Color.white);
            return getStringToInt(txtField.getText());
        }
        return -1;
    }
    
    /**
     * Sets a red line border on the specified {@link JTextField} when
     * isAlertBorder is true, otherwise restores the default text border
     * 
     * @param textField
     * @param isAlertBorder
     */
    public static void createRedBorder(JTextField textField, boolean isAlertBorder) {
        // The alert border is a 2-pixel, rounded line border in MainFrame.NIST_LINE_COLOR.
        // FlatTextBorder is the FlatLaf text-field border, used to put the normal look back.
        if (isAlertBorder) {
            textField.setBorder(BorderFactory.createLineBorder(MainFrame.NIST_LINE_COLOR, 2, true));
        }
        else {
            textField.setBorder(new FlatTextBorder());
        }
    }

    /**
     * For "0" the pattern matches but the value fails the > 0 check, so the field turns red and -1
     * is returned. An out-of-range number follows the same path, because getStringToInt yields -1.
     */
    public static int validateOneOrGreater(JTextField txtField) {
        Pattern pattern = Pattern.compile(POSITIVE_INT);
        if (pattern.matcher(txtField.getText()).matches()) {
            int val = getStringToInt(txtField.getText());
            if (val > 0) {
                txtField.setBackground(Color.white);
                return val;
            }
        }

        txtField.setBackground(Color.red);
        return -1;
    }

    /**
     * The trim is needed because the patterns allow surrounding whitespace, which Integer.parseInt
     * rejects. A parse failure, for example a value above Integer.MAX_VALUE, maps to -1, and the
     * callers treat -1 as invalid.
     */
    private static int getStringToInt(String valStr) {
        String val = valStr.trim();
        try {
            return Integer.parseInt(val);
        } catch (Exception ex) {
            return -1;
        }
    }

    public static IntervalMarker createMarker(double min, double max) {
        return createIntervalMarker(min, max, "");
    }

    /**
     * The band is translucent green (alpha 64 of 255) with a blue label inset by 10 pixels on each
     * side.
     */
    public static IntervalMarker createIntervalMarker(double min, double max, String label) {
        IntervalMarker marker = new IntervalMarker(min, max);
        marker.setPaint(new Color(0, 255, 0, 64));
        marker.setLabel(label);
        marker.setLabelPaint(Color.blue);
        marker.setLabelOffset(new RectangleInsets(10.0, 10.0, 10.0, 10.0));
        return marker;
    }

    /**
     * top sets the label's top inset in pixels, which lets callers stagger labels of nearby
     * markers. The line is drawn with a 1-pixel stroke, and the label is anchored at the marker's
     * top-right with its text aligned from its own top-left corner.
     */
    public static ValueMarker createValueMarker(double val, String label, Color color, int top) {
        ValueMarker marker = new ValueMarker(val);
        marker.setPaint(color);
        marker.setLabel(label);
        marker.setLabelPaint(Color.blue);
        marker.setStroke(new BasicStroke(1));
        marker.setLabelOffset(new RectangleInsets(top, 1.0, 1.0, 1.0));
        marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
        marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
        return marker;
    }

    public static ValueMarker createValueMarker(double val, String label, Color color) {
    	return createValueMarker(val, label, color, 5);
    }
    
    /**
     * A null array or a length mismatch gives false, and so do two nulls. Guava's fuzzyEquals
     * counts values within epsilon as equal, so {1.0, 2.0} and {1.0005, 2.0} with epsilon 0.001
     * return true.
     */
    public static boolean fuzzArrayEquals(double[] a, double[] b, double epsilon) {
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        
        for (int i = 0; i < a.length; i++) {
            if (!DoubleMath.fuzzyEquals(a[i], b[i], epsilon)) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Builds entries of the form "modeName/modelName" joined by ", ", for example "A/B, C/D". The
     * separator is added only once the builder already holds text, so there is no leading comma,
     * and an empty list gives "".
     */
    public static String getStringFromModelArray(List<ICalibrationModel> listOfModels) {
        StringBuilder calList = new StringBuilder();
        for (ICalibrationModel model : listOfModels) {
            if(calList.length() > 0) {
                calList.append(", ");
            }
            calList.append(model.getModeConfiguration().getName());
            calList.append("/");
            calList.append(model.getName());
        }
        return calList.toString();
    }

    
    
    /**
     * Copies every region field by passing along the values its getters return. Unlike
     * cloneRegion, a region with no Savitzky-Golay parameters gets {3, 2, 0} instead of null.
     */
    public static EmpiricalCurveRegion cloneNonPersistRegion(EmpiricalCurveRegion  region) {
    	EmpiricalCurveRegion newRegion = new EmpiricalCurveRegion();
    	newRegion.setName(region.getName());
		newRegion.setRange(region.getRange());
		newRegion.setDisabled(region.isDisabled());
		newRegion.setRegionClass(region.getRegionClass());
		newRegion.setNumerator(region.isNumerator());
		newRegion.setFactor(region.getFactor());
		newRegion.setSgolayCoefficients(region.getSgolayCoefficients());
	    newRegion.setSampleRate(region.getSampleRate());
	    newRegion.setBaselineSubtraction(region.isBaselineSubtraction());
	    
	    int[] sGolayParams = region.getSgolayParams();// default params when the region has none
	    if(sGolayParams == null) {sGolayParams = new int[] {3,2,0};}
	    
	    newRegion.setSgolayParams(sGolayParams);

		return newRegion;
	}
    
    /**
     * An empty string means the standard is used by no calibration, so callers can test for
     * emptiness before asking to confirm. Otherwise the text lists the models in "mode/model"
     * form, as built by getStringFromModelArray.
     */
    public static String getStandardUsageString(NGXStandard standard) {
        String usageStr = "";
        List<ICalibrationModel> models = DatabaseUtils.getModelsForStandard(standard);
        if (!models.isEmpty()) {
            // This standard is used in calibrations [ <calList> ].\n\nRemoving will cause curve refit.
            String modelMsg = String.format("\ncalibrations [ %s ] ", Utils.getStringFromModelArray(models));
            usageStr = String.format("This standard is used in:%s.\n\nRemoving will cause curve refit. Continue?", modelMsg);
        }
        return usageStr;
    }

    /**
     * Sorts the list in place, ascending by getAtomicElement, using Collections.sort, which keeps
     * equal elements in their order. A null list is ignored.
     */
    public static void sortIRCurveByZOrder(List<EmpiricalCurve> irCurves) {
    	
    	if(irCurves == null) {
    		return;
    	}
    	
    	Collections.sort(irCurves, Comparator.comparing(EmpiricalCurve::getAtomicElement));
    	
    }

    /**
     * Concatenates the IDs from each model in list order. A standard used by several models
     * therefore appears once per model.
     */
    public static List<Integer> getStdIds(List<NGXModel> models) {
        List<Integer> retval = new ArrayList<Integer>();
        for (NGXModel model : models) {
            retval.addAll(getStdIds(model));
        }
        return retval;
    }

    public static List<Integer> getStdIds(ICalibrationModel model) {
        // For Residuals, Turnings and SulfidicCorrosion models, any standard the loader reports as
        // shared is left out. For every other type, all standard IDs are kept in getStandards
        // order.
        boolean excludeSharedShots = (model.getType() == ApplicationType.Residuals || model.getType() == ApplicationType.Turnings || model.getType() == ApplicationType.SulfidicCorrosion);
        List<Integer> stdIds = new ArrayList<Integer>();
        for (IStandard std : model.getStandards()) {

            if (excludeSharedShots) {
                if (!SqliteDbObjLoader.getInstance().isSharedStandard(std.getId())) {
                    stdIds.add(std.getId());
                }
            } else {
                stdIds.add(std.getId());
            }

        }
        return stdIds;
    }
    
    
    /**
     * Returns the list of shared app types for the specified application type.
     * If the specified application type is not a shared type, the returned list
     * is empty
     * 
     * @param appType the specified application type
     * @param getAllSharedTypes true if all shared app types are needed
     * @return List of {@link ApplicationType}
     */
    public static List<ApplicationType> getSharedAppTypes(ApplicationType appType, boolean getAllSharedTypes) {
        // A fresh mutable list is built on each call. When getAllSharedTypes is true, all four
        // types are returned whatever appType is. Alloy is in this list but is not among the types
        // whose shared standards getStdIds leaves out.
        List<ApplicationType> sharedAppTypes = Lists.newArrayList(ApplicationType.Alloy, ApplicationType.Residuals, ApplicationType.Turnings, ApplicationType.SulfidicCorrosion);

        /*
         * If not all shared types are requested and current is not a shared type
         */
        if (!getAllSharedTypes && !sharedAppTypes.contains(appType)) {
            sharedAppTypes = new ArrayList<>();
        }

        return sharedAppTypes;
    }


    /**
     * Creates clone of the {@link NGXAcquisition} and associate it with the
     * {@link NGXStandard}. Cloning procedure is the following:
     * <ul>
     * <li>New {@link NGXAcquisition} object is created with the same spectra
     * data, name, time and so on.
     * <li>New {@link NGXAcquisition} is saved to DB and associated with the
     * target {@link NGXStandard}.
     * <li>If Acquisition has the shared result, this shared result is cloned for
     * the new acquisition
     * </ul>
     * 
     * @param acquisition {@link NGXAcquisition} to clone
     * @param newStandard {@link NGXStandard} where to put clone of the
     *            {@link NGXAcquisition}
     */
    public static void cloneAcquisition(NGXAcquisition acquisition, NGXStandard newStandard) {
    	
    	// The clone takes its date from the source's getTime. It is saved under newStandard before
    	// any result is linked to it.
    	NGXAcquisition cloneAcquisition = new NGXAcquisition();
    	cloneAcquisition.setDate(acquisition.getTime());
    	cloneAcquisition.setDisplayName(acquisition.getDisplayName());
    	cloneAcquisition.setEnabled(acquisition.isEnabled());
    	cloneAcquisition.setSampleId(acquisition.getSampleId());
    	cloneAcquisition.setSpectra(acquisition.getSpectra());
    	
    	
    	SqliteDbObjLoader.getInstance().saveAcquisition(cloneAcquisition, newStandard);
    	
    	
    	//Share result of previous analysis
    	AnalysisResult result = SqliteDbObjLoader.getInstance().getResultForAcquisition(acquisition);
        if (result != null) {
        	AnalysisResult cloneResult = new AnalysisResult();
        	cloneResult.setType(result.getType());
        	cloneResult.setDate(result.getDate());
        	cloneResult.setChemistry(result.getChemistry());
        	cloneResult.setCompletionStatus(result.getCompletionStatus());
        	cloneResult.setFirstGradeMatch(result.getFirstGradeMatch());
        	cloneResult.setFirstGradeMatchScore(result.getFirstGradeMatchScore());
        	cloneResult.setSecondGradeMatch(result.getSecondGradeMatch());
        	cloneResult.setSecondGradeMatchScore(result.getSecondGradeMatchScore());
        	cloneResult.setThirdGradeMatch(result.getThirdGradeMatch());
        	cloneResult.setThirdGradeMatchScore(result.getThirdGradeMatchScore());
        	cloneResult.setGradeLibraryName(result.getGradeLibraryName());
        	cloneResult.setModelName(result.getModelName());
        	cloneResult.setAveragedResultIdsAndTimeStamps(result.getAveragedResultIds(), result.getAveragedResultTimestamps());
        	cloneResult.setIsCalCheck(result.isCalCheck());
        	
        	// The beam is read from the source acquisition and reused for the link, so the cloned
        	// result is attached to the clone at the same beam. The result is saved before it is
        	// linked.
        	int beam = SqliteDbObjLoader.getInstance().getBeamForAcquisition(acquisition);
        	SqliteDbObjLoader.getInstance().saveResult(cloneResult, true);
        	SqliteDbObjLoader.getInstance().shareAcquisitionWithResult(cloneAcquisition, cloneResult, beam);
        	
        }
        

    }
    
    /**
     * For RoHS types with a model name, the name must be a RohsType constant. The formula group is
     * always looked up under ApplicationType.Rohs, even for RohsAlloy and RohsPolymer, and an
     * empty group gives null. Any exception, including an unknown model name rejected by valueOf,
     * shows an error dialog and returns null, so callers must accept null.
     */
    public static List<IFormula> getOriginalFormulas(IAnalysisResult result) {
    	SqliteDbObjLoader loader = SqliteDbObjLoader.getInstance();
        List<IFormula> formulas = null;
        try {
            ApplicationType appType = result.getType();
            boolean isRohsAppType = (appType == ApplicationType.Rohs || appType == ApplicationType.RohsPolymer || appType == ApplicationType.RohsAlloy);
            if(isRohsAppType && !StringUtils.isEmptyString(result.getModelName())) {
	            RohsType rohsType = RohsType.valueOf(result.getModelName());
	            String formulaGroup = loader.getSelectedFormulaGroup(ApplicationType.Rohs);
	            String formulaModel = RohsType.getFormulaModel(rohsType);
	            formulas = !StringUtils.isEmptyString(formulaGroup) ? (List<IFormula>) loader.getSelectedFormulas(ApplicationType.Rohs, formulaGroup, formulaModel) : null;
            } else {
                formulas =  (List<IFormula>) loader.getFormulasPerMode(appType, true);
            }
        } catch (Exception e) {
            String errorMsg = "Can't get original formulas. Reason: " + e.getMessage();
            MainFrame.showMessageDialog(errorMsg, JOptionPane.ERROR_MESSAGE);
        }
        return formulas;
    }

    
	
    /**
     * Returns the default display unit for the specified application type and model name
     * 
     * @param appType the application type
     * @param modelName the mode name
     * @return display unit
     */
	public static String getDefaultDisplayUnit(ApplicationType appType, String modelName) {
		// Non-model-based types always give the percent display string, and LeadPaint gives
		// Unit.MgPerCmSq. Every other model-based type is resolved from its mode configuration and
		// may throw DisplayUnitNotFoundException.
		return appType.isModelBasedType()
				? (appType == ApplicationType.LeadPaint ? Unit.MgPerCmSq.mDisplayString : getDefaultDisplayUnitByModelName(appType, modelName))
				: Unit.Percent.mDisplayString;
	}
    
	/**
	 * A MassRatio dimension gives "Auto". Otherwise the model's unit name is mapped through
	 * Unit.getUnitByName. A missing model or an unknown unit name leaves displayUnit null, which
	 * raises DisplayUnitNotFoundException.
	 */
	private static String getDefaultDisplayUnitByModelName(ApplicationType appType, String modelName) {
    	ModeConfigManager modeConfigManager = ModeConfigManager.getInstance();
		String displayUnit = null;
		Dimension dimension = modeConfigManager.getModeDimension(appType, modelName);
		
		if (dimension == Dimension.MassRatio) {
			displayUnit = "Auto";
		} else {
			ModeConfiguration modeConfig = modeConfigManager.getModeConfiguration(appType, modelName);
			NGXModel model = modeConfig.getModelByName(modelName);
			
			if (model != null) {
				Unit unit = Unit.getUnitByName(model.getUnit());
				if (unit != null) {
					displayUnit = unit.mDisplayString;
				}
			}
			
			if (displayUnit == null) {
				throw new DisplayUnitNotFoundException("Can't find display unit!");
			}
		}
		
		return displayUnit;
    }
    
    /**
     * Configures values for some data of the {@link ResultsPanel} using the
     * specified {@link IAnalysisResult} and {@link IDisplaySettings}
     * 
     * @param result the specified {@link IAnalysisResult}
     * @param panel {@link ResultsPanel}
     * @param isFinal whether the result is final
     */
    public static void configureResultDisplaySettings(IAnalysisResult result, ResultsPanel panel, boolean isFinal) {
    	// The dimension stored on the result wins, and the mode configuration's dimension is used
    	// only when the name does not resolve. The dimension and grade are set using the result's
    	// own type. The Rohs remapping below affects only the display-settings, default-unit and
    	// element lookups that follow it. Here the model name must be a RohsType name, because
    	// valueOf is not guarded.
    	ApplicationType appType = result.getType();
        String modelName = result.getModelName();
        
        // Set result dimension to the result panel 
        Dimension dimension = Dimension.getDimensionByName(result.getDimension());
        
        if (dimension == null) {
        	dimension = ModeConfigManager.getInstance().getModeDimension(appType, modelName);
        }
        
        panel.setDimension(dimension);
        // Set grade to the result panel
        panel.setGrade(getGrade(result));

        // Set display unit to the result panel using the corresponding
        // DisplaySettings
        DisplaySettingsController displaySettingsController = new DisplaySettingsController();
        
        if(appType == ApplicationType.Rohs) {
        	RohsType rohsType = RohsType.valueOf(modelName);
        	appType = rohsType == RohsType.Alloy ? ApplicationType.RohsAlloy : ApplicationType.RohsPolymer;
        }
        
        IDisplaySettings displaySettings = ResultExportUtil.getDisplaySettings(appType, modelName, displaySettingsController);
        DisplaySettingsParams params = ResultExportUtil.getDisplaySettingParams(appType, modelName);
        
        // The display unit is set only when display-setting parameters exist. The default display
        // unit is always set, and that call can throw for model-based types.
        if (params != null) {
        	panel.setDisplayUnit(ResultUtils.getDisplayUnit(params, appType, modelName, displaySettingsController));
        }
        
        // Set the default display unit for the result panel
        panel.setDefaultDisplayUnit(getDefaultDisplayUnit(appType, modelName));
        
        // For a final LeadPaint result, the text the panel's formatter currently produces is
        // classified. When the action level is Inconclusive, nSigma is forced to 0. In all other
        // cases nSigma comes from ResultUtils, using the display setting for original formulas.
        if (isFinal && appType == ApplicationType.LeadPaint && NgExportUtils.getLeadActionLevelResult(panel.getFormatter().format()) == ActionLevelResult.Inconclusive) {
        	panel.setNSigma(0.0);
        } else {
        	panel.setNSigma(ResultUtils.getNsigma(result, displaySettings.isShowOriginalFormulasEnabled(), isFinal));
        }
        
        // The formulas are looked up with the result's own type, not the remapped RoHS type, and
        // the value can be null when that lookup fails.
        panel.setActiveFormulas(getOriginalFormulas(result));
        panel.setDefaultElements(ResultUtils.getDefaultChemElements(appType));
        panel.setFixedElements(ResultUtils.getFixedElements(appType));
        panel.setDisplaySettings(params);
    }
    
    /**
     * Returns {@link IGrade} for the specified {@link IAnalysisResult}
     * 
     * @param result the specified {@link IAnalysisResult}
     * @return {@link IGrade}
     */
    public static IGrade getGrade(IAnalysisResult result) {
    	// The grade table path is built from the result type, the "gradetables" folder and the
    	// library name plus ".csv", so a library "X" resolves to "X.csv". An empty name, a missing
    	// file or a ConfigFileException during load all lead to a null grade.
    	GradeLibFile gradeLibFile = null;
    	String gradeLibraryName = result.getGradeLibraryName();
    	
        if (!StringUtils.isEmptyString(gradeLibraryName)) {
        	String gradeFile = ConfigFileUtils.getFullPathToConfigFile(result.getType(), "gradetables", "", gradeLibraryName + ".csv");
            if (new File(gradeFile).exists()) {
                try {
                    gradeLibFile = new GradeLibFile(gradeFile);
                    gradeLibFile.load();
                } catch (ConfigFileException cfe) {
                	gradeLibFile = null;
                }
            }
        }

        IGrade grade = null;
        
        if (gradeLibFile != null) {
        	// The grade is looked up by the result's first grade match.
        	grade = gradeLibFile.getGrade(result.getFirstGradeMatch());
        }
        
    	return grade;
    }
    
    /**
     * For the RoHS types returns the corresponding application type
     * 
     * @param appType the specified application type
     * @param modelName model name
     * @return the corresponding application type
     */
    public static ApplicationType getCorrectedAppType(ApplicationType appType, String modelName) {
    	// A model name that is not a RohsType constant falls back to RohsAlloy. Only the Alloy
    	// constant maps to RohsAlloy; every other constant maps to RohsPolymer. Types other than
    	// Rohs are returned unchanged.
    	if (appType == ApplicationType.Rohs) {
    		try {
	        	RohsType rohsType = RohsType.valueOf(modelName);
	        	appType = rohsType == RohsType.Alloy ? ApplicationType.RohsAlloy : ApplicationType.RohsPolymer;	
    		} catch (IllegalArgumentException e) {
    			appType = ApplicationType.RohsAlloy;
    		}
    	}
    	
    	return appType;
    }
    
    /**
     * A full field copy. Unlike cloneNonPersistRegion, a null Savitzky-Golay parameter array is
     * passed through as null.
     */
    public static EmpiricalCurveRegion cloneRegion(EmpiricalCurveRegion oldRegion) {
        EmpiricalCurveRegion region = new EmpiricalCurveRegion();

        region.setName(oldRegion.getName());
        region.setNumerator(oldRegion.isNumerator());
        region.setDisabled(oldRegion.isDisabled());
        region.setRange(oldRegion.getRange());
        region.setRegionClass(oldRegion.getRegionClass());
        region.setDisabled(oldRegion.isDisabled());
        region.setBaselineSubtraction(oldRegion.isBaselineSubtraction());
        region.setFactor(oldRegion.getFactor());        

        region.setSampleRate(oldRegion.getSampleRate());
        region.setSgolayCoefficients(oldRegion.getSgolayCoefficients());
        region.setSgolayParams(oldRegion.getSgolayParams());

        return region;
    }
    
    /**
     * Values with a fractional part use the default double text, for example 2.5 gives "2.5".
     * Whole values are printed with no decimals, for example 3.0 gives "3". NaN and infinities
     * also take the first branch, because their remainder is NaN.
     */
    public static String prettyFormatDouble(double dbl) {
        if (dbl % 1 != 0) {
            return String.format("%s", dbl);
        } else {
            return String.format("%.0f", dbl);
        }
    }

}
