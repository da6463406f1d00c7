/*
 * Builds an Alloy profile in a temporary folder, then runs FP jobs through XRFFunk and
 * FPComputeProcess and checks what they produce. openProfile opens the profile databases, points
 * the application's static settings at that folder and pulls the Alloy mode folder over HTTP from
 * an AnalyzerStandIn on a loopback address. It then saves a mode, a model with pure and XCal
 * standards, and one synthetic spectrum per standard. computeV2InverseMatrix has to follow
 * openProfile, since it reads the mode's IM config and the model's setups. close releases the
 * database, stops the server and disposes any dialog the jobs left showing.
 */
package com.jalradex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalradex.ApplicationType;
import com.jalradex.MainFrame;
import com.jalradex.UnitHttpClient;
import com.jalradex.components.XrfHttpClient;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.InverseMatrixSetup;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.NGXStorage;
import com.jalradex.ngdata.model.IChemInfo;
import com.jalradex.testutil.Shots;
import com.jalradex.xrfnative.XRFFunk;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.analyzer.AnalyzerStandIn;

/**
 * The FP jobs of an Alloy profile, run against the native FP library's stand-in (stubs/native) with
 * the Alloy mode folder as Download pulls it from the analyzer stand-in: V2 inverse matrix, FP
 * calibration and XCal reprocess (turnings calibration: CalHomePanelFPTest).
 */
class FPComputeProcessTest {

    /**
     * JUnit gives each test a fresh folder, holding both databases, the pulled mode folder and the
     * AnalyzerStandIn's files.
     */
    @TempDir
    Path mDir;

    private AnalyzerStandIn mStandIn;
    private ModeConfiguration mMode;
    private NGXModel mModel;

    @BeforeAll
    static void noAnalyzer() {
        // the frame classes read this once; it keeps them off the analyzer's fixed address
        System.setProperty("jalradex.tethering.ip", "127.0.0.1");
    }

