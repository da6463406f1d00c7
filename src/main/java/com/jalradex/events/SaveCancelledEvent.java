/*
 * Carries a cancellation reason; the constructor always replaces the empty default.
 */
package com.jalradex.events;

public class SaveCancelledEvent {
    public String mCancelledReason = "";

    public SaveCancelledEvent(String reason) {
        mCancelledReason = reason;
    }
}
