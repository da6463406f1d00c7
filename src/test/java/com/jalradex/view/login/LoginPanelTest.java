/*
 * Logs out of an Alloy profile and checks through the process's open file descriptors that the
 * database files under db are closed. It then types a wrong and a right password into the login
 * panel and opens a profile made under ProfileBuilder/databases. The profile must become the
 * database directory with its files open, factory mode must show the UB Editor button, and a mode
 * button must change the application type. BaseFrame's static settings are set by hand around the
 * Logout and Open clicks.
 */
package com.jalradex.view.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.view.HomePanel;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display (Xvfb).
 */
class LoginPanelTest {

    @Test
    void logoutClosesTheDatabaseAndThePasswordSetsFactoryMode(@TempDir Path home) throws Exception {
        ProfileUi ui = new ProfileUi(home, ApplicationType.Alloy);
        try {
            // Made before the logout, so p2 exists when the login panel lists profiles and Open
            // can load it.
            Path profile = Files.createDirectories(home.resolve("jalradex/ProfileBuilder/databases/p2"));
            assertTrue(dbFilesOpen(home.resolve("db")));

            BaseFrame.mConfigs.autoSerialConnection = true;
            ui.click("Logout");
            ui.waitFor(() -> ui.find(LoginPanel.class) != null);
            assertFalse(dbFilesOpen(home.resolve("db")));
            // listing the profiles is no choice of the person's: the auto serial connection stays on
            assertTrue(BaseFrame.mConfigs.autoSerialConnection);
            BaseFrame.mConfigs.autoSerialConnection = false; // else Open would probe a serial port

            LoginPanel login = ui.find(LoginPanel.class);
            JPasswordField password = ProfileUi.find(login, JPasswordField.class, c -> true);
            type(ui, password, "12345");
            assertFalse(BaseFrame.mFactoryMode);
            // The wrong password leaves factory mode off and shows an Incorrect password label.
            assertTrue(ProfileUi.find(login, JLabel.class, l -> String.valueOf(l.getText()).contains("Incorrect password")) != null);

            type(ui, password, "01801");
            assertTrue(BaseFrame.mFactoryMode);

            ui.click("Open");
            ui.waitFor(() -> ui.find(HomePanel.class) != null);
            // The opened profile is p2's directory, now the local database directory.
            assertEquals(profile.toString(), BaseFrame.mConfigs.localDBDir);
            assertTrue(dbFilesOpen(profile));
            // factory mode shows the UB editor
            assertTrue(ProfileUi.find(ui.mDisplay, AbstractButton.class, b -> b.isShowing() && "UB Editor".equals(b.getText())) != null);
            // a mode button switches the profile's mode
            ui.click("Soil");
            ui.waitFor(() -> BaseFrame.mAppType == ApplicationType.Soil);
        } finally {
            ui.close();
        }
    }

    /** The key the person releases in the field, after its text was typed. */
    private static void type(ProfileUi ui, JPasswordField field, String text) throws Exception {
        // Both steps run in one event-thread task, so the text is set before the release event is
        // handled; ui.idle then lets follow-up work finish before the caller asserts.
        SwingUtilities.invokeAndWait(() -> {
            field.setText(text);
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_1, '1'));
        });
        ui.idle();
    }

    private static boolean dbFilesOpen(Path dir) throws IOException {
        // Each entry under /proc/self/fd is a symbolic link to the file a descriptor refers to, so
        // a link under dir means this process holds a file there open; this works only on Linux. A
        // descriptor that closes during the listing fails readSymbolicLink and counts as not open.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).startsWith(dir);
                } catch (IOException e) {
                    return false;
                }
            });
        }
    }
}
