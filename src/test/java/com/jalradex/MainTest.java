/*
 * Starts the full application with Main.main against an AnalyzerStandIn on the loopback address.
 * Polling Swing windows on the event thread, it checks three things: the status bar marks the
 * analyzer connected, a MainFrame shows a LoginPanel, and the energy calibration reminder offers
 * the minutes stored in config.json. Home and tethering address are set as system properties
 * before anything reads them.
 */
package com.jalradex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.view.login.LoginPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.analyzer.AnalyzerStandIn;

/**
 * Needs a display (Xvfb). The analyzer and tethering address point at this machine.
 */
class MainTest {

    @Test
    void startShowsLoginScreen(@TempDir Path home) throws Exception {
        // Points user.home at a temporary folder, so the config written below and every folder the
        // application creates land there.
        System.setProperty("user.home", home.toString());
        System.setProperty("jalradex.tethering.ip", "127.0.0.1");
        // BaseFrame reads the property once; it must not have been loaded with the default.
        assertEquals("127.0.0.1", BaseFrame.TETHERING_IP);
        // a reminder time saved in Settings before this start
        Files.createDirectories(home.resolve("jalradex/ProfileBuilder"));
        Files.writeString(home.resolve("jalradex/ProfileBuilder/config.json"), "{\"remindMeLaterMin\": 3}");

        // the analyzer answers at the tethering address, on the port the client fixes
        AnalyzerStandIn analyzer = new AnalyzerStandIn(home.resolve("analyzer").toFile());
        // Uses the fixed DEFAULT_PORT rather than port 0, because the client does not take the
        // port from the test.
        analyzer.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), AnalyzerStandIn.DEFAULT_PORT));
        try {
            Main.main(new String[0]);
            // the status bar shows it connected
            boolean[] connected = new boolean[1];
            // Polls up to 300 times at 100 ms, about 30 seconds. Each check runs on the event
            // thread through invokeAndWait. The one-element array lets the lambda hand back its
            // result.
            for (int i = 0; i < 300 && !connected[0]; i++) {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> connected[0] = connectedShowing());
            }
            assertTrue(connected[0], "status bar shows the analyzer connected");
        } finally {
            // The analyzer stops as soon as the connection has been seen; the login and reminder
            // checks below run without it.
            analyzer.stop();
        }

        AtomicReference<Frame> shown = new AtomicReference<>();
        for (int i = 0; i < 300 && shown.get() == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> shown.set(loginShowing()));
        }
        assertNotNull(shown.get(), "login screen showing");
        assertTrue(new File(home.toFile(), "jalradex/ProfileBuilder").isDirectory());
        // The stored configuration takes its ipAddress from the tethering property set above.
        assertEquals("127.0.0.1", BaseFrame.mConfigs.ipAddress);
        // the energy calibration reminder offers the saved time
        FutureTask<Integer> reminder = new FutureTask<>(MainFrame.mEnergyCalReminder::getConfirmation);
        new Thread(reminder).start();
        AtomicReference<AbstractButton> later = new AtomicReference<>();
        for (int i = 0; i < 100 && later.get() == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    // compareAndSet keeps the first showing match. The "3 mins" in the label comes
                    // from remindMeLaterMin in config.json.
                    later.compareAndSet(null, window.isShowing() ? findButton(window, "Remind Me Later(3 mins)") : null);
                }
            });
        }
        assertNotNull(later.get(), "reminder offers 3 minutes");
        SwingUtilities.invokeAndWait(later.get()::doClick);
        // After the click, getConfirmation must return 0 within 10 seconds; otherwise get throws a
        // timeout.
        assertEquals(0, reminder.get(10, TimeUnit.SECONDS));
        // doClose would end the JVM, so the window is only disposed.
        SwingUtilities.invokeAndWait(() -> shown.get().dispose());
    }

    /**
     * Returns the first showing MainFrame that contains a showing LoginPanel, or null so the poll
     * keeps waiting.
     */
    private static Frame loginShowing() {
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof MainFrame && frame.isShowing() && find(frame)) {
                return frame;
            }
        }
        return null;
    }

    private static boolean connectedShowing() {
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof MainFrame && frame.isShowing() && findButton(frame)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search for a showing "USB Tethering" button whose background equals LIGHT_GREEN,
     * which is how the status bar marks the analyzer connected here. It stops at the first match.
     */
    private static boolean findButton(Component c) {
        if (c instanceof AbstractButton && c.isShowing() && "USB Tethering".equals(((AbstractButton) c).getText())
                && BaseFrame.LIGHT_GREEN.equals(c.getBackground())) {
            return true;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                if (findButton(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first search by exact button text, without a showing check. After a match, the
     * remaining children are still visited, but the first match is kept. Returns null when nothing
     * matches.
     */
    private static AbstractButton findButton(Component c, String text) {
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
            return (AbstractButton) c;
        }
        AbstractButton found = null;
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                found = found != null ? found : findButton(child, text);
            }
        }
        return found;
    }

    /**
     * Depth-first search for a showing LoginPanel anywhere under c, stopping at the first.
     */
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
