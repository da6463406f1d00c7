/*
 * Keeps a per-application JSON display-settings file that maps a key, either a "show results for"
 * name or a mode configuration name, to a dimension and a unit. Each method gets the file from
 * BaseFrame.getDisplaySettingFile and returns at once if it is null. It then loads the whole
 * DisplaySettingsParams object, edits both maps under the same key, and saves the object back. The
 * update method adds or replaces an entry, the rename method moves an entry to a new key, and the
 * delete method removes it. Any IOException is logged as a warning and not rethrown, so callers
 * never learn that a save failed.
 */
package com.jalradex.utils;

import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.Dimension;
import com.jalradex.DisplaySettingsParams;
import com.jalradex.JSONFile;
import com.jalradex.Unit;
import com.jalradex.interfaces.DisplaySettingsControllerInterface;
import com.jalradex.view.DisplaySettingsDialogPanel;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplaySettingsUtils {
	private final static Logger logger= LoggerFactory.getLogger(DisplaySettingsUtils.class);
	
	/**
	 * Nothing is written unless both names resolve. The unit is stored as the resolved enum
	 * name(), while the dimension is stored as the raw string passed in. A second call with the
	 * same showResultsFor replaces the earlier pair.
	 */
	public static void updateDisplaySettingsPreferences(ApplicationType mAppType, String showResultsFor, String dimension, String unit, DisplaySettingsControllerInterface mController) { 		
		final Unit unitType = Unit.getUnitByName(unit);
		final Dimension dimensionType = Dimension.getDimensionByName(dimension);
		if(null == unitType || null == dimensionType) return;

		final File displaySettingFile = BaseFrame.getDisplaySettingFile(mAppType);
		if (displaySettingFile == null) return;

		DisplaySettingsParams displaySettings = new DisplaySettingsParams();
		final JSONFile<DisplaySettingsParams> config = new JSONFile<>(displaySettingFile);

		try {
			// When the preferences folder is missing, a panel with no parent is built and
			// loadContent(..., true) is called before the load below. That call receives
			// BaseFrame.mAppType, not the mAppType argument.
			if (!displaySettingFile.getParentFile().exists()) {
				// The preferences folder does not exist yet; let the dialog panel set it up.
				DisplaySettingsDialogPanel displaySettingsDialogPanel = new DisplaySettingsDialogPanel(null);
				displaySettingsDialogPanel.setController(mController);		
				displaySettingsDialogPanel.loadContent(BaseFrame.mAppType,true);
			}
			// Unlike rename and delete, this method loads without first checking that the file
			// exists. An IOException from load skips the save and is only logged.
			displaySettings = config.load(DisplaySettingsParams.class);
				// Either map can come back null from the loaded JSON, so both are created here
				// before the puts.
				if (displaySettings.dimensionsMap == null) {
					displaySettings.dimensionsMap = new HashMap<String, String>();
				}
				if (displaySettings.displayUnitsMap == null) {
					displaySettings.displayUnitsMap = new HashMap<String, String>();
				}
				displaySettings.displayUnitsMap.put(showResultsFor, unitType.name());
				displaySettings.dimensionsMap.put(showResultsFor, dimension);
				config.save(displaySettings); 
				
		} catch (IOException ex) {
			logger.warn(ex.toString());
		}
	}

	/**
	 * This method does nothing when the file does not exist yet; it never creates one. Example:
	 * dimensionsMap {A: X} renamed A to B becomes {B: X}. If A is absent, B gets defaultDimension.
	 * An existing B entry is overwritten. A map that loaded as null stays null, so no default is
	 * added to it.
	 */
	public static void renameModeConfigurationInDisplayPrefs(ApplicationType mAppType, final String oldName, final String newName, String defaultDimension, String defaultUnit) {
	    
        final File displaySettingFile = BaseFrame.getDisplaySettingFile(mAppType);
        if (displaySettingFile == null) return;

        DisplaySettingsParams displaySettings = new DisplaySettingsParams();
        final JSONFile<DisplaySettingsParams> config = new JSONFile<DisplaySettingsParams>(displaySettingFile);

        try {
            if (displaySettingFile.exists()) {
                displaySettings = config.load(DisplaySettingsParams.class);
                if (displaySettings.dimensionsMap != null) {
                    String availableDimension = displaySettings.dimensionsMap.get(oldName);
                    if (availableDimension != null) {
                        displaySettings.dimensionsMap.remove(oldName);
                        displaySettings.dimensionsMap.put(newName, availableDimension);
                    } else {
                        // the old mode has no entry, so fall back to the given default
                        displaySettings.dimensionsMap.put(newName, defaultDimension);
                    }
                }
                if (displaySettings.displayUnitsMap != null) {
                    String availableUnit = displaySettings.displayUnitsMap.get(oldName);
                     if (availableUnit != null) {
                        displaySettings.displayUnitsMap.remove(oldName);
                        displaySettings.displayUnitsMap.put(newName, availableUnit);
                    } else {
                       displaySettings.displayUnitsMap.put(newName, defaultUnit);
                   }
                }
                config.save(displaySettings);
            }
        } catch (IOException ex) {
            logger.warn(ex.toString());
        }
	    
	}

	/**
	 * Keys that are not present are no-ops, but the file is still saved again whenever it exists.
	 */
	public static void deleteModeConfigurationInDisplayPrefs(ApplicationType mAppType, final String modelName) {
       final File displaySettingFile = BaseFrame.getDisplaySettingFile(mAppType);
        if (displaySettingFile == null) return;

        DisplaySettingsParams displaySettings = new DisplaySettingsParams();
        final JSONFile<DisplaySettingsParams> config = new JSONFile<DisplaySettingsParams>(displaySettingFile);

        try {
            if (displaySettingFile.exists()) {
                displaySettings = config.load(DisplaySettingsParams.class);
                if (displaySettings.dimensionsMap != null) {
                    displaySettings.dimensionsMap.remove(modelName);
                }
                if (displaySettings.displayUnitsMap != null) {
                    displaySettings.displayUnitsMap.remove(modelName);
                }
                config.save(displaySettings);
            }
        } catch (IOException ex) {
            logger.warn(ex.toString());
        }
	}
}
