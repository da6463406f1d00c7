/*
 * Carries a mode configuration name, a base name, an application type and a refresh flag; both
 * shorter constructors delegate to the full one with refreshModels false.
 */
package com.jalradex.events;

import com.jalradex.ApplicationType;

public class BaseSelectedEvent {
    public String mModeConfigName;
    public String mBaseName;
    public ApplicationType mApplicationType;
    public boolean mRefreshModels;

    /**
     * No constructor sets this field, so it stays null unless assigned afterwards.
     */
    public String mOriginator;

    public BaseSelectedEvent() {
        this(null, null, null, false);
    }

    public BaseSelectedEvent(String modeConfigName, String baseName, ApplicationType appType) {
        this(modeConfigName, baseName, appType, false);
    }

    public BaseSelectedEvent(String modeConfigName, String baseName, ApplicationType appType, boolean refreshModels) {
        mModeConfigName = modeConfigName;
        mBaseName = baseName;
        mApplicationType = appType;
        mRefreshModels = refreshModels;
    }

}
