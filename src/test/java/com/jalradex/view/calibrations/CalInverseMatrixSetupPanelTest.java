/*
 * Exercises the inverse matrix setup screen through ProfileUi on calibrations whose standards
 * carry synthetic single-element shots. The static helpers create a calibration and give its model
 * standards named like "Fe_100", with matching assays and Gaussian spectra. addSetupAndCompute
 * then adds a setup of all of them, fills in each pure standard's element and region, and presses
 * compute. One test runs compute, JSON export, delete and import on an empirical calibration. The
 * other computes into the Alloy IM config downloaded from AnalyzerStandIn, first for beam 1's
 * default matrix and then for the last one chosen in the Config box.
 */
package com.jalradex.view.calibrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.InverseMatrixSetup;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.Spectrum;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.utils.ModeConfigUtils;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;
import com.jalradex.xrfnative.XRFFunk;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.analyzer.AnalyzerStandIn;

/**
 * Needs a display (Xvfb).
 */
class CalInverseMatrixSetupPanelTest {

    /** An empirical calibration "Cal1" with standards holding one synthetic shot each on beam 1. */
    static NGXModel calibrationWithShots(ProfileUi ui, String... standards) throws Exception {
        return calibrationWithShots(ui, ApplicationType.Empirical, standards);
    }

    /** The same in another calibration mode. */
    static NGXModel calibrationWithShots(ProfileUi ui, ApplicationType type, String... standards) throws Exception {
        SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
        ui.calibrationHome(type);
        ui.createCalibration("Cal1");
        ui.idle();
        ModeConfiguration cfg = db.getModeConfiguration(type, "Cal1");
        // Uses the first model of the new mode configuration and that configuration's first beam
        // for the shots.
        return withShots(type, cfg.getModels().iterator().next(), cfg.getBeamSettings().get(0), standards);
    }

    /** Gives the model the standards, each with one synthetic shot on the beam. */
    static NGXModel withShots(ApplicationType type, NGXModel model, BeamSettings beam, String... standards) throws Exception {
        SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
        List<NGXStandard> list = new ArrayList<>();
        for (String name : standards) {
            NGXStandard std = new NGXStandard();
            std.setName(name);
            std.setType(type);
            // A name of the form "Symbol_percent" yields an assay of that element at that percent
            // with zero error; for example, "Cu_100" gives Cu at 100. A name whose prefix is no
            // element symbol gets no assay. A valid symbol with no "_" part would make the index 1
            // lookup throw.
            AtomicElement e = AtomicElement.getElementBySymbol(name.split("_")[0]);
            if (e != null) {
                std.addAssay(e.atomicNumber, Double.parseDouble(name.split("_")[1]), 0);
            }
            list.add(std);
        }
        model.setStandards(list);
        // The model and its standards are written first, and the shots are then saved against
        // those same standard objects.
        db.writeModel(model);
        for (NGXStandard std : list) {
            AtomicElement e = AtomicElement.getElementBySymbol(std.getName().split("_")[0]);
            double percent = e != null ? Double.parseDouble(std.getName().split("_")[1]) : 0;
            double[] data = new double[2048];
            for (int i = 0; i < data.length; i++) {
                // Bins are 20 eV wide starting at zero, matching the coefficients {0, 20} set
                // below. Each bin has a floor of 5 counts. An element standard adds a Gaussian of
                // height 100 × percent and 80 eV sigma at its line. Fe_100 peaks at 10005 counts
                // in bin 320 (6400 eV), and Cu_100 peaks between bins 402 and 403.
                double eV = 20.0 * i;
                data[i] = 5 + (e != null ? 100 * percent * Math.exp(-Math.pow(eV - 1000 * lineKeV(e), 2) / (2 * 80 * 80)) : 0);
            }
            Spectrum spectrum = new Spectrum();
            spectrum.setCoefficients(new double[] {0, 20});
            spectrum.setData(data);
            spectrum.setLiveTime(10);
            spectrum.setRealTime(10);
            spectrum.setLiveTimeMultiplier(1);
            // The tube settings are copied from the beam so the shot matches that beam.
            spectrum.setVoltage(beam.getVoltage());
            spectrum.setCurrent(beam.getCurrent());
            spectrum.setFilterPosition(beam.getFilterPosition());
            spectrum.setNumBins(data.length);
            NGXAcquisition acquisition = new NGXAcquisition();
            acquisition.setDate(System.currentTimeMillis());
            acquisition.setSpectra(List.of(spectrum));
            db.saveAcquisition(acquisition, std);
        }
        // Returns the model as read back from storage by type and name, not the object that was
        // passed in.
        return (NGXModel) db.getModel(type, model.getName());
    }

