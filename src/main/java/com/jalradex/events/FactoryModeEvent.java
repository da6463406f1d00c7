/*
 * Event carrying one boolean factory-mode flag; the constructor always overwrites its false
 * initializer.
 */
package com.jalradex.events;

public class FactoryModeEvent
{
    public boolean mFactoryMode = false;
    public FactoryModeEvent( boolean factoryMode )
    {
        mFactoryMode = factoryMode;
    }
}
