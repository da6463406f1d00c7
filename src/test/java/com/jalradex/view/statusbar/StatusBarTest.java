/*
 * Connects an Alloy profile to an AnalyzerStandIn and checks the status bar. After a
 * ConnectToInstrumentEvent, the 100% indicator is green and the Energy Cal indicator yellow. The
 * profile was opened before the analyzer answered, so the serial-number button starts as unknown;
 * clicking it and answering with the analyzer's ID stores that ID in the settings. Finally, an
 * uncaught exception on the event thread raises an Errors button whose dialog shows the message.
 * The static BaseFrame instrument fields are reset in the finally block.
 */
package com.jalradex.view.statusbar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.events.ConnectToInstrumentEvent;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.utils.AnalyzerPinger;
import com.jalradex.utils.SqliteDbObjLoader;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.analyzer.AnalyzerStandIn;

/**
 * Needs a display (Xvfb).
 */
class StatusBarTest {

    @Test
    void indicatorsSerialNumberAndErrors(@TempDir Path home) throws Exception {
        ProfileUi ui = new ProfileUi(home, ApplicationType.Alloy);
        AnalyzerStandIn analyzer = new AnalyzerStandIn(home.resolve("analyzer").toFile());
        int port = analyzer.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        // The bar is found once and reused; button() looks inside it for each indicator by its
        // text.
        StatusBar bar = ProfileUi.find(ui.mFrame, StatusBar.class, c -> true);
        try {
            // what the pinger does with the analyzer's answer
            InstrumentInfo info = new AnalyzerPinger().getInstrument("127.0.0.1", port, BaseFrame.PB_UUID);
            BaseFrame.setInstrumentId(info);
            ui.mBus.post(new ConnectToInstrumentEvent("127.0.0.1", info));
            // Handling of the event is asynchronous, so the test waits until the 100% button is
            // showing before reading colours.
            ui.waitFor(() -> button(bar, "100%") != null);
            assertEquals(BaseFrame.LIGHT_GREEN, button(bar, "100%").getBackground());
            assertEquals(BaseFrame.LIGHT_YELLOW, button(bar, "Energy Cal").getBackground());

            // the profile was opened before the analyzer answered, so its serial number is not the analyzer's
            AbstractButton serial = button(bar, StatusBar.INSTRUMENT_ID_UNKNOWN);
            // The reply to the prompt that the serial button opens is primed before the click.
            ui.answer(info.instrumentID);
            SwingUtilities.invokeLater(serial::doClick);
            ui.waitFor(() -> info.instrumentID.equals(serial.getText()));
            assertEquals(BaseFrame.LIGHT_GREEN, serial.getBackground());
            // The ID is persisted through the loader's settings, not only shown on the button.
            assertEquals(info.instrumentID, SqliteDbObjLoader.getInstance().getSettings().getSerialNumber());

            // The exception escapes an event-thread task that nothing in the test catches; the
            // status bar is expected to report it as an Errors button.
            SwingUtilities.invokeLater(() -> {
                throw new IllegalStateException("broken on purpose");
            });
            ui.waitFor(() -> button(bar, "Errors") != null);
            SwingUtilities.invokeLater(button(bar, "Errors")::doClick);
            ui.waitFor(() -> ui.mOtherDialogs.stream().anyMatch(c -> ProfileUi.find(c, JTextArea.class,
                    t -> t.getText().contains("broken on purpose")) != null));
        } finally {
            BaseFrame.mInstrumentID = null;
            BaseFrame.mInstrumentInfo = null;
            analyzer.stop();
            ui.close();
        }
    }

    /**
     * Only showing buttons count, and a miss gives null, which the waitFor conditions rely on.
     */
    private static AbstractButton button(StatusBar bar, String text) {
        return ProfileUi.find(bar, AbstractButton.class, b -> b.isShowing() && text.equals(b.getText()));
    }
}
