/*
 * Checks that a BrineBoxConnectedEvent posted after the profile is up changes the type the next
 * calibration is saved under. A profile opened as Alloy then stores calibration Brine1 under
 * LithiumBrines. The UI is closed in finally because no after-each hook is used here.
 */
package com.jalradex.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalradex.ApplicationType;
import com.jalradex.events.BrineBoxConnectedEvent;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The brine box plugged in after login, as BrineBoxController's listener reports it. Needs a
 * display (Xvfb).
 */
class HomePanelBrineBoxTest {

    @Test
    void boxPluggedInAfterLoginMakesTheNextCalibrationLithiumBrines(@TempDir Path home) throws Exception {
        ProfileUi ui = new ProfileUi(home, ApplicationType.Alloy);
        try {
            // Posted on the UI's own bus after construction, as a box plugged in after login would
            // be reported.
            ui.mBus.post(new BrineBoxConnectedEvent(true));
            ui.show(DisplayControlPanelAction.SHOW_CAL_HOME);
            ui.createCalibration("Brine1");
            assertEquals(List.of("Brine1"), SqliteDbObjLoader.getInstance().getModeConfigNamesForType(ApplicationType.LithiumBrines));
        } finally {
            ui.close();
        }
    }
}
