package com.jalradex.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalradex.ApplicationType;
import com.jalradex.Dimension;
import com.jalradex.Unit;
import com.jalradex.events.SelectedModelTypeEvent;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.InverseMatrixParams;
import com.jalradex.ngdata.InverseMatrixSetup;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;
import com.jalradex.view.calibrations.CalHomePanel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.Range;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display (Xvfb).
 */
class CalibrationImportTest {

    @Test
    void exportedCalibrationIsImportedBackUnderItsName(@TempDir Path home) throws Exception {
        ProfileUi ui = new ProfileUi(home, ApplicationType.Empirical);
        try {
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            ui.mBus.post(new SelectedModelTypeEvent(ApplicationType.Empirical, this));
            ui.show(DisplayControlPanelAction.SHOW_CAL_HOME);
            CalHomePanel panel = ui.find(CalHomePanel.class);
            SwingUtilities.invokeAndWait(() -> panel.onModeConfigurationCreated("Cal1", Dimension.MassRatio, Unit.Percent, "", null));
            ui.idle();
            // a standard, a curve that excludes it and an inverse matrix setup on it
            NGXModel model = db.getModel(ApplicationType.Empirical, "Cal1");
            NGXStandard standard = new NGXStandard();
            standard.setName("Std1");
            standard.setType(ApplicationType.Empirical);
            standard.addAssay(26, 12.5, 0.1);
            model.setStandards(List.of(standard));
            EmpiricalCurve curve = new EmpiricalCurve();
            curve.setName("Fe");
            curve.setAtomicElement(26);
            EmpiricalCurveRegion region = new EmpiricalCurveRegion();
            region.setName("Fe Ka");
            region.setNumerator(true);
            region.setRange(Range.between(6150.0, 6650.0));
            curve.setNumerator(List.of(region));
            curve.setStandardsToExclude(List.of(standard));
            model.setEmpiricalCurves(List.of(curve));
            InverseMatrixParams param = new InverseMatrixParams();
            param.setStandard(standard);
            param.setElement(26);
            InverseMatrixSetup setup = new InverseMatrixSetup();
            setup.setParams(List.of(param));
            model.setInverseMatrixSetups(List.of(setup));
            db.writeModel(model);

            Path exported = home.resolve("A100_Cal1.json");
            ui.answer("A100", exported.toString());
            ui.click("Export");
            ui.waitFor(() -> Files.exists(exported));
            ui.answer("Yes");
            ui.click("Delete");
            ui.waitFor(() -> db.getModeConfiguration(ApplicationType.Empirical, "Cal1") == null);

            ui.answer(exported.toString());
            ui.click("Import");
            JComboBox<?> calibrations = ProfileUi.find(panel, JComboBox.class, c -> true);
            ui.waitFor(() -> "Cal1".equals(calibrations.getSelectedItem()));
            NGXModel imported = db.getModel(ApplicationType.Empirical, "Cal1");
            NGXStandard importedStandard = (NGXStandard) imported.getStandards().iterator().next();
            assertEquals(12.5, importedStandard.getAssayFor(26).getPercent());
            EmpiricalCurve importedCurve = imported.getEmpiricalCurves().iterator().next();
            assertEquals(6400.0, importedCurve.getNumerator().iterator().next().getRange().fit(6400.0));
            assertEquals(List.of(importedStandard), List.copyOf(importedCurve.getStandardsToExclude()));
            assertEquals(importedStandard, imported.getInverseMatrixSetups().iterator().next().getParams().iterator().next().getStandard());

            // the same file again: the name is in use now
            ui.answer(exported.toString());
            ui.click("Import");
            ui.waitFor(() -> ui.mMessages.stream().anyMatch(m -> m.contains("already in use")));
            assertEquals(List.of("Cal1"), db.getModeConfigNamesForType(ApplicationType.Empirical, false));
        } finally {
            ui.close();
        }
    }
}
