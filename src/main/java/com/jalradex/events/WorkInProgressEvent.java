package com.jalradex.events;

/**
 * Announces a job by its message (completed false) and its end (the same message, completed true).
 */
public class WorkInProgressEvent {
    public String  mMessage;
    public boolean mCompleted;

    public WorkInProgressEvent(String message, boolean completed) {
        mMessage   = message;
        mCompleted = completed;
    }
}
