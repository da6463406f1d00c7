/*
 * Exercises the calibration standards screen through the ProfileUi harness: adding standards with
 * the edit form, exporting to CSV, removing, importing, editing, changing the unit and copying
 * standards into a second calibration. Each step queues dialog answers or form actions before
 * clicking, then polls the store through helpers that read it again on every call. names and
 * standard reach Cal1's model through its configuration. storedNames and stored fetch any
 * calibration's model by name with getModel.
 */
package com.jalradex.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.Dimension;
import com.jalradex.Unit;
import com.jalradex.components.PeriodicElementPanel;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.ngdata.utils.StandardUtils;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.uimodel.CalStandardsTableModel;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;
import com.jalradex.view.calibrations.CalHomePanel;
import com.jalradex.view.calibrations.CalStandardsPanel;

import java.awt.Container;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display (Xvfb).
 */
class StandardControllerTest {

    @Test
    void addExportRemoveImportStandards(@TempDir Path home) throws Exception {
        ProfileUi ui = new ProfileUi(home, ApplicationType.Empirical);
        try {
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            ui.calibrationHome(ApplicationType.Empirical);
            CalHomePanel calHome = ui.createCalibration("Cal1");
            ui.idle();
            ui.show(DisplayControlPanelAction.SHOW_CAL_STANDARDS);

            // The iron assay is passed as text and typed into the form's iron field.
            addStandard(ui, "S1", "12.5");
            ui.waitFor(() -> names(db).contains("S1"));
            addStandard(ui, "S2", "3");
            // The names must come back in insertion order, S1 then S2.
            ui.waitFor(() -> names(db).equals(List.of("S1", "S2")));
            // The typed 12.5 must be stored as S1's iron assay, and the 1e-9 tolerance absorbs
            // double rounding.
            assertEquals(12.5, StandardUtils.getAssayByAtomicNumber(standard(db, "S1"), AtomicElement.Iron.atomicNumber), 1e-9);

            // The standards table is the JTable backed by a CalStandardsTableModel with more than
            // one column, which rules out single-column tables.
            JTable table = ProfileUi.find(ui.find(CalStandardsPanel.class), JTable.class, t -> t.getModel() instanceof CalStandardsTableModel && t.getColumnCount() > 1);
            // The selection is cleared before Export, and with no rows selected the file is
            // expected to hold S2 as well.
            SwingUtilities.invokeAndWait(table::clearSelection);
            // The path is given without an extension, yet the file awaited is std.csv, so the
            // export adds the .csv.
            Path csv = home.resolve("std");
            ui.answer(csv.toString());
            ui.click("Export");
            Path written = home.resolve("std.csv");
            // read yields an empty string until the file can be read, so the poll tolerates a file
            // that is not there yet.
            ui.waitFor(() -> Files.exists(written) && read(written).contains("S2"));

            // Rows 0 and 1 are selected, so Remove deletes both standards once "Yes" confirms.
            SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 1));
            ui.answer("Yes");
            ui.click("Remove");
            ui.waitFor(() -> names(db).isEmpty());

            // Importing the exported CSV must restore both standards and S1's iron assay.
            ui.answer(written.toString());
            ui.click("Import");
            ui.waitFor(() -> names(db).size() == 2);
            assertEquals(12.5, StandardUtils.getAssayByAtomicNumber(standard(db, "S1"), AtomicElement.Iron.atomicNumber), 1e-9);
            // "rror" matches both "Error" and "error", and the full message list becomes the
            // failure text.
            assertTrue(ui.mMessages.stream().noneMatch(m -> m.contains("rror")), ui.mMessages.toString());

            // Edit: rename S1 and keep its assays; the stored model (read again) has them
            select(table, "S1");
            // The edit form's name is changed to S1b and saved, leaving the other fields as they
            // are.
            ui.mDialogActions.add(form -> {
                nameField(form).setText("S1b");
                ProfileUi.find(form, AbstractButton.class, b -> "Save".equals(b.getText())).doClick();
            });
            // Edit is pressed with the local click helper, which searches only the standards panel
            // and queues the press.
            click(ui, "Edit");
            ui.waitFor(() -> storedNames(db, "Cal1").contains("S1b"));
            // S1b keeps S1's place ahead of S2.
            assertEquals(List.of("S1b", "S2"), storedNames(db, "Cal1"));
            assertEquals(12.5, StandardUtils.getAssayByAtomicNumber(stored(db, "Cal1", "S1b"), AtomicElement.Iron.atomicNumber), 1e-9);

