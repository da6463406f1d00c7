/*
 * Event carrying an IP address string and an InstrumentInfo for an instrument connection, both
 * held in public final fields.
 */
package com.jalradex.events;

import com.jalradex.http.InstrumentInfo;

public class ConnectToInstrumentEvent {

    public final String         mIPAddress;
    public final InstrumentInfo mInstrumentInfo;

    public ConnectToInstrumentEvent(String ipaddress, InstrumentInfo instrumentInfo) {
        mIPAddress      = ipaddress;
        mInstrumentInfo = instrumentInfo;
    }

}
