/*
 * Drives the Settings dialog of an Alloy profile through its toolbar button, with an
 * AnalyzerStandIn listening on a loopback port. It first checks that a word typed for the reminder
 * minutes is refused. It then checks that 25 minutes with the checkbox ticked reaches both
 * config.json and the static BaseFrame.mConfigs, and that the energy-cal reminder offers the new
 * time. Once an analyzer has answered, a login shows the radiation disclaimer. The static fields
 * this changes are reset in the finally block, so later tests start from the same state.
 */
package com.jalradex.view.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.Configurations;
import com.jalradex.MainFrame;
import com.jalradex.events.LoginEvent;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.utils.AnalyzerPinger;
import com.jalradex.utils.JSONConfigFile;
import com.jalradex.view.disclaimer.RadiationDisclaimerPanel;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.analyzer.AnalyzerStandIn;

/**
 * Needs a display (Xvfb).
 */
class SettingsPanelTest {

    @Test
    void savedSettingsReachConfigRemindersAndDisclaimer(@TempDir Path home) throws Exception {
        ProfileUi ui = new ProfileUi(home, ApplicationType.Alloy);
        AnalyzerStandIn analyzer = new AnalyzerStandIn(home.resolve("analyzer").toFile());
        // Port 0 lets the system pick a free loopback port; start returns the bound port, which
        // the pinger uses later.
        int port = analyzer.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        try {
            // A one-element array lets the dialog lambda, which can only capture effectively final
            // locals, hand back the result of the refused save.
            boolean[] wrongSaved = new boolean[1];
            // Queued before the Settings click so it runs on the dialog's content; the reminder
            // field is found by its text "10", so this relies on the profile starting with 10
            // minutes.
            ui.mDialogActions.add(content -> {
                SettingsPanel panel = ProfileUi.find(content, SettingsPanel.class, c -> true);
                JTextField reminder = ProfileUi.find(panel, JTextField.class, f -> "10".equals(f.getText()));
                AbstractButton save = ProfileUi.find(panel, AbstractButton.class, b -> "Save".equals(b.getText()));
                // a word for the minutes is refused
                reminder.setText("soon");
                save.doClick();
                // Read right after the refused click and asserted false further down, before the
                // valid values are saved.
                wrongSaved[0] = panel.isSaved();
                reminder.setText("25");
                // The first checkbox found in the panel is ticked; its value shows up below as
                // showXRayWarning in the saved file.
                ProfileUi.find(panel, JCheckBox.class, c -> true).setSelected(true);
                save.doClick();
            });
            AbstractButton settings = ProfileUi.find(ui.mDisplay, AbstractButton.class, b -> "Settings".equals(b.getToolTipText()));
            // Clicked later on the event thread so the test thread stays free to wait for the
            // save's effects.
            SwingUtilities.invokeLater(settings::doClick);
            File file = home.resolve("jalradex/ProfileBuilder/config.json").toFile();
            // Both effects of the second save are awaited: the file on disk and the static
            // configuration in memory.
            ui.waitFor(file::exists);
            ui.waitFor(() -> BaseFrame.mConfigs.remindMeLaterMin == 25);

            assertFalse(wrongSaved[0]);
            // The file is re-read with its own loader, so these assertions check what was
            // persisted rather than the in-memory object.
            Configurations saved = new JSONConfigFile<Configurations>(file).load(Configurations.class);
            assertEquals(25, saved.remindMeLaterMin);
            assertTrue(saved.showXRayWarning);
            // the reminder offers the new time
            ui.answer("Remind Me Later(25 mins)");
            // getConfirmation runs on its own thread because it waits for the primed answer; the
            // 10 s timeout keeps a missing prompt from hanging the test, and 0 is what it returns
            // for that answer.
            FutureTask<Integer> reminder = new FutureTask<>(MainFrame.mEnergyCalReminder::getConfirmation);
            new Thread(reminder).start();
            assertEquals(0, reminder.get(10, TimeUnit.SECONDS));

            // an analyzer answered, as the pinger reports it; the next profile open shows the disclaimer
            BaseFrame.setInstrumentId(new AnalyzerPinger().getInstrument("127.0.0.1", port, BaseFrame.PB_UUID));
            // The disclaimer depends on both showXRayWarning being saved true and an instrument ID
            // being set just above.
            ui.mBus.post(new LoginEvent());
            ui.waitFor(() -> ui.mOtherDialogs.stream().anyMatch(c -> ProfileUi.find(c, RadiationDisclaimerPanel.class, p -> true) != null));
        } finally {
            BaseFrame.mConfigs.showXRayWarning = false;
            BaseFrame.mInstrumentID = null;
            analyzer.stop();
            ui.close();
        }
    }
}
