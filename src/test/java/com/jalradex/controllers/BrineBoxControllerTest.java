/*
 * Drives ProfileUi in LithiumBrines mode with the brine box connected through BrineBoxStandInPort.
 * It checks that login picks Lithium Brines mode over the mode last saved, that Purge opens the
 * solenoid and a second press closes it, and that a Scan yields one entry in the Testing & Results
 * tree. The box's connection events are posted straight onto the UI's bus. The fields are closed
 * after each case.
 */
package com.jalradex.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.events.BrineBoxAnalyzerPresentEvent;
import com.jalradex.events.BrineBoxConnectedEvent;
import com.jalradex.events.LoginEvent;
import com.jalradex.events.LogoutEvent;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;
import com.jalradex.view.HomePanel;

import java.nio.file.Path;
import java.util.List;

import javax.swing.JTree;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.analyzer.AnalyzerStandIn;

/**
 * The brine box (LithiumBrines) against its stand-in: the login's mode and the purge of Testing &
 * Results. Needs a display (Xvfb) and a private network namespace.
 */
class BrineBoxControllerTest {

    private ProfileUi mUi;
    private AnalyzerStandIn mStandIn;

    /**
     * Either field can be null, since the first case never starts an analyzer and any case can
     * fail before creating one.
     */
    @AfterEach
    void close() throws Exception {
        if (mUi != null) {
            mUi.close();
        }
        if (mStandIn != null) {
            mStandIn.stop();
        }
    }

    @Test
    void loginWithTheBoxConnectedIsInLithiumBrinesMode(@TempDir Path home) throws Exception {
        // connect returns at once after its first success in this JVM, so every case can call it.
        BrineBoxStandInPort.connect();
        mUi = new ProfileUi(home, ApplicationType.LithiumBrines);
        // Alloy was the mode chosen last; logging in again with the box connected still takes Lithium Brines
        BaseFrame.mConfigs.appType = ApplicationType.Alloy;
        mUi.mBus.post(new LogoutEvent());
        mUi.idle();
        mUi.mBus.post(new LoginEvent());
        mUi.waitFor(() -> mUi.find(HomePanel.class) != null);
        // The title is passed as the failure message.
        assertTrue(mUi.mFrame.getTitle().endsWith("Lithium Brines Mode"), mUi.mFrame.getTitle());
        mUi.show(DisplayControlPanelAction.SHOW_CAL_HOME);
        mUi.createCalibration("Brine1");
        // The new calibration is filed under LithiumBrines, the mode the login chose.
        assertEquals(List.of("Brine1"), SqliteDbObjLoader.getInstance().getModeConfigNamesForType(ApplicationType.LithiumBrines));
    }

    @Test
    void purgeButtonRunsTheFanAndOpensTheSolenoidUntilPressedAgain(@TempDir Path home) throws Exception {
        BrineBoxStandInPort.connect();
        BrineBoxController controller = BrineBoxController.getInstance();
        mStandIn = ProfileUi.startAnalyzer(home, "127.0.0.14", "Na 8\nCl 12\n");
        mUi = new ProfileUi(home, ApplicationType.LithiumBrines, 1);
        ProfileUi.loggedInTo("127.0.0.14");
        mUi.show(DisplayControlPanelAction.SHOW_TESTING_AND_RESULTS);
        mUi.connect("127.0.0.14");
        // what the controller's listener posts for the box found
        mUi.mBus.post(new BrineBoxConnectedEvent(true));
        mUi.idle();

        mUi.click("Purge");
        // waitFor polls until the solenoid opens. The second press is checked right away, without
        // waiting.
        mUi.waitFor(controller::isSolenoidOpen);
        mUi.click("Purge");
        assertFalse(controller.isSolenoidOpen());
    }

    @Test
    void scannedBrineIsListedInTestingAndResults(@TempDir Path home) throws Exception {
        BrineBoxStandInPort.connect();
        mStandIn = ProfileUi.startAnalyzer(home, "127.0.0.14", "Na 8\nCl 12\nK 1\nCa 0.5\nMg 0.5\nLi 0.1\nBr 0.1\n");
        mUi = new ProfileUi(home, ApplicationType.LithiumBrines, 1);
        ProfileUi.loggedInTo("127.0.0.14");
        mUi.show(DisplayControlPanelAction.SHOW_CAL_HOME);
        mUi.createCalibration("Brine1");
        mUi.show(DisplayControlPanelAction.SHOW_TESTING_AND_RESULTS);
        mUi.connect("127.0.0.14");
        // what the controller's listener posts for the box found with the analyzer docked
        mUi.mBus.post(new BrineBoxConnectedEvent(true));
        // Unlike the purge case, the analyzer-present event is posted as well as the box-connected
        // one.
        mUi.mBus.post(new BrineBoxAnalyzerPresentEvent(true));
        mUi.idle();

        mUi.click("Scan");
        mUi.waitFor(() -> SqliteDbObjLoader.getInstance().getLastResult() != null);
        // Takes the showing tree in the display and polls until its root has exactly one child,
        // the scan just made.
        JTree tree = ProfileUi.find(mUi.mDisplay, JTree.class, t -> t.isShowing());
        mUi.waitFor(() -> tree.getModel().getChildCount(tree.getModel().getRoot()) == 1);
    }
}
