package com.jalradex.events;

/**
 * Carries a numeric action code and the object that posted it, so a subscriber can skip its own
 * posts.
 */
public class GradeLibraryPanelEvent {
    public int    mAction;
    public Object mOriginator;

    public GradeLibraryPanelEvent(int action, Object originator) {
        mAction     = action;
        mOriginator = originator;
    }
}