    /**
     * Fe's line is at 6.40 keV and Cu's at 8.05 keV; every other element, which is Ni in these
     * tests, falls back to 7.48 keV. The same values place both the synthetic peaks and the
     * regions typed into the table.
     */
    static double lineKeV(AtomicElement e) {
        return e == AtomicElement.getElementBySymbol("Fe") ? 6.40 : e == AtomicElement.getElementBySymbol("Cu") ? 8.05 : 7.48;
    }

    @Test
    void addComputeExportDeleteImportSetup(@TempDir Path home) throws Exception {
        ProfileUi ui = new ProfileUi(home, ApplicationType.Empirical);
        try {
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            // Three standards, of which only the two pure metals get peaks and assays.
            NGXModel model = calibrationWithShots(ui, "Air", "Fe_100", "Cu_100");
            ui.show(DisplayControlPanelAction.SHOW_CAL_INVERSE_MATRIX);
            addSetupAndCompute(ui, ApplicationType.Empirical, model, 1);
            double[] matrix = setup(db, ApplicationType.Empirical, model).getMatrix();
            assertEquals(4, matrix.length); // Fe and Cu; Air is the blank
            assertEquals(1.0, matrix[3], 1e-6);

            Path exported = home.resolve("im.json");
            // The export path is queued as the answer before the click, and the wait needs both
            // the written file and the success message.
            ui.answer(exported.toString());
            ui.click("Export (json)");
            ui.waitFor(() -> Files.exists(exported) && ui.mMessages.contains("Exported successfully"));

            // Confirms deleting every selected row. The wait reads the model back until its first
            // setup has no params left.
            ui.answer("Yes");
            JTable table = ui.find(JTable.class);
            SwingUtilities.invokeAndWait(() -> table.selectAll());
            ui.click("Delete");
            ui.waitFor(() -> setup(db, ApplicationType.Empirical, model).getParams().isEmpty());

            // Two answers are queued in order: the confirmation, then the file to read.
            ui.answer("Yes", exported.toString());
            ui.click("Import (json)");
            ui.waitFor(() -> ui.mMessages.contains("Imported"));
            // All three standards come back, and the first param is linked to a standard again.
            assertEquals(3, setup(db, ApplicationType.Empirical, model).getParams().size());
            assertNotNull(setup(db, ApplicationType.Empirical, model).getParams().iterator().next().getStandard());
        } finally {
            ui.close();
        }
    }

    @Test
    void v2ComputeWithTheAnalyzersAlloyFiles(@TempDir Path home) throws Exception {
        // This test starts its own analyzer; the finally block closes the UI before stopping it.
        AnalyzerStandIn standIn = ProfileUi.startAnalyzer(home, "127.0.0.19", "");
        ProfileUi ui = new ProfileUi(home, ApplicationType.Alloy);
        try {
            // the Alloy mode's IM config comes with the analyzer's profile
            ui.download(home, "127.0.0.19", "im");
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            ui.calibrationHome(ApplicationType.Alloy);
            ui.show(DisplayControlPanelAction.SHOW_CAL_BASE);
            // The new-base form gets the name Fe and is saved. The wait below polls the Alloy
            // configuration until a model of that name exists.
            ui.mDialogActions.add(c -> {
                ProfileUi.find(c, JTextField.class, t -> true).setText("Fe");
                ProfileUi.find(c, AbstractButton.class, b -> "Save".equals(b.getText())).doClick();
            });
            ui.click("Add New");
            ModeConfiguration alloy = db.getModeConfiguration(ApplicationType.Alloy, "Alloy");
            ui.waitFor(() -> alloy.getModelByName("Fe") != null);
            // Uses pure Ni instead of Cu here, so its peak and region come from the 7.48 keV
            // fallback in lineKeV.
            NGXModel model = withShots(ApplicationType.Alloy, alloy.getModelByName("Fe"), alloy.getBeamSettings().get(0), "Air", "Fe_100", "Ni_100");
            ui.show(DisplayControlPanelAction.SHOW_CAL_INVERSE_MATRIX);
            addSetupAndCompute(ui, ApplicationType.Alloy, model, 1);
            // the matrix file that the analyzer's IM config names now holds the Fe and Ni matrix
            List<File> matrices = XRFFunk.getRequiredIMDFiles(ModeConfigUtils.getConfigFile(alloy, "IM", ".cfg"));
            assertTrue(Files.readString(matrices.get(0).toPath()).contains("Inverse Matrix:\n,Fe,Ni\n"));

            // shown again (with a setup it lists beam 1's matrices), the last matrix gets its own
            // setup, shown again when chosen again, and is computed into its own file
            ui.show(DisplayControlPanelAction.SHOW_CAL_INVERSE_MATRIX);
            CalInverseMatrixSetupPanel panel = ui.find(CalInverseMatrixSetupPanel.class);
            List<Component> parts = Arrays.asList(panel.getComponents());
            // The Config box is found as the component right after the "Config:" label in the
            // panel's child order. Separating that label and box in the layout would break this
            // lookup.
            JComboBox<?> configs = (JComboBox<?>) parts.get(parts.indexOf(ProfileUi.find(panel, JLabel.class, l -> "Config:".equals(l.getText()))) + 1);
            // The index of the last listed matrix also picks the matrix file checked at the end,
            // so the order of the box and the order of getRequiredIMDFiles must agree.
            int last = configs.getItemCount() - 1;
            SwingUtilities.invokeAndWait(() -> configs.setSelectedIndex(last));
            // Passes 2 because the model now needs two setups of three params before the wait
            // inside ends.
            addSetupAndCompute(ui, ApplicationType.Alloy, model, 2);
            // Switching away and back reloads the last matrix's own setup, so the three rows show
            // that it was kept.
            SwingUtilities.invokeAndWait(() -> configs.setSelectedIndex(0));
            SwingUtilities.invokeAndWait(() -> configs.setSelectedIndex(last));
            assertEquals(3, ui.find(JTable.class).getRowCount());
            assertTrue(Files.readString(matrices.get(last).toPath()).contains("Inverse Matrix:\n,Fe,Ni\n"));
        } finally {
            ui.close();
            standIn.stop();
        }
    }

