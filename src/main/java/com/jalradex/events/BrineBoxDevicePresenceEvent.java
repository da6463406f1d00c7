/*
 * Event carrying one boolean presence flag in a public field.
 */
package com.jalradex.events;

public class BrineBoxDevicePresenceEvent {
    public boolean mIsPresent;

    public BrineBoxDevicePresenceEvent(boolean isPresent) {
        mIsPresent = isPresent;
    }
}
