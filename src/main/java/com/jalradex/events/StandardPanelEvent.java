package com.jalradex.events;

/**
 * Carries a numeric action code and the object that posted it, so a subscriber can skip its own
 * posts.
 */
public class StandardPanelEvent {
    public int    mAction;
    public Object mOriginator;

    public StandardPanelEvent(int action, Object originator) {
        mAction     = action;
        mOriginator = originator;
    }
}
