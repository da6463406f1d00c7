package com.jalradex.events;

/**
 * Carries a numeric action code and the object that posted it, so a subscriber can skip its own
 * posts.
 */
public class AcquisitionPanelEvent {
    public int    mAction;
    public Object mOriginator;

    public AcquisitionPanelEvent(int action, Object originator) {
        mAction     = action;
        mOriginator = originator;
    }
}
