/*
 * Event pairing an action, SHOW (0) or MODIFIED (1), with a Configurations object; the constructor
 * always overwrites the SHOW initializer.
 */
package com.jalradex.events;

import com.jalradex.Configurations;

public class SettingsEvent {
    public static final int SHOW = 0;
    public static final int MODIFIED = 1;

    public int mAction = SHOW;

    public Configurations mConfigurations;

    public SettingsEvent(int action, Configurations configurations) {
        mAction = action;
        mConfigurations = configurations;
    }
}
