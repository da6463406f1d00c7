/*
 * Event carrying one serial-connection flag; the constructor always overwrites its false default.
 */
package com.jalradex.events;

public class SerialConnectionEvent
{
    public boolean mIsSerialConnectionOn = false;

    public SerialConnectionEvent(boolean isSerialConnectionOn)
    {
        mIsSerialConnectionOn = isSerialConnectionOn;
    }
}
