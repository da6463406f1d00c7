/*
 * Event carrying one boolean readiness flag in a public field.
 */
package com.jalradex.events;

public class BrineBoxReadyForTestEvent {
    public boolean mReadyForTest;

    public BrineBoxReadyForTestEvent(boolean readyForTest) {
        mReadyForTest = readyForTest;
    }
}
