/*
 * Event carrying one final boolean telling whether the push succeeded.
 */
package com.jalradex.events;

public class PushEvent {
    public final boolean success;

    public PushEvent(boolean success) {
        this.success = success;
    }
}
