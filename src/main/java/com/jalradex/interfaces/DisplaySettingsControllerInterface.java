package com.jalradex.interfaces;

import com.jalradex.ApplicationType;

import java.util.Collection;
import java.util.HashMap;

public interface DisplaySettingsControllerInterface extends BaseControllerInterface {

    /**
     * Requires HashMap rather than Map, so other Map implementations will not compile here. The
     * int return has no fixed meaning in this signature.
     */
    public int getModelData(HashMap<String, String> elementToUnit, HashMap<String, String> elementToConcentration, Collection<String> elementNames,
                            ApplicationType selectedAppType);

    public String getDefaultDisplayUnit(ApplicationType modeType, String elementName);

}
