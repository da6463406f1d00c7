/*
 * Event naming a selected model by application type and model name, together with the originating
 * object; all three fields are final and set once.
 */
package com.jalradex.events;

import com.jalradex.ApplicationType;

public class ModelSelectedEvent {
    public final ApplicationType mSelectedAppType;
    public final String               mModelName;
    public final Object                  mOriginator;

    public ModelSelectedEvent(ApplicationType appType, String modelName, Object originator) {
        mSelectedAppType = appType;
        mModelName       = modelName;
        mOriginator      = originator;
    }
}
