/*
 * Event pairing an atomic element and a beam index with a boolean that tells whether that element
 * was selected or deselected.
 */
package com.jalradex.events;

import com.jalradex.AtomicElement;

public class CalElementSelectedEvent {
    public AtomicElement mElement;
    public int mBeamIndex;
    public boolean mIsSelected;

    public CalElementSelectedEvent(AtomicElement element, int beamIndex, boolean isSelected) {
        mElement        = element;
        mBeamIndex      = beamIndex;
        mIsSelected     = isSelected;
    }
}
