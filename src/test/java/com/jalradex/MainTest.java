package com.jalradex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.view.login.LoginPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display (Xvfb). The analyzer and tethering address point at this machine.
 */
class MainTest {

    @Test
    void startShowsLoginScreen(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        System.setProperty("jalradex.tethering.ip", "127.0.0.1");
        // BaseFrame reads the property once; it must not have been loaded with the default.
        assertEquals("127.0.0.1", BaseFrame.TETHERING_IP);

        Main.main(new String[0]);

        AtomicReference<Frame> shown = new AtomicReference<>();
        for (int i = 0; i < 300 && shown.get() == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> shown.set(loginShowing()));
        }
        assertNotNull(shown.get(), "login screen showing");
        assertTrue(new File(home.toFile(), "jalradex/ProfileBuilder").isDirectory());
        assertEquals("127.0.0.1", BaseFrame.mConfigs.ipAddress);
        // doClose would end the JVM, so the window is only disposed.
        SwingUtilities.invokeAndWait(() -> shown.get().dispose());
    }

    private static Frame loginShowing() {
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof MainFrame && frame.isShowing() && find(frame)) {
                return frame;
            }
        }
        return null;
    }

    private static boolean find(Component c) {
        if (c instanceof LoginPanel && c.isShowing()) {
            return true;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                if (find(child)) {
                    return true;
                }
            }
        }
        return false;
    }
}
