/*
 * Event carrying a selected application type together with the object that raised it, both in
 * final fields.
 */
package com.jalradex.events;

import com.jalradex.ApplicationType;

public class SelectedModelTypeEvent {
    public final ApplicationType mSelectedAppType;
    public final Object                  mOriginator;

    public SelectedModelTypeEvent(ApplicationType appType, Object originator) {
        mSelectedAppType = appType;
        mOriginator      = originator;
    }
}
