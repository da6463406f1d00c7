package com.jalradex.utils;

import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;

import java.io.File;

/**
 * Builds config file paths under the application directory; every overload returns "" when the
 * application type is null.
 */
public class ConfigFileUtils 
{
	public final static String EXT_CFG = ".cfg";
	public final static String EXT_CSV = ".csv";
	public final static String EXT_TXT = ".txt";
	public final static String EXT_JSON = ".json";
	
	public final static String CR_MO_UNCERTAINTY_FILE = "cr_mo_uncertainty";
	public final static String MO_S_CORRECTION_FILE = "mo_s_correction";
	public final static String COMPTON_BASE_LINE_SUB_FILE = "comptonBaselineSubtraction";	
	public final static String COMPTON_NORM_FACTORS = "comptonNormalizationFactors";	
	public final static String TBS_INTERELEMENT_CORRECTIONS_FILE = "TBSInterelementCorrections";	
	public final static String FP_FILE = "fp";
	public final static String BEAM1_FP_FILE = "b1_fp";
	public final static String BEAM2_FP_FILE = "b2_fp";
	public final static String IM_FILE = "IM";
	public final static String CAL_FILE = "cal";
	public final static String THRESHOLDS_FILE = "thresholds";
	/**
	 * Passed as cfgFileExt, so it follows the directory name directly: the three-argument overload
	 * yields "<dirName>_IM.cfg".
	 */
	public final static String IM_CONFIG_FILE_EXT = "_" + IM_FILE + EXT_CFG;	
	public final static String FP_CONFIG_FILE_EXT = "_" + FP_FILE + EXT_CFG;
	public final static String EXCLUDED_STANDARDS_FILE = "excludedStandards";
	public final static String COMPTON_NORMALIZATION_ONLY_STANDARDS_FILE = "comptonNormalizationOnlyStandards";
	public final static String ROHS_ALLOY_BEAM1_FP_CONFIG_FILE_EXT = "_" + BEAM1_FP_FILE + EXT_CFG;
	public final static String ROHS_ALLOY_BEAM2_FP_CONFIG_FILE_EXT = "_" + BEAM2_FP_FILE + EXT_CFG;
	public final static String HARDWARE_CFG_FILE = "hardware" + EXT_CFG;
	
	public final static String XYZSTAGE="xyzstage";
	public final static String XYZSTAGE_JSON_FILE = XYZSTAGE + EXT_JSON;

	public final static String THRESHOLDS_BASE_DIR = "thresholds";

	public final static String MASTER_GRADELIBRARY = "Master";

	public final static String GRADETABLES_BASE_DIR =  "gradetables";

	public final static String DRIFT_CORRECTION_DIR = "driftcorrection";
	public final static String DRIFT_CORRECTION_CONFIG_FILENAME = "drift_correction_config";

	public final static String FINGERPRINT_STANDARD_TO_GRADE_FILENAME = "standard_to_grade";
	public final static String FINGER_PRINT_CONFIG_DIR = "fingerprintconfig";//subdir of config
	/**
	 * The file base name equals the subdirectory name, so both are "fingerprintconfig".
	 */
	public final static String FINGER_PRINT_CONFIG_FILENAME = FINGER_PRINT_CONFIG_DIR;
	
	public final static String EXPORT_TEMPLATES_FILE = "export_templates.json";
	
	/**
	 * builds the path to the config file for the current application type
	 * @param configFileBase sub directory of the application directory, may be empty
	 * @param cfgFileExt
	 * @return a String representing the full path config file
	 */
	public static String getFullPathToConfigFile(final String configFileBase, final String cfgFileExt)
	{
		// Uses the application type held in BaseFrame.mAppType, so the result is "" while that is
		// null.
		return getFullPathToConfigFile(BaseFrame.mAppType, configFileBase, cfgFileExt);
	}
	
	/**
	 * builds the path to the config file
	 * @param appType (ApplicationType)
	 * @param configFileLocation
	 * @param calFileName
	 * @param cfgFileExt
	 * @return a String representing the full path config file
	 */
	public static String getFullPathToConfigFile
	(
			final ApplicationType appType, 
			final String configFileLocation, 
			final String calFileName,
			final String cfgFileExt
	)
	{
		// A null type gives an empty string, not an exception; callers must check for "".
		if (appType == null)
			return "";
				
		File fullPath = new File(BaseFrame.getFullPathToAppDirectory(appType));
		// With no calFileName the file name is cfgFileExt alone, e.g. ".cfg", and it has no
		// directory-name prefix.
		String calFile_ = "";
		
		// if the calFileName is defined then build the CalDataFileName
		if ((calFileName != null) && (!calFileName.isEmpty()))
			calFile_ = appType.getDirName() + "_" + calFileName;
	
		// if the configFileLocation is defined use it as sub directory
		if ((configFileLocation != null) && !configFileLocation.isEmpty())
			fullPath = new File(fullPath, configFileLocation);

		// Example: calFileName "cal" with ".cfg" gives "<appDir>/<sub>/<dirName>_cal.cfg".
		fullPath = new File(fullPath, calFile_ + cfgFileExt);
		return fullPath.getAbsolutePath();
	}
	
	/**
	 * builds the path to the config file
	 * @param appType (ApplicationType)
	 * @param configFileLocation
	 * @param cfgFileExt
	 * @return a String representing the full path to the config file
	 */
	public static String getFullPathToConfigFile(final ApplicationType appType, final String configFileLocation, final String cfgFileExt)
	{
		if (appType == null)
			return "";
		
		// Unlike the four-argument overload, the directory name is always prefixed and the path is
		// joined as text, not made absolute.
		String fileName = BaseFrame.getFullPathToAppDirectory(appType);

		// if configFileLocation is undefined the file lies directly in the application directory
		if ((configFileLocation == null) || configFileLocation.isEmpty())
			fileName += File.separator + appType.getDirName() + cfgFileExt;
		else
			fileName += File.separator + configFileLocation + File.separator + 
					    appType.getDirName() + cfgFileExt;
		
		return fileName;
	}		
}
