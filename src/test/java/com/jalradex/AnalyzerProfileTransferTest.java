/*
 * Tests the profile transfer flow from end to end against an AnalyzerStandIn on the loopback
 * address, with all files kept under a temporary home. Each test opens a ProfileUi for the Alloy
 * application and stops both the UI and the analyzer in a finally block, so a failing assertion
 * still frees the port and the window. The first test checks that a download writes both databases
 * and a non-empty hardware configuration. The second builds a local profile, connects, uploads it,
 * downloads it again and compares the files byte for byte.
 */
package com.jalradex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.events.ConnectToInstrumentEvent;
import com.jalradex.events.SetIPAddressEvent;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.utils.AnalyzerPinger;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.analyzer.AnalyzerStandIn;

/**
 * Download and Upload from the login and Home screens against the analyzer stand-in on
 * 127.0.0.1:8080 (the port the client fixes). Needs a display (Xvfb).
 */
class AnalyzerProfileTransferTest {

    @Test
    void downloadWritesTheProfileAndOpensHome(@TempDir Path home) throws Exception {
        // The analyzer keeps its own files under home/analyzer, apart from the local profile in
        // home/db.
        AnalyzerStandIn analyzer = startAnalyzer(home);
        ProfileUi ui = new ProfileUi(home, ApplicationType.Alloy);
        try {
            // The returned path is the folder of the downloaded profile, and the assertions
            // resolve every file against it.
            Path profile = ui.download(home, BaseFrame.TETHERING_IP, "dl");
            assertTrue(Files.exists(profile.resolve("ngxuserdata.db")));
            assertTrue(Files.exists(profile.resolve("ngxcaldata.db")));
            assertTrue(Files.size(profile.resolve("jalradex/hardware.cfg")) > 0);
        } finally {
            ui.close();
            analyzer.stop();
        }
    }

    @Test
    void uploadedProfileComesBackOnTheNextDownload(@TempDir Path home) throws Exception {
        AnalyzerStandIn analyzer = startAnalyzer(home);
        ProfileUi ui = new ProfileUi(home, ApplicationType.Alloy);
        try {
            // the open local profile (home/db) holds a spectrum and two mode folders, one named
            // unlike its mode (AlloyAirburn's quicksort)
            Path local = home.resolve("db");
            Path settings = Path.of("jalradex/alloy/settings/alloy_displaysettings.json");
            Path quickSort = Path.of("jalradex/quicksort/settings/quicksort_displaysettings.json");
            Files.createDirectories(local.resolve("spectra"));
            Files.createDirectories(local.resolve(settings).getParent());
            Files.writeString(local.resolve("spectra/shot 1.spe"), "1,2,3");
            Files.writeString(local.resolve(settings), "{\"showLines\":true}");
            Files.createDirectories(local.resolve(quickSort).getParent());
            Files.writeString(local.resolve(quickSort), "{\"showLines\":false}");
            // connect runs after the local files exist and before the upload click, posting the
            // same events that the tethering probe would post.
            connect(ui);

            // The answer is queued before the click, so the confirmation that the upload raises is
            // met with "Yes".
            ui.answer("Yes");
            ui.click("Upload<BR>To<BR>Analyzer");
            // The upload reports its success through a message, so the test waits for that text
            // before it downloads again.
            ui.waitFor(() -> ui.mMessages.contains("Data Saved To Analyzer Successfully."));

            // Downloading into a second folder keeps the uploaded originals in home/db for the
            // comparisons below.
            Path back = ui.download(home, BaseFrame.TETHERING_IP, "back");
            assertArrayEquals(Files.readAllBytes(local.resolve("spectra/shot 1.spe")), Files.readAllBytes(back.resolve("spectra/shot 1.spe")));
            assertArrayEquals(Files.readAllBytes(local.resolve(settings)), Files.readAllBytes(back.resolve(settings)));
            assertArrayEquals(Files.readAllBytes(local.resolve(quickSort)), Files.readAllBytes(back.resolve(quickSort)));
            // The test never writes ngxcaldata.db itself, so this checks that the existing
            // database also comes back unchanged.
            assertArrayEquals(Files.readAllBytes(local.resolve("ngxcaldata.db")), Files.readAllBytes(back.resolve("ngxcaldata.db")));
        } finally {
            ui.close();
            analyzer.stop();
        }
    }

    private static AnalyzerStandIn startAnalyzer(Path home) throws Exception {
        AnalyzerStandIn analyzer = new AnalyzerStandIn(home.resolve("analyzer").toFile());
        // DEFAULT_PORT on the loopback address matches the fixed address the client connects to.
        analyzer.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), AnalyzerStandIn.DEFAULT_PORT));
        return analyzer;
    }

    /** What BaseFrame's tethering probe posts when the analyzer answers at the tethering address. */
    private static void connect(ProfileUi ui) throws Exception {
        ui.mBus.post(new SetIPAddressEvent(BaseFrame.TETHERING_IP));
        // The instrument comes from an AnalyzerPinger query against the running analyzer, so
        // startAnalyzer must already have been called.
        ui.mBus.post(new ConnectToInstrumentEvent(BaseFrame.TETHERING_IP,
                new AnalyzerPinger().getInstrument(BaseFrame.TETHERING_IP, BaseFrame.ANALYZER_PORT, BaseFrame.PB_UUID)));
        // Waiting for idle lets the posted events be handled before the test goes on.
        ui.idle();
    }
}
