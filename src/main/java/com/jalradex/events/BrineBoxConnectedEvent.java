/*
 * Event carrying one boolean connection state, set at construction.
 */
package com.jalradex.events;

public class BrineBoxConnectedEvent {
    public boolean mBrineBoxConnected;

    public BrineBoxConnectedEvent(boolean brineBoxConnected) {
        mBrineBoxConnected = brineBoxConnected;
    }
}
