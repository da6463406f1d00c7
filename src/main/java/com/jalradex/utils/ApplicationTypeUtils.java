/*
 * Turns application types and model-config names into config file paths under the root directory
 * stored by initializeApplicationTypes, and maps directory names back to types. Paths take the
 * form root/appDir[/model][/subdir]/[prefix_]name+ext; getConfigFile picks the model form for
 * multiple-model types and the app-type form otherwise. Every path builder except
 * getAppTypeFactoryConfigFile depends on that one static root.
 */
package com.jalradex.utils;

import com.jalradex.ApplicationType;

import java.io.File;

/**
 * Builds config paths under the directory passed to initializeApplicationTypes. Until that call
 * mJalradexDir is null, and String.format writes it into paths as the text "null".
 */
public class ApplicationTypeUtils
{
	private static String mJalradexDir;

	public static void initializeApplicationTypes(DeviceFamily deviceFamily, String jalradexDir)
	{
		mJalradexDir = jalradexDir;
		
		// Only the XFamily changes Geochem's flags, to 8; other families leave them as they were.
		if(deviceFamily == DeviceFamily.XFamily)
		{
			ApplicationType.Geochem.setFlags(8);
		}
	}
	
	public static File getAppTypeConfigFile(ApplicationType appType, String subdir, String fileName, String fileExt, boolean useAppPrefixInFileName)
	{
		String appTypeName = appType != null ? appType.getDirName() : "";
		// Assuming a type whose getDirName gives "alloy": file "cal" with prefix gives
		// "alloy_cal", without prefix "cal", with a null type "cal"; a null or empty file name
		// gives "" so the result is the directory plus the extension.
		String fileBase = (fileName != null && !fileName.isEmpty()) ? appTypeName.isEmpty() ? fileName : (useAppPrefixInFileName ? ((appTypeName + "_" + fileName)) : fileName)	:	"";
		// A null subdir becomes an empty child, which File resolves to the app-type directory
		// itself.
		File root = new File(String.format("%s/%s", mJalradexDir, appTypeName), subdir == null ? "" : subdir);
		return new File(root, fileBase + fileExt);
	}
	
	public static File getAppTypeConfigFile(ApplicationType appType, String subdir, String fileBase, String fileExt)
	{
		return getAppTypeConfigFile(appType, subdir, fileBase, fileExt, true);
	}
	
	public static String getAppTypeConfigFileName(ApplicationType appType, String subdir, String fileBase, String fileExt)
	{
		return getAppTypeConfigFile(appType, subdir, fileBase, fileExt).getAbsolutePath();
	}
	
	public static String getAppTypeConfigFileName(ApplicationType appType, String fileBase, String fileExt)
	{
		return getAppTypeConfigFileName(appType, null, fileBase, fileExt);
	}
	
	public static File getAppTypeConfigFile(ApplicationType appType, String fileBase, String fileExt)
	{
		return getAppTypeConfigFile(appType, null, fileBase, fileExt);
	}
	
	public static String getAppTypeConfigFileName(ApplicationType appType, String subdir, String fileBase, String fileExt, boolean useAppPrefixInFileName)
	{
		return getAppTypeConfigFile(appType, subdir, fileBase, fileExt, useAppPrefixInFileName).getAbsolutePath();
	}
	
	public static String getAppTypeConfigFileName(ApplicationType appType, String fileBase, String fileExt, boolean useAppPrefixInFileName)
	{
		return getAppTypeConfigFileName(appType, null, fileBase, fileExt, useAppPrefixInFileName);
	}
	
	public static File getModelConfigFile(ApplicationType appType, String modeCfgName, String subdir, String fileName, String fileExt, boolean useModelPrefixInFileName)
	{
		String appTypeName = appType != null ? appType.getDirName() : "";
		// Model names are lowercased and stripped of spaces, e.g. "Model A" becomes the directory
		// "modela".
		modeCfgName = modeCfgName != null ? modeCfgName.toLowerCase().replace(" ", "") : "";
		File root = new File(String.format("%s/%s", mJalradexDir, appTypeName), modeCfgName);
		
		if(subdir!=null && !subdir.isEmpty())
			root = new File(root, subdir);
		
		// Same naming rule as for app types, but prefixed with the normalized model name, e.g.
		// "modela_cal".
		String fileBase = (fileName != null && !fileName.isEmpty()) ? modeCfgName.isEmpty() ? fileName : (useModelPrefixInFileName ? ((modeCfgName + "_" + fileName)) : fileName) : "";

		return new File(root, fileBase + fileExt);
	}

	public static File getModelConfigFile(ApplicationType appType, String modeCfgName, String subdir, String fileName, String fileExt)
	{
		return getModelConfigFile(appType, modeCfgName, subdir, fileName, fileExt, true);
	}
	
	public static String getModelConfigFileName(ApplicationType appType, String modeCfgName, String fileName, String fileExt)
	{
		return getModelConfigFile(appType, modeCfgName, null, fileName, fileExt).getAbsolutePath();
	}
	
	public static File getConfigFile(ApplicationType appType, String modeCfgName, String subdir, String fileBase, String fileExt)
	{
		return appType.isMultipleModelType() ? getModelConfigFile(appType, modeCfgName, subdir, fileBase, fileExt) : getAppTypeConfigFile(appType, subdir, fileBase, fileExt);
	}
	
	/**
	 * Uses dirName directly instead of the stored root and always prefixes the app-type name;
	 * appType must not be null.
	 */
	public static File getAppTypeFactoryConfigFile(ApplicationType appType, String dirName, String fileBase, String fileExt)
	{
		String appTypeName = appType.getDirName();
		
		fileBase = appTypeName + "_" + fileBase;

		return new File(String.format("%s/%s", dirName, fileBase + fileExt));
	}
	
	/**
	 * Case-insensitive match on directory names; returns the first match, or null when none
	 * matches.
	 */
	public static ApplicationType getApplicationTypeByDirName(String dirName)
	{
		ApplicationType appType = null;
		
		for(ApplicationType type : ApplicationType.values())
		{
			if(type.getDirName().equalsIgnoreCase(dirName))
			{
				appType = type;
				break;
			}
		}
		
		return appType;
	}
	
	/**
	 * Probes seven types in fixed order and returns the first whose directory exists, or null if
	 * none does.
	 */
	public static ApplicationType getDefaultApplicationType()
	{
		ApplicationType[] allTypes = {ApplicationType.Alloy, ApplicationType.AlloyAirburn, ApplicationType.AlloyPlus, ApplicationType.CarbonSi, ApplicationType.Carbon, ApplicationType.CarbonPlus, ApplicationType.Pipeline};
		
		ApplicationType appType = null;
		
		for(ApplicationType type : allTypes)
		{
			// An empty name and extension make the path the type's directory itself.
			File appTypeDir = getAppTypeConfigFile(type, null, "", "");
			if(appTypeDir.exists())
			{
				appType = type;
				break;
			}
		}
		
		return appType;
	}
}
