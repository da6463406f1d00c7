/*
 * Drives the calibration home and bases screens through the ProfileUi harness in a per-test temp
 * profile, then reads the outcome straight from the store through SqliteDbObjLoader rather than
 * from the widgets. Each test follows the same order: open the calibration home for an application
 * type, create a calibration, act on the UI, poll until the store shows the change, and close the
 * harness in a finally block. Prompt answers and dialog actions are queued on the harness before
 * the click that raises the prompt. Dialogs the harness records are found by the panel type they
 * contain, through dialogWith.
 */
package com.jalradex.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.Dimension;
import com.jalradex.Unit;
import com.jalradex.components.CalCopyPanel;
import com.jalradex.components.XRFRasterSettingDialogPanel;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.InverseMatrixParams;
import com.jalradex.ngdata.InverseMatrixSetup;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.testutil.Shots;
import com.jalradex.uimodel.ItemWithStatus;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;
import com.jalradex.view.calibrations.CalBasePanel;
import com.jalradex.view.calibrations.CalHomePanel;

import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.Range;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display (Xvfb).
 */
class CalHomeControllerTest {

    @Test
    void addRenameSettingsCopyCalibration(@TempDir Path home) throws Exception {
        // The harness is built on a JUnit temp directory that belongs to this test alone, and
        // JUnit deletes it afterwards.
        ProfileUi ui = new ProfileUi(home, ApplicationType.Empirical);
        try {
            // The assertions read through the loader, so they check what was persisted and not
            // what a widget shows.
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            ui.calibrationHome(ApplicationType.Empirical);
            // the dialog's OK hands the new calibration to the panel
            ui.createCalibration("Cal1");
            // The lookup below relies on idle letting the queued UI work of the create finish
            // first.
            ui.idle();
            assertNotNull(db.getModeConfiguration(ApplicationType.Empirical, "Cal1"));

            // The answer is queued before the click so it is ready for the name prompt that Rename
            // raises.
            ui.answer("Cal2");
            ui.click("Rename");
            // The new name must appear and the old one must then be gone, so the configuration was
            // renamed and not copied.
            ui.waitFor(() -> db.getModeConfiguration(ApplicationType.Empirical, "Cal2") != null);
            assertNull(db.getModeConfiguration(ApplicationType.Empirical, "Cal1"));

            ui.click("Acquisition Settings");
            // The settings dialog opens asynchronously, so the test polls until a recorded dialog
            // holds an XRFRasterSettingDialogPanel before looking it up.
            ui.waitFor(() -> dialogWith(ui, XRFRasterSettingDialogPanel.class) != null);
            Container settings = dialogWith(ui, XRFRasterSettingDialogPanel.class);
            // The button is pressed on the event dispatch thread, and invokeAndWait blocks until
            // Save has run.
            SwingUtilities.invokeAndWait(() -> ProfileUi.find(settings, AbstractButton.class, b -> "Save".equals(b.getText())).doClick());
            ui.idle();
            // Saving the default settings must store beam settings and must not raise a message
            // containing "invalid".
            assertFalse(db.getModeConfiguration(ApplicationType.Empirical, "Cal2").getBeamSettings().isEmpty());
            assertFalse(ui.mMessages.toString().contains("invalid"));

            ui.click("Copy");
            ui.waitFor(() -> dialogWith(ui, CalCopyPanel.class) != null);
            Container copy = dialogWith(ui, CalCopyPanel.class);
            SwingUtilities.invokeAndWait(() -> {
                // The filter accepts any text field, so this relies on the copy dialog's name
                // field being the one find returns.
                ProfileUi.find(copy, JTextField.class, t -> true).setText("Cal3");
                ProfileUi.find(copy, AbstractButton.class, b -> "Copy".equals(b.getText())).doClick();
            });
            ui.idle();
            // No spectra option is set here, so only the new configuration's existence is checked.
            assertNotNull(db.getModeConfiguration(ApplicationType.Empirical, "Cal3"));
        } finally {
            // The harness is closed even when an assertion above fails.
            ui.close();
        }
    }

