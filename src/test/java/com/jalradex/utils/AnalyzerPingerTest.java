package com.jalradex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.controllers.LoginController;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.http.xrf.XRFInstrumentInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.analyzer.AnalyzerStandIn;

class AnalyzerPingerTest {

    /** The status bar's connected check: the pinger reads the analyzer's info, the login accepts its databases. */
    @Test
    void readsTheAnalyzersInstrumentInfo(@TempDir Path folder) throws Exception {
        AnalyzerStandIn analyzer = new AnalyzerStandIn(folder.toFile());
        // Port 0 lets the system choose a free port. start returns the port it bound, which the
        // pinger then uses.
        int port = analyzer.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        try {
            InstrumentInfo info = new AnalyzerPinger().getInstrument("127.0.0.1", port, "test-client");

            assertTrue(info instanceof XRFInstrumentInfo);
            assertEquals(InstrumentInfo.XRF, info.analyzerType);
            assertEquals(LoginCompatibilityStates.COMPATIBLE,
                    new LoginController().checkCompatibility(info.calDbSchemaVersion, info.userDbSchemaVersion));
            assertTrue(((XRFInstrumentInfo) info).energyCalibrationNeededCode != -100);
        } finally {
            // Stopping in finally releases the port even when an assertion fails. Afterwards
            // nothing listens on it, which the final check relies on.
            analyzer.stop();
        }
        // no analyzer: the pinger fails, which the status bar shows as not connected
        assertThrows(IOException.class, () -> new AnalyzerPinger().getInstrument("127.0.0.1", port, "test-client"));
    }
}
