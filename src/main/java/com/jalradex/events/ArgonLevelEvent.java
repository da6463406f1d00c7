/*
 * Carries one float reading in the public, mutable mPSI field.
 */
package com.jalradex.events;

public class ArgonLevelEvent {
    public float mPSI;

    public ArgonLevelEvent(float psi) {
        mPSI = psi;
    }
}
