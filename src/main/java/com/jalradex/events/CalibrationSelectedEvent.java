/*
 * Event naming a mode configuration and an application type; the no-argument constructor leaves
 * both public fields null.
 */
package com.jalradex.events;

import com.jalradex.ApplicationType;

public final class CalibrationSelectedEvent {
    public String mModeCfgName;

    public ApplicationType mApplicationType;

    public CalibrationSelectedEvent() {}

    public CalibrationSelectedEvent(final String modelName, ApplicationType appType) {
        mModeCfgName        = modelName;
        mApplicationType    = appType;
    }
}
