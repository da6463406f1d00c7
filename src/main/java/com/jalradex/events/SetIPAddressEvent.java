/*
 * Event carrying one IP address string in a final field.
 */
package com.jalradex.events;

public class SetIPAddressEvent {
    public final String mIPAddress;

    public SetIPAddressEvent(String ipAddress) {
        mIPAddress = ipAddress;
    }
}
