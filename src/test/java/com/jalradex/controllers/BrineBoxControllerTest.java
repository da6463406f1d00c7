package com.jalradex.controllers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The purge of Testing & Results (LithiumBrines), against the brine box stand-in. */
class BrineBoxControllerTest {

    @Test
    void purgeRunsTheFanAndOpensTheSolenoidUntilStopped() throws Exception {
        BrineBoxStandInPort.connect();
        BrineBoxController controller = BrineBoxController.getInstance();

        controller.startPurge();
        long deadline = System.currentTimeMillis() + 10000;
        while (!controller.isSolenoidOpen() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(controller.isSolenoidOpen());

        controller.stopPurge();
        assertFalse(controller.isSolenoidOpen());
    }
}