    @Test
    void addRenameDeleteBase(@TempDir Path home) throws Exception {
        ProfileUi ui = new ProfileUi(home, ApplicationType.Empirical);
        try {
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            ui.calibrationHome(ApplicationType.Empirical);
            ui.createCalibration("Cal1");
            ui.idle();
            // Add New, Rename and Delete below act on the bases screen shown here.
            ui.show(DisplayControlPanelAction.SHOW_CAL_BASE);

            // The queued action fills the new base form with the name B2 and presses Save once the
            // form appears.
            ui.mDialogActions.add(form -> {
                ProfileUi.find(form, JTextField.class, t -> true).setText("B2");
                ProfileUi.find(form, AbstractButton.class, b -> "Save".equals(b.getText())).doClick();
            });
            ui.click("Add New");
            // baseNames re-reads Cal1's models on every poll, so the wait ends once B2 is stored.
            ui.waitFor(() -> baseNames(db).contains("B2"));

            ui.answer("B3");
            ui.click("Rename");
            ui.waitFor(() -> baseNames(db).contains("B3"));
            assertFalse(baseNames(db).contains("B2"));

            // "Yes" confirms the delete prompt.
            ui.answer("Yes");
            ui.click("Delete");
            ui.waitFor(() -> !baseNames(db).contains("B3"));
            // The base named Cal1, which the configuration holds from its creation, must remain
            // after B3 is deleted.
            assertTrue(baseNames(db).contains("Cal1"));
        } finally {
            ui.close();
        }
    }

    @Test
    void selectCalibrationAndCopyItWithSpectra(@TempDir Path home) throws Exception {
        ProfileUi ui = new ProfileUi(home, ApplicationType.Empirical);
        try {
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            ui.calibrationHome(ApplicationType.Empirical);
            CalHomePanel panel = ui.find(CalHomePanel.class);
            SwingUtilities.invokeAndWait(() -> {
                // The panel's creation callback is called directly, so no create dialog is
                // involved; both calibrations use mass ratio in percent.
                panel.onModeConfigurationCreated("Cal1", Dimension.MassRatio, Unit.Percent, "", null);
                panel.onModeConfigurationCreated("Cal2", Dimension.MassRatio, Unit.Percent, "", null);
            });
            ui.idle();
            // Std1 with an acquisition is added to Cal1, giving the copy with spectra something to
            // carry.
            Shots.standardWithAcquisition(ApplicationType.Empirical, "Cal1", "Std1");

            // Cal2 is selected after its creation; the person picks Cal1, and the bases screen follows
            JComboBox<?> calibrations = ProfileUi.find(panel, JComboBox.class, c -> true);
            SwingUtilities.invokeAndWait(() -> calibrations.setSelectedItem("Cal1"));
            ui.idle();
            ui.show(DisplayControlPanelAction.SHOW_CAL_BASE);
            JComboBox<?> bases = ProfileUi.find(ui.find(CalBasePanel.class), JComboBox.class, c -> true);
            // Item 1 becoming Cal1 proves the bases list was rebuilt for the picked calibration,
            // not for the last one created.
            ui.waitFor(() -> bases.getItemCount() == 2 && "Cal1".equals(((ItemWithStatus) bases.getItemAt(1)).getName()));

            // Copy sits on the home screen, so that screen is shown again before the click.
            ui.show(DisplayControlPanelAction.SHOW_CAL_HOME);
            ui.click("Copy");
            ui.waitFor(() -> dialogWith(ui, CalCopyPanel.class) != null);
            Container copy = dialogWith(ui, CalCopyPanel.class);
            SwingUtilities.invokeAndWait(() -> {
                ProfileUi.find(copy, JTextField.class, t -> true).setText("Cal3");
                // The dialog's checkbox is ticked so the spectra are copied as well.
                ProfileUi.find(copy, JCheckBox.class, b -> true).setSelected(true);
                ProfileUi.find(copy, AbstractButton.class, b -> "Copy".equals(b.getText())).doClick();
            });
            ui.waitFor(() -> db.getModeConfiguration(ApplicationType.Empirical, "Cal3") != null);
            // Cal3's first standard must be Std1 and must keep exactly one acquisition, the one
            // added for Cal1.
            NGXStandard copied = (NGXStandard) db.getModel(ApplicationType.Empirical, "Cal3").getStandards().iterator().next();
            assertEquals("Std1", copied.getName());
            assertEquals(1, db.getAcquisitionsForStandard(copied.getId()).size());
        } finally {
            ui.close();
        }
    }

