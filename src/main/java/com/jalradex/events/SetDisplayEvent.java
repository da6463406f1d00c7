/*
 * Final event class holding one DisplayControlPanelAction value in its final mDisplayID field.
 */
package com.jalradex.events;

import com.jalradex.view.BaseDisplayControlPanel;

public final class SetDisplayEvent {
    public final BaseDisplayControlPanel.DisplayControlPanelAction mDisplayID;

    public SetDisplayEvent(BaseDisplayControlPanel.DisplayControlPanelAction displayID) {
        mDisplayID = displayID;
    }
}
