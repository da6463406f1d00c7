/*
 * Calls XRFHttpClient directly for scans, abort and energy calibration. Before each test a sample
 * file is written and a fresh AnalyzerStandIn starts on a free loopback port; it is stopped after
 * each test. Scan requests are built by alloyRequest with a chosen test time, so a short scan
 * finishes quickly and a long one can be aborted. The last test swaps in a bare HttpServer that
 * answers every request with 400 and no body, to show how each call reports an error.
 */
package com.jalradex.xrf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.GsonBuilder;
import com.jalradex.ApplicationType;
import com.jalradex.http.xrf.XRFAcquireRequest;
import com.jalradex.http.xrf.XRFAcquireResponse;
import com.jalradex.http.xrf.XRFInstrumentInfo;
import com.jalradex.utils.AnalyzerPinger;
import com.jalradex.xrfnative.EnergyCaliConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.analyzer.AnalyzerStandIn;

/** Scans, abort and energy calibration as AnalyzerControl runs them, against the analyzer stand-in. */
class XRFHttpClientTest {

    /**
     * The same ID is sent with scans and with abort, so the abort targets this client's scan.
     */
    private static final String CLIENT_ID = "test-client";

    @TempDir
    Path mFolder;
    private AnalyzerStandIn mAnalyzer;
    private InetSocketAddress mAddress;
    /**
     * JUnit makes a new instance for each test by default, so each test gets its own client.
     */
    private final XRFHttpClient mClient = new XRFHttpClient();

    @BeforeEach
    void startAnalyzer() throws Exception {
        // a 316 stainless coupon under the window
        Files.writeString(mFolder.resolve(AnalyzerStandIn.SAMPLE_FILE), "Fe 68\nCr 17\nNi 12\nMo 2.5\n");
        mAnalyzer = new AnalyzerStandIn(mFolder.toFile());
        mAddress = new InetSocketAddress("127.0.0.1", mAnalyzer.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)));
    }

    @AfterEach
    void stopAnalyzer() {
        mAnalyzer.stop();
    }

    /**
     * One condition on beam Main, filter position 0 and the given test time in ms, with FP
     * analysis Alloy.
     */
    private static XRFAcquireRequest alloyRequest(long millis) {
        return new XRFHttpClient.AcquireRequest.Builder(ApplicationType.Alloy)
                .tubeParams(40f, 10f).filterPos(0).beamName("Main").testTime(millis, TimeUnit.MILLISECONDS).nextCondition()
                .fpAnalysis("Alloy").create();
    }

    @Test
    void scanSendsLiveUpdatesThenTheResult() {
        List<XRFAcquireResponse> updates = new CopyOnWriteArrayList<>();

        // Live updates reach the callback while the scan runs; the return value is the final
        // response.
        XRFAcquireResponse result = mClient.acquireSpectra(mAddress, alloyRequest(1500), updates::add, CLIENT_ID);

        assertEquals(0, result.finishCode);
        assertFalse(updates.isEmpty());
        // Every live update has finish code 4 and the final one 0, which is how an update is told
        // apart from the result.
        assertTrue(updates.stream().allMatch(update -> update.finishCode == 4));
        // Counts grow during the scan: the first update's spectrum sum is below the final one.
        assertTrue(Arrays.stream(updates.get(0).spectra[0].data).sum() < Arrays.stream(result.spectra[0].data).sum());
        assertEquals(1, result.spectra.length);
        assertEquals(40f, result.spectra[0].keV);
        assertEquals("Alloy", result.modelName);
        // Atomic numbers and percentages are parallel arrays, so Fe's index in one gives its
        // percent in the other, expected at 68 ± 5.
        int iron = Arrays.stream(result.chemResult.atomicNums).boxed().toList().indexOf(26);
        assertEquals(68, result.chemResult.percent[iron], 5);
    }

    @Test
    void abortEndsARunningScan() throws Exception {
        // The latch opens on the first live update, so the abort is sent only while the scan is
        // running; the 30 s test time exceeds the 5 s waits, so only the abort can end it in time.
        CountDownLatch running = new CountDownLatch(1);
        CompletableFuture<XRFAcquireResponse> scan = CompletableFuture.supplyAsync(
                () -> mClient.acquireSpectra(mAddress, alloyRequest(30000), update -> running.countDown(), CLIENT_ID));
        assertTrue(running.await(5, TimeUnit.SECONDS));

        mClient.abortAcquisition(mAddress, CLIENT_ID);

        XRFAcquireResponse aborted = scan.get(5, TimeUnit.SECONDS);
        // ended by the analyzer's aborted answer or by the client's own abort, whichever comes first
        assertNotEquals(0, aborted.finishCode);
        assertEquals("Test Aborted", aborted.finishMsg);
        // the analyzer stopped too: the next scan is not refused as "Test in progress"
        assertEquals(0, mClient.acquireSpectra(mAddress, alloyRequest(200), null, CLIENT_ID).finishCode);
    }

    @Test
    void energyCalibrationGivesItsResult() throws Exception {
        XRFAcquireResponse.ECalResult result = mClient.doEnergyCal(mAddress);

        assertEquals(0, result.returnCode);
        assertNotNull(result.eCalSpectra);
        // read as AcquisitionResponseUtil.unpackEnergyCalResponseForResult reads it
        EnergyCaliConfig config = new GsonBuilder().create().fromJson(result.energyCalConfig, EnergyCaliConfig.class);
        // The slope must be within slopeTolPercent of nominal: for a nominal of 10 and 2 %, that
        // is ± 0.2; the offset tolerance is given directly in eV.
        assertEquals(config.slopeNom, config.slope, config.slopeNom * config.slopeTolPercent / 100);
        assertEquals(config.offsetNom, config.offset, config.offsetTolEv);
        // the status bar's energy-cal indicator turns green
        XRFInstrumentInfo info = (XRFInstrumentInfo) new AnalyzerPinger().getInstrument("127.0.0.1", mAddress.getPort(), CLIENT_ID);
        assertEquals(1, info.energyCalibrationNeededCode);
    }

    @Test
    void errorWithoutBodyGivesTheReasonPhrase() throws Exception {
        // an analyzer that answers every request with 400 and no body
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 400 status with no response body.
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        });
        server.start();
        try {
            InetSocketAddress address = new InetSocketAddress("127.0.0.1", server.getAddress().getPort());

            XRFAcquireResponse scan = mClient.acquireSpectra(address, alloyRequest(200), null, CLIENT_ID);
            // acquireSpectra reports the failure in its response, with code -1 and the reason
            // phrase, while doEnergyCal throws an IOException carrying the same phrase.
            assertEquals(-1, scan.finishCode);
            assertEquals("Bad Request", scan.finishMsg);
            assertEquals("Bad Request", assertThrows(IOException.class, () -> mClient.doEnergyCal(address)).getMessage());
        } finally {
            // Stops at once, with no delay for open exchanges.
            server.stop(0);
        }
    }
}
