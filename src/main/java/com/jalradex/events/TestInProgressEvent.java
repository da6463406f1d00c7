/*
 * Event carrying one boolean test-in-progress flag in a public field.
 */
package com.jalradex.events;

public class TestInProgressEvent {
    public boolean  mIsTestInProgress;

    public TestInProgressEvent(boolean isTestInProgress) {
        mIsTestInProgress = isTestInProgress;
    }
}
