/*
 * Runs XrfHttpClient against local HTTP servers. One case does a full upload of database,
 * spectrum, mode folder and global config, then downloads everything into a second folder and
 * compares it byte for byte. The other serves a download cut short, which must throw and leave the
 * old file untouched. UnitHttpClient.mBaseUrl is static, so each case points it at its own server
 * and resets it to null in finally.
 */
package com.jalradex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.components.XrfHttpClient;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.analyzer.AnalyzerStandIn;

class UnitHttpClientTest {

    /** Upload sends a profile's files (a big spectrum gzip-encoded, a mode folder zipped); the next Download returns them. */
    @Test
    void uploadedProfileComesBackOnTheNextDownload(@TempDir Path tmp) throws Exception {
        AnalyzerStandIn analyzer = new AnalyzerStandIn(tmp.resolve("analyzer").toFile());
        // Port 0 lets the system pick a free port; start returns it for the base URL.
        int port = analyzer.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        UnitHttpClient.mBaseUrl = "http://127.0.0.1:" + port;
        Path first = tmp.resolve("first");
        Path second = tmp.resolve("second");
        // try-with-resources closes the client before the finally block stops the server.
        try (UnitHttpClient client = XrfHttpClient.getInstance()) {
            // a first download brings the analyzer's factory set: its user database and mode folders
            client.pullDbFile("ngxuserdata.db", first.resolve("ngxuserdata.db").toString());
            assertTrue(Files.exists(first.resolve("ngxuserdata.db")));
            assertEquals(List.of("alloy", "mining", "turnings"), client.getAppTypeDirectories());

            byte[] db = new byte[4000];
            // 1000 bytes over MIN_ZIP_SIZE puts the spectrum on the gzip path. Fixed seeds keep
            // the random bytes the same on every run.
            byte[] spectrum = new byte[UnitHttpClient.MIN_ZIP_SIZE + 1000];
            new Random(1).nextBytes(db);
            new Random(2).nextBytes(spectrum);
            // The settings file sits two folders deep inside alloy, so pushing the folder must
            // carry its subfolders.
            Path settings = first.resolve("jalradex/alloy/settings/alloy_displaysettings.json");
            Files.createDirectories(settings.getParent());
            Files.createDirectories(first.resolve("spectra"));
            Files.write(first.resolve("ngxuserdata.db"), db);
            // The space in "shot 1.spe" checks that the name survives the upload, the name listing
            // and the download.
            Files.write(first.resolve("spectra/shot 1.spe"), spectrum);
            Files.writeString(settings, "{\"showLines\":true}");
            Files.writeString(first.resolve("jalradex/export_templates.json"), "[]");
            client.pushDbFile(first.resolve("ngxuserdata.db").toFile());
            client.pushSpectrumFile(first.resolve("spectra/shot 1.spe").toFile());
            client.pushAppTypeDirFile(first.resolve("jalradex/alloy").toFile());
            client.pushGlobalConfigFile(first.resolve("jalradex/export_templates.json").toFile());

            client.pullDbFile("ngxuserdata.db", second.resolve("ngxuserdata.db").toString());
            assertArrayEquals(db, Files.readAllBytes(second.resolve("ngxuserdata.db")));
            String[] names = client.pullSpectrumNames();
            assertArrayEquals(new String[]{"shot 1.spe"}, names);
            client.pullSpectrumFile(names[0], second.resolve("spectra").resolve(names[0]).toString());
            assertArrayEquals(spectrum, Files.readAllBytes(second.resolve("spectra/shot 1.spe")));
            // Pushing alloy adds no new mode folder to the list.
            assertEquals(List.of("alloy", "mining", "turnings"), client.getAppTypeDirectories());
            client.pullAppTypeDir("alloy", second.resolve("jalradex").toString());
            assertEquals("{\"showLines\":true}", Files.readString(second.resolve("jalradex/alloy/settings/alloy_displaysettings.json")));
            // pullSettings fetches the Alloy display settings, which must be the JSON pushed
            // inside the alloy folder.
            client.pullSettings(ApplicationType.Alloy, BaseFrame.DISPLAY_SETTINGS, second.resolve("display.json").toString());
            assertEquals("{\"showLines\":true}", Files.readString(second.resolve("display.json"), StandardCharsets.UTF_8));
            client.pullGlobalConfigFile("export_templates.json", second.resolve("jalradex/export_templates.json").toString());
            assertEquals("[]", Files.readString(second.resolve("jalradex/export_templates.json")));
        } finally {
            analyzer.stop();
            UnitHttpClient.mBaseUrl = null;
        }
    }

    /** A gzip-encoded download cut off before its Content-Length fails and leaves the old file in place. */
    @Test
    void cutOffDownloadFails(@TempDir Path tmp) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/db/", x -> {
            x.getResponseHeaders().add("Content-Encoding", "gzip");
            // Declares gzip encoding and a 100-byte body but writes only 10 bytes before closing,
            // so the client reads a truncated stream.
            x.sendResponseHeaders(200, 100);
            x.getResponseBody().write(new byte[]{31, -117, 8, 0, 0, 0, 0, 0, 0, 0});
            x.close();
        });
        server.start();
        UnitHttpClient.mBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        Path db = tmp.resolve("ngxuserdata.db");
        // Prior content "old" shows whether the failed download overwrote the target.
        Files.writeString(db, "old");
        try (UnitHttpClient client = XrfHttpClient.getInstance()) {
            assertThrows(IOException.class, () -> client.pullDbFile("ngxuserdata.db", db.toString()));
            assertEquals("old", Files.readString(db));
        } finally {
            server.stop(0);
            UnitHttpClient.mBaseUrl = null;
        }
    }
}