    /**
     * On the inverse matrix screen, adds a setup of the model's standards (the model then has that
     * many), gives each pure shot its element and region (keV), and computes.
     */
    private static void addSetupAndCompute(ProfileUi ui, ApplicationType type, NGXModel model, int setups) throws Exception {
        SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
        // The setup dialog selects every standard and saves. The wait counts setups with exactly
        // three params, which matches the three standards each test creates.
        ui.mDialogActions.add(c -> {
            ProfileUi.find(c, AbstractButton.class, b -> "Select All".equals(b.getText())).doClick();
            ProfileUi.find(c, AbstractButton.class, b -> "Save".equals(b.getText())).doClick();
        });
        ui.click("Add");
        ui.waitFor(() -> ((NGXModel) db.getModel(type, model.getName())).getInverseMatrixSetups().stream().filter(s -> s.getParams().size() == 3).count() == setups);

        JTable table = ui.find(JTable.class);
        // The table edits run on the event thread, and idle then waits for what they trigger.
        SwingUtilities.invokeAndWait(() -> {
            for (int row = 0; row < table.getRowCount(); row++) {
                String name = (String) table.getValueAt(row, 0);
                // Air rows keep no element. Every other row gets its symbol in column 1 and a 0.4
                // keV region around its line in columns 3 and 4; for example, Fe_100 gets 6.2 to
                // 6.6 keV.
                if (!name.equals("Air")) {
                    double keV = lineKeV(AtomicElement.getElementBySymbol(name.split("_")[0]));
                    table.setValueAt(name.split("_")[0], row, 1);
                    table.setValueAt(keV - 0.2, row, 3);
                    table.setValueAt(keV + 0.2, row, 4);
                }
            }
        });
        ui.idle();

        // Cleared so that only this compute's messages are searched for the status line and the
        // beam result.
        ui.mMessages.clear();
        ui.click("Compute Inverse Matrix");
        ui.waitFor(() -> ui.mMessages.stream().anyMatch(m -> m.contains("Status:")));
        // V2 shows "Success" after beam 1's last listed matrix only
        assertTrue(ui.mMessages.stream().anyMatch(m -> m.contains("Beam 1: ") && !m.contains("Fail") && !m.contains("No Regions")), ui.mMessages.toString());
    }

    /**
     * Gives the stored model's first inverse matrix setup, or null when the model's set of setups
     * is null or empty.
     */
    private static InverseMatrixSetup setup(SqliteDbObjLoader db, ApplicationType type, NGXModel model) {
        NGXModel stored = (NGXModel) db.getModel(type, model.getName());
        return stored.getInverseMatrixSetups() == null || stored.getInverseMatrixSetups().isEmpty() ? null : stored.getInverseMatrixSetups().iterator().next();
    }
}
