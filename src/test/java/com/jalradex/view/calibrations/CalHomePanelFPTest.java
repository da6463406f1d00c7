/*
 * Drives the calibration home's FP buttons through ProfileUi on a profile downloaded from an
 * AnalyzerStandIn, then checks the config files the buttons write. All four tests share one home
 * directory and one profile, because of the per-class lifecycle, and run in @Order. Each test
 * relies on what the earlier ones left: the Turnings test reads the Alloy factors the first test
 * wrote, and the copy test copies the Mining calibration the third test built. openAlloyProfile
 * seeds the Alloy base before any button is pressed: shots, three results and a computed beam-1
 * inverse matrix.
 */
package com.jalradex.view.calibrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalradex.ApplicationType;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.Spectrum;
import com.jalradex.ngdata.model.IChemInfo;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.testutil.Shots;
import com.jalradex.utils.ConfigFileUtils;
import com.jalradex.utils.FPComputeProcess;
import com.jalradex.utils.InverseMatrixCreateUtils;
import com.jalradex.utils.ModeConfigUtils;
import com.jalradex.utils.ModelUtils;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.xrfnative.XRFFunk;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.analyzer.AnalyzerStandIn;

/**
 * The calibration home's FP Calibration (Alloy mode) and Turnings Setup (Turnings mode) buttons, on one
 * profile downloaded from the analyzer stand-in (its modes' FP files) whose Alloy base "Stainless" has
 * pure shots, three XCal standards with results (one a low-alloy steel) and a V2 inverse matrix;
 * then FP Calibration in Mining mode, which fits the rate based factors (MiningFPUtils), and of a copy of it.
 * Needs a display (Xvfb) and the native FP stand-in.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CalHomePanelFPTest {

    /**
     * Static, so JUnit injects one directory for the whole class and every test works in the same
     * profile home.
     */
    @TempDir
    static Path sHome;

    /**
     * Started in openAlloyProfile and stopped in close() only after the UI that talks to it is
     * closed.
     */
    private AnalyzerStandIn mStandIn;
    private ProfileUi mUi;
    /**
     * The Alloy mode configuration, read once in setup; the first two tests use it to locate the
     * Alloy config files.
     */
    private ModeConfiguration mMode;

    /** A shot with the beam's tube settings. */
    private static Spectrum spectrum(BeamSettings beam, double fe, double ni) {
        return Shots.spectrum(fe, ni, beam.getVoltage(), beam.getCurrent(), beam.getFilterPosition());
    }

    /**
     * Builds an Alloy standard that assays only Fe (26) and Ni (28) at the given percents. A
     * caller that needs another element adds it itself, as the low-alloy steel does with Cr (24).
     */
    private static NGXStandard standard(String name, double fe, double ni) {
        NGXStandard std = new NGXStandard();
        std.setName(name);
        std.setType(ApplicationType.Alloy);
        std.addAssay(26, fe, 0.1);
        std.addAssay(28, ni, 0.1);
        return std;
    }

    @BeforeAll
    void openAlloyProfile() throws Exception {
        // Started before the profile UI so that the download below has an analyzer to fetch the
        // profile from.
        mStandIn = ProfileUi.startAnalyzer(sHome, "127.0.0.16", "");
        mUi = new ProfileUi(sHome, ApplicationType.Alloy);
        // the modes' FP files come with the analyzer's profile
        mUi.download(sHome, "127.0.0.16", "fp");
        SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
        // opening the profile made the Alloy mode configuration
        mMode = db.getModeConfiguration(ApplicationType.Alloy, "Alloy");
        // Every shot in this setup is taken on the mode's first beam.
        BeamSettings beam = mMode.getBeamSettings().get(0);

        // Air gets no assays at all, and the shot loop below gives it an empty spectrum.
        NGXStandard air = new NGXStandard(), fe = standard("Pure Fe", 100, 0), ni = standard("Pure Ni", 0, 100);
        air.setName("Air");
        air.setType(ApplicationType.Alloy);
        NGXStandard s1 = standard("S1", 70, 30), s2 = standard("S2", 40, 60), steel = standard("Low-alloy steel", 98.5, 0.5);
        steel.addAssay(24, 1, 0.1);
        // The base holds all six standards plus one inverse matrix setup built from Air, pure Fe
        // and pure Ni. It is written before the shots are saved against those same standard
        // objects.
        NGXModel base = new NGXModel();
        base.setName("Stainless");
        base.setType(ApplicationType.Alloy);
        base.setModeConfiguration(mMode);
        base.setStandards(List.of(air, fe, ni, s1, s2, steel));
        base.addInverseMatrixSetup(Shots.inverseMatrixSetup(air, fe, ni));
        db.writeModel(base);
        for (NGXStandard std : List.of(air, fe, ni, s1, s2, steel)) {
            // Fe counts are ten times the Fe assay, and Ni takes the rest of 1000. For example, S1
            // (70 % Fe) gets 700 and 300, pure Fe gets 1000 and 0, and the steel gets 985 and 15.
            // Air is tested first because it has no Fe assay, and findFirst().get() would throw on
            // it.
            double feCounts = std == air ? 0 : 10 * std.getAssays().stream().filter(a -> a.getAtomicNumber() == 26).findFirst().get().getPercent();
            Spectrum shot = spectrum(beam, feCounts, std == air ? 0 : 1000 - feCounts);
            // Only the steel's shot gets an extra Gaussian, of height 10 and an eight-bin width,
            // centred on bin 541. For every other standard the loop condition is false at once.
            for (int i = 0; std == steel && i < shot.getData().length; i++) {
                shot.getData()[i] += 10 * Math.exp(-Math.pow((i - 541) / 8.0, 2)); // its Cr K-alpha
            }
            NGXAcquisition acq = new NGXAcquisition();
            acq.setDate(1000L);
            acq.setSpectra(new ArrayList<>(List.of(shot)));
            db.saveAcquisition(acq, std);
            // Only the three XCal standards get an analysis result; the blank and pure shots feed
            // the inverse matrix only.
            if (std == s1 || std == s2 || std == steel) {
                Shots.shareWithNewResult(db, acq);
            }
        }

        // what CalInverseMatrixSetupPanel's compute does for beam 1
        File imCfg = ModeConfigUtils.getConfigFile(mMode, "IM", ".cfg");
        NGXModel stored = (NGXModel) db.getModel(ApplicationType.Alloy, "Stainless");
        // The regions are serialized with special floating-point values allowed, because Gson
        // otherwise refuses NaN and infinities. The native initializer must return 0 before the
        // matrix is computed from the stored model's first setup.
        String regions = new GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(ModelUtils.getInverseMatrixTemplate(stored));
        assertEquals(0, XRFFunk.initializeIMDforModeJSONRegions(imCfg.getAbsolutePath(), regions));
        InverseMatrixCreateUtils.computeInverseMatrix(mMode, stored, 0, 0, stored.getInverseMatrixSetups().iterator().next(),
                false, true, new HashSet<>(), new HashSet<>());
    }

    @AfterAll
    void close() throws Exception {
        mUi.close();
        mStandIn.stop();
    }

    /**
     * Reads the whole file and requires its top level to be a JSON object; otherwise
     * getAsJsonObject throws.
     */
    private static JsonObject json(File file) throws Exception {
        return JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
    }

    @Test
    @Order(1)
    void fpCalibrationButtonWritesGlobalAndBaseFactors() throws Exception {
        mUi.calibrationHome(ApplicationType.Alloy);
        // The Yes answer is queued before the click so that the confirmation the button raises is
        // answered. The wait then ends only on the completion message.
        mUi.answer("Yes");
        mUi.click("FP Calibration");
        mUi.waitFor(() -> mUi.mMessages.contains("FP Calibration completed"));
        JsonObject fpCfg = json(ModeConfigUtils.getConfigFile(mMode, "fp", ".cfg"));
        // Fe, Ni and the low-alloy steel's Cr (its Ni rate from beam 1's matrix 3); the analyzer's other factors stay
        assertEquals(16, fpCfg.getAsJsonArray("global-lines").size());
        assertEquals(3, fpCfg.getAsJsonArray("Stainless-lines").size());
    }

    @Test
    @Order(2)
    void turningsSetupButtonWritesTurningsFactors() throws Exception {
        // the Alloy thresholds, as XCal saves them
        Files.createDirectories(new File(ModeConfigUtils.getThresholdFileName(mMode)).getParentFile().toPath());
        // An empty file is enough. The last assertion of this test checks that the Turnings
        // thresholds file written by the button has the same zero size.
        Files.write(new File(ModeConfigUtils.getThresholdFileName(mMode)).toPath(), new byte[0]);
        // These Turnings files are only read after the button has run.
        File turningsIm = new File(ConfigFileUtils.getFullPathToConfigFile(ApplicationType.Turnings, "", "_IM.cfg"));
        File turningsThresholds = new File(ConfigFileUtils.getFullPathToConfigFile(ApplicationType.Turnings, "thresholds", "thresholds", ".csv"));

        mUi.calibrationHome(ApplicationType.Turnings);
        mUi.answer("Yes");
        mUi.click("Turnings Setup");
        mUi.waitFor(() -> mUi.mMessages.contains("Turnings calibration successfully saved"));

        // the Alloy factors times the analyzer's Turnings corrections; the Alloy matrix and thresholds
        JsonArray alloyLines = json(ModeConfigUtils.getConfigFile(mMode, "fp", ".cfg")).getAsJsonArray("global-lines");
        JsonArray corrections = json(new File(ConfigFileUtils.getFullPathToConfigFile(ApplicationType.Turnings, "", "_purerate_factor_corrections.cfg")))
                .getAsJsonArray("corrections");
        JsonArray turningsLines = json(new File(ConfigFileUtils.getFullPathToConfigFile(ApplicationType.Turnings, "", "_fp.cfg"))).getAsJsonArray("global-lines");
        assertEquals(alloyLines.size(), turningsLines.size());
        // Takes the first Alloy line. Its entry 1 is matched against each correction's first
        // entry, and its entry 3 is the factor being compared.
        JsonArray fe = alloyLines.get(0).getAsJsonArray();
        // Stays 1 when no correction names the line; if several match, the last one wins. For
        // example, an Alloy factor of 2.0 with a correction of 0.9 expects 1.8 in the Turnings
        // file.
        double correction = 1;
        for (int i = 0; i < corrections.size(); i++) {
            if (corrections.get(i).getAsJsonArray().get(0).equals(fe.get(1))) {
                correction = corrections.get(i).getAsJsonArray().get(1).getAsDouble();
            }
        }
        assertEquals(fe.get(3).getAsDouble() * correction, turningsLines.get(0).getAsJsonArray().get(3).getAsDouble(), 1e-9);
        // Quotes are stripped so the header matches however the matrix file quotes its cells. The
        // first matrix file required by the Turnings IM config must hold the Fe and Ni matrix.
        assertTrue(Files.readString(XRFFunk.getRequiredIMDFiles(turningsIm).get(0).toPath()).replace("\"", "").contains("Inverse Matrix:\n,Fe,Ni\n"));
        assertEquals(0, Files.size(turningsThresholds.toPath()));
    }

    @Test
    @Order(3)
    void miningFpCalibrationButtonWritesRateFactors() throws Exception {
        // Runs on the profile left by the first two tests, now in Mining mode.
        mUi.calibrationHome(ApplicationType.Mining);
        // the calibration of the analyzer's Mining mode folder, its base with two shot standards
        mUi.createCalibration("Mining");
        mUi.idle();
        SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
        ModeConfiguration ore = db.getModeConfiguration(ApplicationType.Mining, "Mining");
        NGXModel base = (NGXModel) db.getModel(ApplicationType.Mining, "Mining");
        // standard() builds Alloy standards, so each one is switched to Mining before the model is
        // written.
        List<NGXStandard> stds = List.of(standard("S1", 70, 30), standard("S2", 40, 60));
        base.setStandards(stds);
        for (NGXStandard std : stds) {
            std.setType(ApplicationType.Mining);
        }
        db.writeModel(base);
        for (NGXStandard std : stds) {
            double fe = std.getAssays().stream().filter(a -> a.getAtomicNumber() == 26).findFirst().get().getPercent();
            NGXAcquisition acq = new NGXAcquisition();
            acq.setDate(1000L);
            // Uses the same count rule as the Alloy shots, on the Mining mode's first beam: S1
            // gets 700 Fe and 300 Ni counts, S2 gets 400 and 600.
            acq.setSpectra(new ArrayList<>(List.of(spectrum(ore.getBeamSettings().get(0), 10 * fe, 1000 - 10 * fe))));
            db.saveAcquisition(acq, std);
            Shots.shareWithNewResult(db, acq);
        }

        // Cleared so that the completion message left by the first test cannot end the wait below
        // at once.
        mUi.mMessages.clear();
        mUi.answer("Yes");
        mUi.click("FP Calibration");
        mUi.waitFor(() -> mUi.mMessages.contains("FP Calibration completed"));
        // S1 and S2 give 70 and 40 % Fe for about 996 and 571 counts a second in the Fe region
        JsonArray factors = json(ModeConfigUtils.getConfigFile(ore, "cal", ".json")).getAsJsonArray("factors");
        JsonObject fe = factors.asList().stream().map(JsonElement::getAsJsonObject).filter(f -> f.get("atomicNum").getAsInt() == 26).findFirst().get();
        // The factor tracks percent per count rate: 70 / 996 is about 0.0703 and 40 / 571 is about
        // 0.0700, and the tolerance of 0.0002 accepts both.
        assertEquals(0.0702, fe.get("factor").getAsDouble(), 0.0002);
        // the factory factors of the elements the standards don't assay stay: XCal's Reprocess Base (this call) gives S1 back
        FPComputeProcess.processSpectrum(base, false);
        // Takes S1's first acquisition and maps atomic number to percent in its result after
        // reprocessing. A duplicate atomic number in the chemistry would make toMap throw.
        Map<Integer, Double> s1 = db.getResultForAcquisition(db.getAcquisitionsForStandard(stds.get(0).getId()).get(0), 1)
                .getChemistry().stream().collect(Collectors.toMap(IChemInfo::getAtomicNumber, IChemInfo::getPercent));
        // Each element must come back within 2 percentage points; the whole map is printed as the
        // failure message.
        assertEquals(70, s1.get(26), 2, String.valueOf(s1));
        assertEquals(30, s1.get(28), 2, String.valueOf(s1));
    }

    @Test
    @Order(4)
    void copyOfMiningCalibrationFpCalibrates() throws Exception {
        // the copy's FP files, renamed after it, still list the analyzer's inverse matrix files
        mUi.mDialogActions.add(c -> {
            ProfileUi.find(c, JTextField.class, t -> true).setText("Ore2");
            ProfileUi.find(c, JCheckBox.class, b -> true).setSelected(true);
            ProfileUi.find(c, AbstractButton.class, b -> "Copy".equals(b.getText())).doClick();
        });
        // Relies on the Mining calibration home that the previous test left showing.
        mUi.click("Copy");
        // Polls storage until the copied mode configuration exists under its new name.
        mUi.waitFor(() -> SqliteDbObjLoader.getInstance().getModeConfiguration(ApplicationType.Mining, "Ore2") != null);
        mUi.mMessages.clear();
        mUi.answer("Yes");
        mUi.click("FP Calibration");
        // Waits for any message and then demands exactly one, the completion message. An error
        // reported first would also end the wait, and then it fails the equality.
        mUi.waitFor(() -> !mUi.mMessages.isEmpty());
        assertEquals(List.of("FP Calibration completed"), mUi.mMessages);
    }
}
