/*
 * Runs the whole program against two AnalyzerStandIn instances on a veth pair and checks the
 * status bar's analyzer button. It connects first through the discovered analyzer's row, then
 * through a typed address, and is skipped outside a private network namespace. ip runs the ip
 * command and fails on a nonzero exit. waitFor polls a supplier on the event thread every 100 ms,
 * up to 300 times (about 30 seconds), until it is non-null, so the lookups return null for "not
 * yet". The finally block stops both analyzers, deletes veth0 (which also removes its peer) and
 * disposes every frame.
 */
package com.jalradex.view.analyzerdiscovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.jalradex.BaseFrame;
import com.jalradex.Main;
import com.jalradex.MainFrame;
import com.jalradex.components.AvailableAnalyzerPanel;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.view.statusbar.StatusBar;

import java.awt.Frame;
import java.awt.Window;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.analyzer.AnalyzerStandIn;

/**
 * Needs a display (Xvfb) and root in a private network namespace (unshare -n), where it makes a
 * veth pair: discovery broadcasts, so it is skipped anywhere else.
 */
class AnalyzerDiscoveryPanelTest {

    @Test
    void discoverAndConnect(@TempDir Path home) throws Exception {
        // The assumption skips the test before any link is made.
        assumeTrue(AnalyzerStandIn.inPrivateNetworkNamespace(), "not in a private network namespace: discovery would broadcast");
        ip("link", "add", "veth0", "type", "veth", "peer", "name", "veth1");
        AnalyzerStandIn discovered = new AnalyzerStandIn(home.resolve("analyzer").toFile());
        AnalyzerStandIn typed = new AnalyzerStandIn(home.resolve("analyzer2").toFile());
        try {
            ip("addr", "add", "10.9.0.1/24", "brd", "+", "dev", "veth0");
            ip("addr", "add", "10.9.0.2/24", "brd", "+", "dev", "veth1");
            ip("link", "set", "veth0", "up");
            ip("link", "set", "veth1", "up");
            // nothing answers at the tethering address (127.0.0.1), so "Set Analyzer IP" is allowed
            discovered.start(new InetSocketAddress("10.9.0.1", AnalyzerStandIn.DEFAULT_PORT));
            discovered.startDiscovery();
            typed.start(new InetSocketAddress("10.9.0.2", AnalyzerStandIn.DEFAULT_PORT));

            // user.home points at the temporary home, so Main reads and writes its settings there.
            System.setProperty("user.home", home.toString());
            Main.main(new String[0]);
            StatusBar bar = waitFor(() -> statusBar());
            // The red USB Tethering button is the not-yet-connected state the test starts from.
            AbstractButton ipButton = waitFor(() -> ProfileUi.find(bar, AbstractButton.class, b -> b.isShowing() && "USB Tethering".equals(b.getText())
                    && BaseFrame.LIGHT_RED.equals(b.getBackground())));

            // the dialog lists the analyzer that answered the discovery; its Connect switches the pinger
            SwingUtilities.invokeLater(ipButton::doClick);
            AvailableAnalyzerPanel row = waitFor(() -> ProfileUi.find(dialogPanel(), AvailableAnalyzerPanel.class, r -> r.isShowing()));
            assertEquals("XRF", row.mAnalyzerTypeName);
            assertTrue(row.mIPAddressMap.containsKey("10.9.0.1"), "found at " + row.mIPAddressMap.keySet());
            SwingUtilities.invokeLater(ProfileUi.find(row, AbstractButton.class, b -> "Connect".equals(b.getText()))::doClick);
            waitFor(() -> connected(ipButton, "10.9.0.1"));
            assertEquals("10.9.0.1", BaseFrame.mConfigs.ipAddress);

            // a typed address switches it too
            SwingUtilities.invokeLater(ipButton::doClick);
            SetAnalyzerIPPanel panel = waitFor(() -> dialogPanel());
            SwingUtilities.invokeAndWait(() -> {
                ProfileUi.find(panel, JTextField.class, f -> true).setText("10.9.0.2");
                ProfileUi.find(panel, AbstractButton.class, b -> "Connect".equals(b.getText()) && b.getParent() == panel).doClick();
            });
            waitFor(() -> connected(ipButton, "10.9.0.2"));
            // Maps "no dialog showing" to true and "still showing" to null, so waitFor waits for
            // the dialog to close.
            waitFor(() -> dialogPanel() == null ? true : null);
        } finally {
            discovered.stop();
            typed.stop();
            ip("link", "del", "veth0");
            SwingUtilities.invokeAndWait(() -> {
                for (Frame frame : Frame.getFrames()) {
                    frame.dispose();
                }
            });
        }
    }

    private static void ip(String... args) throws Exception {
        // For example, ip("link", "set", "veth0", "up") becomes [ip, link, set, veth0, up].
        String[] command = new String[args.length + 1];
        command[0] = "ip";
        System.arraycopy(args, 0, command, 1, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), String.join(" ", command));
    }

    private static Boolean connected(AbstractButton ipButton, String ip) {
        // Returns TRUE or null, never false, so waitFor keeps polling until the button shows the
        // address in green.
        return ip.equals(ipButton.getText()) && BaseFrame.LIGHT_GREEN.equals(ipButton.getBackground()) ? true : null;
    }

    private static StatusBar statusBar() {
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof MainFrame && frame.isShowing()) {
                return ProfileUi.find(frame, StatusBar.class, c -> c.isShowing());
            }
        }
        return null;
    }

    private static SetAnalyzerIPPanel dialogPanel() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) {
                SetAnalyzerIPPanel panel = ProfileUi.find(window, SetAnalyzerIPPanel.class, c -> true);
                if (panel != null) {
                    return panel;
                }
            }
        }
        return null;
    }

    /** Waits on the event thread for a non-null answer. */
    private static <T> T waitFor(Supplier<T> found) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        // Stops at the first non-null answer or after 300 tries.
        for (int i = 0; i < 300 && result.get() == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> result.set(found.get()));
        }
        assertTrue(result.get() != null, "condition not reached");
        return result.get();
    }
}
