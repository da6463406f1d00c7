/*
 * Drives the calibration elements screen through ProfileUi in Empirical mode on a calibration
 * named "Cal1", checking stored state after each UI step. Selecting and clearing an element adds
 * and removes its empirical curve. Beams are added from a loaded or imported beam config, edited
 * in the table and deleted. Adding an element to the base keeps a derivative model's fitted row.
 * cfg and model look the configuration up through SqliteDbObjLoader on each call, not once.
 */
package com.jalradex.controllers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.components.BeamConfigPanel;
import com.jalradex.components.ElementControlPanel;
import com.jalradex.ngdata.DerivativeCalModel;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.utils.DatabaseUtils;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display (Xvfb).
 */
class CalElementsControllerTest {

    @Test
    void toggleElementAndAddEditDeleteBeam(@TempDir Path home) throws Exception {
        ProfileUi ui = new ProfileUi(home, ApplicationType.Empirical);
        try {
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            ui.calibrationHome(ApplicationType.Empirical);
            ui.createCalibration("Cal1");
            ui.idle();
            ui.show(DisplayControlPanelAction.SHOW_CAL_ELEMENTS);

            ElementControlPanel elements = ui.find(ElementControlPanel.class);
            // Selection runs on the event thread, and idle lets the work it starts finish before
            // the curves are read.
            SwingUtilities.invokeAndWait(() -> elements.onPeriodTableElementSelected(AtomicElement.Iron, true));
            ui.idle();
            assertTrue(model(db).getEmpiricalCurves().stream().anyMatch(c -> c.getName().equals("Fe (Beam 1)")));
            SwingUtilities.invokeAndWait(() -> elements.onPeriodTableElementSelected(AtomicElement.Iron, false));
            ui.idle();
            assertTrue(model(db).getEmpiricalCurves().isEmpty());

            // The count is taken before adding, so the new beam is the one at index beams.
            int beams = cfg(db).getBeamSettings().size();
            Path beamFile = home.resolve("beams.json");
            // This file uses the keys keV, uA, filterPos and testTime. ui.answer supplies the path
            // for the dialog opened by the next click.
            Files.writeString(beamFile, "[{\"name\":\"Extra\",\"keV\":15,\"uA\":20,\"filterPos\":2,\"testTime\":30}]");
            ui.answer(beamFile.toString());
            ui.click("Load Beam Config");
            ui.click("Add from Beam Config");

            ui.waitFor(() -> cfg(db).getBeamSettings().size() == beams + 1);
            // keV 15 from the file comes back through getVoltage.
            assertEquals(15, cfg(db).getBeamSettings().get(beams).getVoltage());

            JTable table = ProfileUi.find(ui.find(BeamConfigPanel.class), JTable.class, t -> true);
            // Column 2 of the beam table is the test time; setting it through the model stands for
            // a cell edit, which getTime then shows as 45.
            SwingUtilities.invokeAndWait(() -> table.getModel().setValueAt(45, beams, 2));
            ui.idle();
            assertEquals(45, cfg(db).getBeamSettings().get(beams).getTime());
            // the time reaches the database file, not only the objects in memory
            try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite:" + com.jalradex.MainFrame.getFullPathToCalDatabase());
                 java.sql.ResultSet r = c.createStatement().executeQuery("SELECT time FROM BeamSettings WHERE name = 'Extra'")) {
                assertTrue(r.next());
                assertEquals(45, r.getDouble(1));
            }

            // Selects the added row; the "Yes" answer confirms the delete dialog.
            SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(beams, beams));
            ui.answer("Yes");
            ui.click("Delete");
            ui.waitFor(() -> cfg(db).getBeamSettings().size() == beams);
        } finally {
            ui.close();
        }
    }

    @Test
    void addingAnElementToTheBaseKeepsItsRowInADerivative(@TempDir Path home) throws Exception {
        ProfileUi ui = new ProfileUi(home, ApplicationType.Empirical);
        try {
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            ui.calibrationHome(ApplicationType.Empirical);
            ui.createCalibration("Cal1");
            ui.idle();
            // derivative D1 on Cal1 with a fitted Fe row
            DerivativeCalModel d1 = DatabaseUtils.createDerivativeCalModel(model(db), "D1");
            d1.setAtomicNums(new int[] {26});
            d1.setBeams(new int[] {0});
            d1.setCoefficientSlopes(new double[] {1.5});
            d1.setCoefficientOffsets(new double[] {0.2});
            // D1 is written before the elements screen opens, so the Fe selection below meets an
            // existing derivative row.
            db.writeDerivativeCalModel(d1);
            ui.show(DisplayControlPanelAction.SHOW_CAL_ELEMENTS);

            ElementControlPanel elements = ui.find(ElementControlPanel.class);
            SwingUtilities.invokeAndWait(() -> elements.onPeriodTableElementSelected(AtomicElement.Iron, true));
            ui.idle();
            assertEquals(1, model(db).getEmpiricalCurves().size());
            // After Iron joins the base, D1 still holds only atomic number 26 with its fitted
            // slope 1.5.
            assertArrayEquals(new int[] {26}, db.readDerivativeCalModel("D1").getAtomicNums());
            assertArrayEquals(new double[] {1.5}, db.readDerivativeCalModel("D1").getCoefficientSlopes());
        } finally {
            ui.close();
        }
    }

    /**
     * Looks up Cal1 in Empirical mode on each call, so callers always see what the loader now
     * holds.
     */
    static ModeConfiguration cfg(SqliteDbObjLoader db) {
        return db.getModeConfiguration(ApplicationType.Empirical, "Cal1");
    }

    static NGXModel model(SqliteDbObjLoader db) {
        return cfg(db).getModelByName("Cal1");
    }

    @Test
    void importedBeamConfigIsOfferedOnceAndAdded(@TempDir Path home) throws Exception {
        ProfileUi ui = new ProfileUi(home, ApplicationType.Empirical);
        try {
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            Path config = home.resolve("stored.json");
            // The imported config uses the keys voltage and current rather than keV and uA.
            Files.writeString(config, "[{\"name\":\"Stored\",\"voltage\":15.0,\"current\":20.0}]");
            // The two answers are taken in order, "OK" and then the file path, for the dialogs the
            // import opens.
            ui.answer("OK", config.toString());
            ui.click("Import Beam Config");
            // Waits until the import has stored settings before creating the calibration.
            ui.waitFor(() -> db.getSettings() != null);
            ui.calibrationHome(ApplicationType.Empirical);
            ui.createCalibration("Cal1");
            ui.idle();
            ui.show(DisplayControlPanelAction.SHOW_CAL_ELEMENTS);
            // The screen is shown twice, and the combo must still list the imported config only
            // once.
            ui.show(DisplayControlPanelAction.SHOW_CAL_ELEMENTS);

            JComboBox<?> combo = ProfileUi.find(ui.find(BeamConfigPanel.class), JComboBox.class, c -> true);
            assertEquals(1, combo.getItemCount());
            int beams = cfg(db).getBeamSettings().size();
            ui.click("Add from Beam Config");
            ui.waitFor(() -> cfg(db).getBeamSettings().size() == beams + 1);
            assertEquals(15, cfg(db).getBeamSettings().get(beams).getVoltage());
        } finally {
            ui.close();
        }
    }
}