    @AfterEach
    void close() throws Exception {
        // Runs after every test, so the next test's openProfile starts with no database open and
        // the port free.
        SqliteDbObjLoader.closeDb();
        mStandIn.stop();
        // close the message dialogs the jobs queued ("FP Calibration completed", ...)
        AtomicBoolean open = new AtomicBoolean(!GraphicsEnvironment.isHeadless());
        // Each pass clears the flag and a pass that disposes a dialog sets it again, so the loop
        // ends only after a pass finds none showing; headless, it never starts.
        while (open.getAndSet(false)) {
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        open.set(true);
                        w.dispose();
                    }
                }
            });
        }
    }

    private NGXStandard standard(String name, double fe, double ni) {
        NGXStandard std = new NGXStandard();
        std.setName(name);
        std.setType(ApplicationType.Alloy);
        // Air gets no assays by its zero sum and the pure standards none by their name prefix, so
        // only S1 and S2 get Fe (26) and Ni (28) assays, each with uncertainty 0.1.
        if (fe + ni > 0 && !name.startsWith("Pure")) {
            std.addAssay(26, fe, 0.1);
            std.addAssay(28, ni, 0.1);
        }
        return std;
    }

    /** An Alloy profile: one beam, Air/Fe/Ni pure shots and two XCal standards with results. */
    private void openProfile(double pureNiCounts) throws Exception {
        // Both databases live in the temporary folder; this comes first because every later call
        // goes through the loader singleton.
        SqliteDbObjLoader.init(NGXStorage.getInstance(Shots.source(mDir.resolve("user.db")), Shots.source(mDir.resolve("cal.db")),
                (state, arg) -> { }, "SN-1", "key".getBytes(StandardCharsets.UTF_8), false));
        // MainFrame's static fields are set before getFullPathToJalradexFolder is called for
        // XRFFunk and for the pull below.
        MainFrame.mConfigs.localDBDir = mDir.toString();
        MainFrame.mAppType = ApplicationType.Alloy;
        XRFFunk.setJalradexRoot(MainFrame.getFullPathToJalradexFolder());
        // the Alloy mode folder (its FP files), as Download pulls it from the analyzer
        mStandIn = new AnalyzerStandIn(mDir.resolve("analyzer").toFile());
        mStandIn.start(new InetSocketAddress("127.0.0.18", AnalyzerStandIn.DEFAULT_PORT));
        // The HTTP client is pointed at the same address the server listens on.
        UnitHttpClient.setIpAddress("127.0.0.18");
        // The client is closed as soon as the folder has been pulled.
        try (UnitHttpClient client = XrfHttpClient.getInstance()) {
            client.pullAppTypeDir(ApplicationType.Alloy.getDirName(), MainFrame.getFullPathToJalradexFolder());
        }
        SqliteDbObjLoader loader = SqliteDbObjLoader.getInstance();

        mMode = new ModeConfiguration();
        mMode.setName("Alloy");
        mMode.setType(ApplicationType.Alloy);
        List<BeamSettings> beams = new ArrayList<>();
        beams.add(new BeamSettings(10f, 40f, 0f, 0f, 0f, 0, "Beam 1"));
        mMode.setBeamSettings(beams);
        // The mode is written before the model that refers to it.
        loader.writeModeConfiguration(mMode);

        NGXStandard air = standard("Air", 0, 0), fe = standard("Pure Fe", 1000, 0), ni = standard("Pure Ni", 0, 1000);
        NGXStandard s1 = standard("S1", 70, 30), s2 = standard("S2", 40, 60);
        mModel = new NGXModel();
        mModel.setName("Cu");
        mModel.setType(ApplicationType.Alloy);
        mModel.setModeConfiguration(mMode);
        mModel.setStandards(List.of(air, fe, ni, s1, s2));
        // one setup for each of beam 1's matrices the analyzer's IM config lists, under its index
        for (int config = 0; config < InverseMatrixConfigUtils.getNumConfigForBeam(mMode, 0); config++) {
            InverseMatrixSetup setup = Shots.inverseMatrixSetup(air, fe, ni);
            // The index set is the matrix config number, so setups line up with the configs by
            // position.
            setup.setBeamIndex(config);
            mModel.addInverseMatrixSetup(setup);
        }
        loader.writeModel(mModel);

        for (NGXStandard std : List.of(air, fe, ni, s1, s2)) {
            boolean xcal = std.getName().startsWith("S");
            // Example: S1's first assay is Fe 70, giving 700 Fe counts and (100 − 70) × 10 = 300
            // Ni counts; S2 gives 400 and 600, and Pure Fe gives 1000 Fe.
            double feCounts = std.getName().equals("Pure Fe") ? 1000 : xcal ? std.getAssays().iterator().next().getPercent() * 10 : 0;
            // Pure Ni gets the caller's count, so passing 0 leaves the Ni pure shot without its
            // peak.
            double niCounts = std.getName().equals("Pure Ni") ? pureNiCounts : xcal ? (100 - feCounts / 10) * 10 : 0;
            NGXAcquisition acq = new NGXAcquisition();
            acq.setDate(1000L);
            acq.setSpectra(new ArrayList<>(List.of(Shots.spectrum(feCounts, niCounts, 40, 10, 0))));
            loader.saveAcquisition(acq, std);
            if (xcal) {
                // Only the XCal standards get a result, which the reprocess test reads back later.
                Shots.shareWithNewResult(loader, acq);
            }
        }
    }

    /** What CalInverseMatrixSetupPanel's compute does for beam 1: each listed matrix from its setup. */
    private Set<Object> computeV2InverseMatrix() throws Exception {
        // Gson rejects NaN and infinities unless serializeSpecialFloatingPointValues is set, so
        // the template is written with it.
        String regions = new GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(ModelUtils.getInverseMatrixTemplate(mModel));
        // Zero is the only status accepted from the native initialization.
        assertEquals(0, XRFFunk.initializeIMDforModeJSONRegions(ModeConfigUtils.getConfigFile(mMode, "IM", ".cfg").getAbsolutePath(), regions));
        Set<com.jalradex.AtomicElement> badPure = new HashSet<>();
        Set<Integer> badOther = new HashSet<>();
        for (int config = 0; config < InverseMatrixConfigUtils.getNumConfigForBeam(mMode, 0); config++) {
            // get(config) picks the setup added for that config, going by the order
            // getInverseMatrixSetups returns them in.
            InverseMatrixCreateUtils.computeInverseMatrix(mMode, mModel, 0, config, new ArrayList<>(mModel.getInverseMatrixSetups()).get(config),
                    false, true, badPure, badOther);
        }
        // Merges bad pure elements and bad other indices into one set, so a test compares them all
        // at once.
        Set<Object> bad = new HashSet<>(badPure);
        bad.addAll(badOther);
        return bad;
    }

    private JsonObject fpCfg() throws Exception {
        // Reads the mode's fp config as UTF-8 JSON.
        return JsonParser.parseString(new String(Files.readAllBytes(ModeConfigUtils.getConfigFile(mMode, "fp", ".cfg").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    void pureShotWithoutItsPeakIsReportedAsBad() throws Exception {
        openProfile(0);
        // With a Ni count of 0 on the Pure Ni shot, Nickel is expected as the only bad entry.
        assertEquals(Set.of(com.jalradex.AtomicElement.Nickel), computeV2InverseMatrix());
    }

    @Test
    void fpCalibrationWritesFactorsAndXCalReprocessGivesResults() throws Exception {
        openProfile(1000);
        // The inverse matrix is built before calibration; its bad set is not checked here.
        computeV2InverseMatrix();

        FPComputeProcess.performCalibration(List.of(mModel), false);
        JsonArray lines = fpCfg().getAsJsonArray("global-lines");
        // Fe and Ni replace the analyzer's factors of their lines; the other 14 stay
        assertEquals(16, lines.size());

        // Reprocesses the XCal acquisitions and must report success before the result is read.
        assertTrue(FPComputeProcess.processSpectrum(mModel, false));
        SqliteDbObjLoader loader = SqliteDbObjLoader.getInstance();
        // Finds S1 by name and takes its first saved acquisition.
        NGXAcquisition acq = loader.getAcquisitionsForStandard(mModel.getStandards().stream()
                .filter(s -> s.getName().equals("S1")).findFirst().get().getId()).get(0);
        List<IChemInfo> chem = loader.getResultForAcquisition(acq, 1).getChemistry();
        double fe = chem.stream().filter(c -> c.getAtomicNumber() == 26).findFirst().get().getPercent();
        // The reprocessed Fe must fall within 1.0 of S1's 70 percent assay.
        assertEquals(70, fe, 1.0);
    }
}
