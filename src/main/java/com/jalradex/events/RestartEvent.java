/*
 * Carries a reason string; the constructor always replaces the empty default, even with null.
 */
package com.jalradex.events;

public class RestartEvent {
    public String mReason = "";
    public RestartEvent(String reason) {
        mReason = reason;
    }
}