    @Test
    void exportedCalibrationIsImportedBackUnderItsName(@TempDir Path home) throws Exception {
        ProfileUi ui = new ProfileUi(home, ApplicationType.Empirical);
        try {
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            ui.calibrationHome(ApplicationType.Empirical);
            // The returned home panel is kept so its calibration combo can be read after the
            // import.
            CalHomePanel panel = ui.createCalibration("Cal1");
            ui.idle();
            // a standard, a curve that excludes it and an inverse matrix setup on it
            NGXModel model = db.getModel(ApplicationType.Empirical, "Cal1");
            NGXStandard standard = new NGXStandard();
            standard.setName("Std1");
            standard.setType(ApplicationType.Empirical);
            // Iron (atomic number 26) gets 12.5 percent, the value checked after the import.
            standard.addAssay(26, 12.5, 0.1);
            model.setStandards(List.of(standard));
            EmpiricalCurve curve = new EmpiricalCurve();
            curve.setName("Fe");
            curve.setAtomicElement(26);
            EmpiricalCurveRegion region = new EmpiricalCurveRegion();
            region.setName("Fe Ka");
            region.setNumerator(true);
            // The region spans 6150 to 6650, and after the import 6400 is fitted into it.
            region.setRange(Range.between(6150.0, 6650.0));
            curve.setNumerator(List.of(region));
            // The curve and the inverse matrix parameter both point at the same standard object,
            // and the checks after the import require both links to land on the imported standard.
            curve.setStandardsToExclude(List.of(standard));
            model.setEmpiricalCurves(List.of(curve));
            InverseMatrixParams param = new InverseMatrixParams();
            param.setStandard(standard);
            param.setElement(26);
            InverseMatrixSetup setup = new InverseMatrixSetup();
            setup.setParams(List.of(param));
            model.setInverseMatrixSetups(List.of(setup));
            // The model is written back so these edits are in the store before Export runs.
            db.writeModel(model);

            Path exported = home.resolve("A100_Cal1.json");
            // Export takes two answers in order, A100 and then the file path, and that path is
            // then awaited on disk.
            ui.answer("A100", exported.toString());
            ui.click("Export");
            ui.waitFor(() -> Files.exists(exported));
            ui.answer("Yes");
            ui.click("Delete");
            // Deleting Cal1 lets the import below recreate it under the same name.
            ui.waitFor(() -> db.getModeConfiguration(ApplicationType.Empirical, "Cal1") == null);

            ui.answer(exported.toString());
            ui.click("Import");
            JComboBox<?> calibrations = ProfileUi.find(panel, JComboBox.class, c -> true);
            // The import ends with Cal1 selected in the combo, which marks that it has finished.
            ui.waitFor(() -> "Cal1".equals(calibrations.getSelectedItem()));
            NGXModel imported = db.getModel(ApplicationType.Empirical, "Cal1");
            NGXStandard importedStandard = (NGXStandard) imported.getStandards().iterator().next();
            // The iron assay must come back as 12.5 percent.
            assertEquals(12.5, importedStandard.getAssayFor(26).getPercent());
            EmpiricalCurve importedCurve = imported.getEmpiricalCurves().iterator().next();
            // Range.fit returns the value unchanged when it lies inside the range, so getting 6400
            // back means the region still covers it.
            assertEquals(6400.0, importedCurve.getNumerator().iterator().next().getRange().fit(6400.0));
            // The excluded standard and the inverse matrix parameter must both equal the imported
            // standard.
            assertEquals(List.of(importedStandard), List.copyOf(importedCurve.getStandardsToExclude()));
            assertEquals(importedStandard, imported.getInverseMatrixSetups().iterator().next().getParams().iterator().next().getStandard());

            // the same file again: the name is in use now
            ui.answer(exported.toString());
            ui.click("Import");
            // The second import of the same file must be refused with a message containing
            // "already in use".
            ui.waitFor(() -> ui.mMessages.stream().anyMatch(m -> m.contains("already in use")));
            // After the refused import, Cal1 is still the only Empirical calibration name.
            assertEquals(List.of("Cal1"), db.getModeConfigNamesForType(ApplicationType.Empirical, false));
        } finally {
            ui.close();
        }
    }