            // Export again, choosing the existing std.csv: that file is written, not std.csv.csv
            ui.answer(written.toString());
            ui.click("Export");
            ui.waitFor(() -> read(written).contains("S1b"));

            // Unit change: the calibration's unit is stored
            JComboBox<?> units = ProfileUi.find(ui.find(CalStandardsPanel.class), JComboBox.class, c -> ((JComboBox<?>) c).getItemCount() > 1 && ((JComboBox<?>) c).getItemAt(0) instanceof Unit);
            SwingUtilities.invokeAndWait(() -> units.setSelectedItem(Unit.PPM));
            ui.idle();
            // The chosen unit is stored on Cal1's model as the enum name.
            assertEquals(Unit.PPM.name(), db.getModel(ApplicationType.Empirical, "Cal1").getUnit());

            // Add from existing: a second calibration takes S1b and S2 from Cal1
            SwingUtilities.invokeAndWait(() -> calHome.onModeConfigurationCreated("Cal2", Dimension.MassRatio, Unit.Percent, "", null));
            ui.idle();
            ui.show(DisplayControlPanelAction.SHOW_CAL_STANDARDS);
            ui.mDialogActions.add(form -> {
                // The picker selects every standard offered and adds them together with their
                // spectra.
                ProfileUi.find(form, AbstractButton.class, b -> "Select All".equals(b.getText())).doClick();
                ProfileUi.find(form, AbstractButton.class, b -> "Add With Spectra".equals(b.getText())).doClick();
            });
            click(ui, "Add Existing");
            // Cal2 must get both standards in Cal1's order, with S1b's iron assay intact.
            ui.waitFor(() -> storedNames(db, "Cal2").size() == 2);
            assertEquals(List.of("S1b", "S2"), storedNames(db, "Cal2"));
            assertEquals(12.5, StandardUtils.getAssayByAtomicNumber(stored(db, "Cal2", "S1b"), AtomicElement.Iron.atomicNumber), 1e-9);
        } finally {
            ui.close();
        }
    }

    /**
     * Queues a form action and then clicks Add New; the action fills in the name, types the assay
     * into the iron element panel's field and saves.
     */
    private static void addStandard(ProfileUi ui, String name, String iron) throws Exception {
        ui.mDialogActions.add(form -> {
            nameField(form).setText(name);
            PeriodicElementPanel fe = ProfileUi.find(form, PeriodicElementPanel.class, p -> p.mElement == AtomicElement.Iron);
            JTextField assay = ProfileUi.find(fe, JTextField.class, t -> true);
            assay.setText(iron);
            // setText raises no key events, so the synthetic KEY_RELEASED gives key listeners on
            // the field a chance to read the new text.
            assay.dispatchEvent(new KeyEvent(assay, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_0, '0'));
            ProfileUi.find(form, AbstractButton.class, b -> "Save".equals(b.getText())).doClick();
        });
        ui.click("Add New");
    }

    /**
     * Matches rows by name in model order and converts each to a view index before selecting, so
     * sorting does not matter; if several rows share the name, the last one stays selected.
     */
    private static void select(JTable table, String name) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            CalStandardsTableModel m = (CalStandardsTableModel) table.getModel();
            for (int i = 0; i < m.getRowCount(); i++) {
                if (m.getStandard(i).getName().equals(name)) {
                    int row = table.convertRowIndexToView(i);
                    table.setRowSelectionInterval(row, row);
                }
            }
        });
    }

    private static void click(ProfileUi ui, String text) throws Exception {
        AbstractButton button = ProfileUi.find(ui.find(CalStandardsPanel.class), AbstractButton.class, b -> text.equals(b.getText()));
        // The press is queued with invokeLater so this thread does not block on it, and idle then
        // lets the queued work run.
        SwingUtilities.invokeLater(button::doClick);
        ui.idle();
    }

    /** Names of the calibration's standards as stored in the database. */
    private static List<String> storedNames(SqliteDbObjLoader db, String cal) {
        List<String> names = new ArrayList<>();
        db.getModel(ApplicationType.Empirical, cal).getStandards().forEach(s -> names.add(s.getName()));
        return names;
    }

    /**
     * Returns the first of the calibration's stored standards with that name, or null when none
     * matches.
     */
    private static IStandard stored(SqliteDbObjLoader db, String cal, String name) {
        for (IStandard s : db.getModel(ApplicationType.Empirical, cal).getStandards()) {
            if (s.getName().equals(name)) {
                return s;
            }
        }
        return null;
    }

    /** The standard's name is the first text field of the edit form. */
    private static JTextField nameField(Container form) {
        return ProfileUi.find(form, JTextField.class, t -> true);
    }

    /**
     * Lists the names of Cal1's standards, taken from the model named Cal1 inside its
     * configuration.
     */
    private static List<String> names(SqliteDbObjLoader db) {
        List<String> names = new ArrayList<>();
        model(db).getStandards().forEach(s -> names.add(s.getName()));
        return names;
    }

    /**
     * Same lookup as stored, but through model; null when no standard has the name.
     */
    private static IStandard standard(SqliteDbObjLoader db, String name) {
        for (IStandard s : model(db).getStandards()) {
            if (s.getName().equals(name)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Returns the file's text, or an empty string when the file is missing or unreadable, so polls
     * can run before it exists.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * Throws if Cal1's configuration is absent, because getModeConfiguration then returns null.
     */
    private static NGXModel model(SqliteDbObjLoader db) {
        return db.getModeConfiguration(ApplicationType.Empirical, "Cal1").getModelByName("Cal1");
    }

    @Test
    void importOverridingAnotherCalibrationKeepsDisplayedStandards(@TempDir Path home) throws Exception {
        ProfileUi ui = new ProfileUi(home, ApplicationType.Empirical);
        try {
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            ui.calibrationHome(ApplicationType.Empirical);
            CalHomePanel calHome = ui.createCalibration("Cal1");
            ui.idle();
            ui.show(DisplayControlPanelAction.SHOW_CAL_STANDARDS);
            addStandard(ui, "S1", "12.5");
            ui.waitFor(() -> names(db).contains("S1"));
            Path written = home.resolve("std.csv");
            ui.answer(home.resolve("std").toString());
            ui.click("Export");
            ui.waitFor(() -> read(written).contains("S1"));
            // The quoted iron value in the CSV is rewritten from 12.5 to 20, so the import has a
            // change to apply.
            Files.writeString(written, read(written).replace("\"12.5\"", "\"20\""));

            // Cal2 is displayed; the file overrides Cal1's S1 only
            SwingUtilities.invokeAndWait(() -> calHome.onModeConfigurationCreated("Cal2", Dimension.MassRatio, Unit.Percent, "", null));
            ui.idle();
            ui.show(DisplayControlPanelAction.SHOW_CAL_STANDARDS);
            addStandard(ui, "S2", "3");
            ui.waitFor(() -> storedNames(db, "Cal2").contains("S2"));
            ui.show(DisplayControlPanelAction.SHOW_CAL_STANDARDS);
            // The conflict dialog's Overwrite is pressed, because S1 already exists in Cal1.
            ui.mDialogActions.add(form -> ProfileUi.find(form, AbstractButton.class, b -> "Overwrite".equals(b.getText())).doClick());
            ui.answer(written.toString());
            ui.click("Import");
            // The import counts as done once a message containing "Imported" appears.
            ui.waitFor(() -> ui.mMessages.stream().anyMatch(m -> m.contains("Imported")));
            // Cal1's S1 now carries iron 20 from the file.
            assertEquals(20, StandardUtils.getAssayByAtomicNumber(stored(db, "Cal1", "S1"), AtomicElement.Iron.atomicNumber), 1e-9);

            JTable table = ProfileUi.find(ui.find(CalStandardsPanel.class), JTable.class, t -> t.getModel() instanceof CalStandardsTableModel && t.getColumnCount() > 1);
            List<String> shown = new ArrayList<>();
            SwingUtilities.invokeAndWait(() -> {
                CalStandardsTableModel m = (CalStandardsTableModel) table.getModel();
                for (int i = 0; i < m.getRowCount(); i++) {
                    shown.add(m.getStandard(i).getName());
                }
            });
            // Neither the displayed table nor Cal2's stored list may have gained S1.
            assertEquals(List.of("S2"), shown);
            assertEquals(List.of("S2"), storedNames(db, "Cal2"));
        } finally {
            ui.close();
        }
    }
}
