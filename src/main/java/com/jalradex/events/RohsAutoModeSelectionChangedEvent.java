/*
 * No constructor sets isAutoMode, so it reads false until it is assigned.
 */
package com.jalradex.events;

public class RohsAutoModeSelectionChangedEvent {
    public boolean isAutoMode;
}
