/*
 * Gives display-settings data: getModelData takes two caller-owned HashMaps and a name collection
 * along with the application type and returns an int. getDefaultDisplayUnit returns a unit string
 * for each element.
 */
package com.jalradex.interfaces;

import com.jalradex.ApplicationType;

import java.util.Collection;
import java.util.HashMap;

public interface DisplaySettingsControllerInterface extends BaseControllerInterface {

    public int getModelData(HashMap<String, String> dimensionsMap, HashMap<String, String> displayUnitsMap, Collection<String> modelNames,
                            ApplicationType applicationType);

    public String getDefaultDisplayUnit(ApplicationType applicationType, String elementShortName);

}