    /**
     * Reads Cal1's Empirical configuration anew on each call and lists its models' names in stored
     * order; it throws once Cal1 is gone, since getModeConfiguration then returns null.
     */
    static List<String> baseNames(SqliteDbObjLoader db) {
        List<String> names = new ArrayList<>();
        db.getModeConfiguration(ApplicationType.Empirical, "Cal1").getModels().forEach(m -> names.add(m.getName()));
        return names;
    }

    /**
     * Returns the first recorded dialog that holds a component of the given type, or null when
     * none does, which the waitFor calls poll for.
     */
    static Container dialogWith(ProfileUi ui, Class<?> type) {
        for (Container dialog : ui.mOtherDialogs) {
            if (ProfileUi.find(dialog, type, c -> true) != null) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    void baseAddedToABrineCalibrationWithoutBasesKeepsTheChosenUnit(@TempDir Path home) throws Exception {
        ProfileUi ui = new ProfileUi(home, ApplicationType.LithiumBrines);
        try {
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            ui.calibrationHome(ApplicationType.LithiumBrines);
            // The calibration is created in VolumeDensity with MgPerLtr, so the base added later
            // can be checked against that unit.
            ui.createCalibration("Brine1", Dimension.VolumeDensity, Unit.MgPerLtr, "");
            ui.idle();
            ui.show(DisplayControlPanelAction.SHOW_CAL_BASE);
            JComboBox<?> bases = ProfileUi.find(ui.find(CalBasePanel.class), JComboBox.class, c -> true);
            // Two entries mean the single base is listed, and index 1 is that base, which is
            // selected for deletion.
            ui.waitFor(() -> bases.getItemCount() == 2);
            SwingUtilities.invokeAndWait(() -> bases.setSelectedIndex(1));
            ui.answer("Yes");
            ui.click("Delete");
            // An empty model list confirms that the only base was removed.
            ui.waitFor(() -> db.getModeConfiguration(ApplicationType.LithiumBrines, "Brine1").getModels().isEmpty());

            // with no base left, the dialog asks for the unit: mg/L
            ui.mDialogActions.add(form -> {
                ProfileUi.find(form, JTextField.class, t -> true).setText("B2");
                // The form's combo is set by the dimension's name string.
                ProfileUi.find(form, JComboBox.class, c -> true).setSelectedItem(Dimension.VolumeDensity.name());
                ProfileUi.find(form, AbstractButton.class, b -> "Save".equals(b.getText())).doClick();
            });
            ui.click("Add New");
            ui.waitFor(() -> db.getModel(ApplicationType.LithiumBrines, "B2") != null);
            // Dimension and unit are stored as enum names; the unit must be MgPerLtr, the one
            // chosen at creation, because the form sets only the dimension.
            assertEquals(Dimension.VolumeDensity.name(), db.getModel(ApplicationType.LithiumBrines, "B2").getDimension());
            assertEquals(Unit.MgPerLtr.name(), db.getModel(ApplicationType.LithiumBrines, "B2").getUnit());
        } finally {
            ui.close();
        }
    }
}
