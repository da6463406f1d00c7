/*
 * Drives the home screen through ProfileUi to check three navigation buttons. Tutorials must list
 * PDFs from a tutorials folder next to the program's code location. Analyzer View must show its
 * panel, and Import Beam Config must store the chosen JSON among the settings' acquisition
 * configs. Each test builds its own ProfileUi in a temporary home and keeps it in mUi, so the
 * after-each hook closes it even when an assertion fails.
 */
package com.jalradex.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.Main;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.Tutorial.TutorialsPanel;
import com.jalradex.view.liveview.AnalyzerViewPanel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The home screen's navigation buttons. Needs a display (Xvfb).
 */
class HomeNavPanelTest {

    /**
     * Null until a test builds its UI, which is why close checks it before closing.
     */
    private ProfileUi mUi;

    @AfterEach
    void close() throws Exception {
        if (mUi != null) {
            mUi.close();
        }
    }

    @Test
    void tutorialsAreListedFromTheFolderBesideTheProgram(@TempDir Path home) throws Exception {
        // The folder sits in the parent of Main's code source path. For example, if classes load
        // from build/classes, it is build/tutorials, outside the temporary home.
        File tutorials = new File(new File(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParent(), "tutorials");
        File tutorial = new File(tutorials, "Calibration.pdf");
        tutorials.mkdirs();
        // Only a PDF header is written; the assertion looks at the listed file's name alone.
        Files.writeString(tutorial.toPath(), "%PDF-1.4");
        try {
            mUi = new ProfileUi(home, ApplicationType.Empirical);
            mUi.click("Tutorials");
            // The first combo box inside the TutorialsPanel; its items are File objects, hence the
            // cast before getName.
            JComboBox<?> list = ProfileUi.find(mUi.find(TutorialsPanel.class), JComboBox.class, c -> true);
            assertEquals(tutorial.getName(), ((File) list.getItemAt(0)).getName());
        } finally {
            // The folder lies outside the temporary home, so both are removed in finally; the
            // folder's delete only succeeds once the file is gone.
            tutorial.delete();
            tutorials.delete();
        }
    }

    @Test
    void analyzerViewIsShown(@TempDir Path home) throws Exception {
        mUi = new ProfileUi(home, ApplicationType.Empirical);
        mUi.click("Analyzer View");
        assertTrue(mUi.find(AnalyzerViewPanel.class) != null);
    }

    @Test
    void beamConfigIsImported(@TempDir Path home) throws Exception {
        mUi = new ProfileUi(home, ApplicationType.Empirical);
        Path config = home.resolve("beams.json");
        Files.writeString(config, "[{\"name\":\"Beam 1\",\"voltage\":40.0,\"current\":60.0,\"enabled\":true}]");
        // The answer is queued before the click so the prompt the click opens receives the config
        // path.
        mUi.answer("OK", config.toString());
        mUi.click("Import Beam Config");
        // The import completes asynchronously, so the test polls until settings exist before
        // reading them.
        mUi.waitFor(() -> SqliteDbObjLoader.getInstance().getSettings() != null);
        String stored = SqliteDbObjLoader.getInstance().getSettings().getAcquisitionConfigs().get("BeamConfig");
        // Only the name and voltage pairs are checked by substring, so other fields and their
        // order don't matter; the stored text is the failure message.
        assertTrue(stored.contains("\"name\":\"Beam 1\"") && stored.contains("\"voltage\":40.0"), stored);
    }
}
