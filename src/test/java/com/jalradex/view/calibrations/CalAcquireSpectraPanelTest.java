/*
 * Drives the calibration acquire-spectra screen end to end through the Swing UI, against a local
 * analyzer process that reports a fixed Fe/Cr/Ni/Mo composition. Each test builds a profile in a
 * temporary home with ProfileUi. It creates calibrations and standards through dialog actions
 * queued in mDialogActions before the click that opens each form. It then posts
 * ConnectToInstrumentEvent so the panel can scan, and checks results by polling SqliteDbObjLoader
 * until the acquisition counts match. The try/finally closes the UI and stops the analyzer process
 * even when a wait or an assertion fails.
 */
package com.jalradex.view.calibrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.components.AutoRepeatPanel;
import com.jalradex.components.ElementControlPanel;
import com.jalradex.components.PeriodicElementPanel;
import com.jalradex.events.ConnectToInstrumentEvent;
import com.jalradex.events.DoWLCalEvent;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.http.xrf.XRFInstrumentInfo;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.utils.AnalyzerPinger;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;

import java.awt.event.KeyEvent;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.analyzer.AnalyzerStandIn;

/**
 * Needs a display (Xvfb) and the analyzer stand-in on 127.0.0.14.
 */
class CalAcquireSpectraPanelTest {

    @Test
    void scanRepeatDeleteAndEnergyCal(@TempDir Path home) throws Exception {
        // The analyzer process is started before the profile UI and is stopped last, in the
        // finally block.
        AnalyzerStandIn standIn = ProfileUi.startAnalyzer(home, "127.0.0.14", "Fe 68\nCr 17\nNi 12\nMo 2.5\n");
        ProfileUi ui = new ProfileUi(home, ApplicationType.Empirical, 1);
        try {
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            ProfileUi.loggedInTo("127.0.0.14");
            ui.calibrationHome(ApplicationType.Empirical);
            ui.createCalibration("Cal1");
            ui.idle();
            // short beams, so the scans take seconds
            ModeConfiguration cfg = db.getModeConfiguration(ApplicationType.Empirical, "Cal1");
            // Every beam of the Cal1 mode configuration gets time 1, and the configuration is
            // written back before any screen that scans is opened, so the scan reads the shortened
            // beams.
            cfg.getBeamSettings().forEach(b -> b.setTime(1));
            db.writeModeConfiguration(cfg);
            ui.show(DisplayControlPanelAction.SHOW_CAL_ELEMENTS);
            ElementControlPanel elements = ui.find(ElementControlPanel.class);
            // Element selection is a Swing call, so it runs on the event thread through
            // invokeAndWait. Iron then appears in the standard form, where the
            // PeriodicElementPanel lookup below finds it.
            SwingUtilities.invokeAndWait(() -> elements.onPeriodTableElementSelected(AtomicElement.Iron, true));
            ui.idle();

            ui.show(DisplayControlPanelAction.SHOW_CAL_STANDARDS);
            // The action is queued before "Add New" opens the form and runs on that form when it
            // appears: name S1, Fe assay 68, then Save.
            ui.mDialogActions.add(form -> {
                ProfileUi.find(form, JTextField.class, t -> true).setText("S1");
                PeriodicElementPanel fe = ProfileUi.find(form, PeriodicElementPanel.class, p -> p.mElement == AtomicElement.Iron);
                JTextField assay = ProfileUi.find(fe, JTextField.class, t -> true);
                assay.setText("68");
                // setText raises no key events, so a KEY_RELEASED is dispatched by hand for
                // listeners that pick up the assay on key release.
                assay.dispatchEvent(new KeyEvent(assay, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_0, '0'));
                ProfileUi.find(form, AbstractButton.class, b -> "Save".equals(b.getText())).doClick();
            });
            ui.click("Add New");
            // model(db) re-reads the calibration from the database on each poll, so the wait ends
            // only once the saved standard is stored.
            ui.waitFor(() -> model(db).getStandards().size() == 1);
            IStandard s1 = model(db).getStandards().iterator().next();

            // as the status bar does when the pinger finds the analyzer
            InstrumentInfo info = new AnalyzerPinger().getInstrument("127.0.0.14", BaseFrame.ANALYZER_PORT, "test");
            BaseFrame.mRemoteAnalyzerType = info.analyzerType;
            BaseFrame.mInstrumentInfo = info;
            ui.mBus.post(new ConnectToInstrumentEvent("127.0.0.14", info));
            ui.show(DisplayControlPanelAction.SHOW_CAL_ACQUIRE_SPECTRA);
            CalAcquireSpectraPanel panel = ui.find(CalAcquireSpectraPanel.class);
            JTree tree = ProfileUi.find(panel, JTree.class, t -> true);
            // The tree fills asynchronously. With a visible root, the first standard is row 1 and
            // the wait needs more than one row; otherwise it is row 0 and any row will do.
            ui.waitFor(() -> tree.getRowCount() > (tree.isRootVisible() ? 1 : 0));
            SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(tree.isRootVisible() ? 1 : 0));
            ui.idle();

            // Scan with auto repeat: two acquisitions for the standard
            SwingUtilities.invokeAndWait(() -> ProfileUi.find(panel, AbstractButton.class, b -> "Auto Repeats".equals(b.getText())).doClick());
            ui.mDialogActions.add(form -> {
                ProfileUi.find(form, JTextField.class, t -> "3".equals(t.getText())).setText("2");
                ProfileUi.find(form, AbstractButton.class, b -> "Apply".equals(b.getText())).doClick();
            });
            AutoRepeatPanel repeat = ProfileUi.find(panel, AutoRepeatPanel.class, p -> true);
            // The AutoRepeatPanel button that is not a checkbox opens the repeat form. invokeLater
            // is used so the test thread does not wait on the event thread while that form is
            // open.
            SwingUtilities.invokeLater(() -> ProfileUi.find(repeat, AbstractButton.class, b -> !(b instanceof JCheckBox)).doClick());
            ui.idle();
            ui.click("Scan");
            // A repeat count of 2 means one Scan click must yield two acquisitions for S1, and the
            // panel must still report 2 afterwards.
            ui.waitFor(() -> db.getAcquisitionsForStandard(s1.getId()).size() == 2);
            assertEquals(2, repeat.getAutoRepeatsNumber());

            // Delete the standard's acquisitions
            SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(tree.isRootVisible() ? 1 : 0));
            ui.idle();
            // The "Confirm" answer is queued before the click that asks the question.
            ui.answer("Confirm");
            ui.click("Delete Tests");
            ui.waitFor(() -> db.getAcquisitionsForStandard(s1.getId()).isEmpty());

            // Energy calibration from this screen
            ui.mBus.post(new DoWLCalEvent());
            ui.waitFor(() -> energyCalCode() == 1);
            // the new local profile has no hardware.cfg; nothing else is reported
            assertTrue(ui.mMessages.stream().allMatch(m -> m.contains("hardware.cfg")), ui.mMessages.toString());
        } finally {
            ui.close();
            standIn.stop();
        }
    }

    @Test
    void scanIsSharedWithTheOtherCalibrationsStandard(@TempDir Path home) throws Exception {
        AnalyzerStandIn standIn = ProfileUi.startAnalyzer(home, "127.0.0.14", "Fe 68\nCr 17\nNi 12\nMo 2.5\n");
        // Runs the same flow in Alloy mode, where standards are shared between calibrations.
        ProfileUi ui = new ProfileUi(home, ApplicationType.Alloy, 1);
        try {
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            ProfileUi.loggedInTo("127.0.0.14");
            ui.calibrationHome(ApplicationType.Alloy);
            // the shared mode's own configuration "Alloy" (made at the start) gets two
            // calibrations; B2 takes B1's standard S1 through Add Existing
            ModeConfiguration cfg = db.getModeConfiguration(ApplicationType.Alloy, "Alloy");
            // the default beams leave the current to the analyzer, which calibration scans refuse
            cfg.getBeamSettings().forEach(b -> { b.setTime(1); b.setCurrent(5); });
            db.writeModeConfiguration(cfg);
            // the shared Residuals mode's own configuration has a base of its own
            ModeConfiguration residuals = new ModeConfiguration();
            residuals.setName("Residuals");
            residuals.setType(ApplicationType.Residuals);
            db.writeModeConfiguration(residuals);
            NGXModel r1 = new NGXModel();
            r1.setName("R1");
            r1.setType(ApplicationType.Residuals);
            r1.setModeConfiguration(residuals);
            db.writeModel(r1);
            // Two passes, B1 then B2. Each adds a base through the base screen's "Add New", then
            // opens the standards screen. B1 creates S1 with "Add New"; B2 uses "Add Existing"
            // with Select All and Add With Spectra to take S1.
            for (String base : new String[] {"B1", "B2"}) {
                ui.show(DisplayControlPanelAction.SHOW_CAL_BASE);
                ui.mDialogActions.add(form -> {
                    ProfileUi.find(form, JTextField.class, t -> true).setText(base);
                    ProfileUi.find(form, AbstractButton.class, b -> "Save".equals(b.getText())).doClick();
                });
                ui.click("Add New");
                ui.show(DisplayControlPanelAction.SHOW_CAL_STANDARDS);
                ui.mDialogActions.add(form -> {
                    if (base.equals("B1")) {
                        ProfileUi.find(form, JTextField.class, t -> true).setText("S1");
                        ProfileUi.find(form, AbstractButton.class, b -> "Save".equals(b.getText())).doClick();
                    } else {
                        ProfileUi.find(form, AbstractButton.class, b -> "Select All".equals(b.getText())).doClick();
                        ProfileUi.find(form, AbstractButton.class, b -> "Add With Spectra".equals(b.getText())).doClick();
                    }
                });
                ui.click(base.equals("B1") ? "Add New" : "Add Existing");
                // Each pass waits for its base to hold one standard before the next starts, so
                // B2's "Add Existing" finds B1's S1.
                ui.waitFor(() -> db.getModel(ApplicationType.Alloy, base).getStandards().size() == 1);
            }
            IStandard s1 = db.getModel(ApplicationType.Alloy, "B1").getStandards().iterator().next();
            IStandard s2 = db.getModel(ApplicationType.Alloy, "B2").getStandards().iterator().next();
            // adding S1 in Alloy gave the Residuals base its S1
            IStandard r = db.getModel(ApplicationType.Residuals, "R1").getStandards().iterator().next();
            assertEquals("S1", r.getName());

            InstrumentInfo info = new AnalyzerPinger().getInstrument("127.0.0.14", BaseFrame.ANALYZER_PORT, "test");
            BaseFrame.mRemoteAnalyzerType = info.analyzerType;
            BaseFrame.mInstrumentInfo = info;
            ui.mBus.post(new ConnectToInstrumentEvent("127.0.0.14", info));
            // S1 of the selected calibration is scanned; the other's S1 and Residuals' get the acquisition too
            ui.show(DisplayControlPanelAction.SHOW_CAL_ACQUIRE_SPECTRA);
            CalAcquireSpectraPanel panel = ui.find(CalAcquireSpectraPanel.class);
            JTree tree = ProfileUi.find(panel, JTree.class, t -> true);
            ui.waitFor(() -> tree.getRowCount() > (tree.isRootVisible() ? 1 : 0));
            SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(tree.isRootVisible() ? 1 : 0));
            ui.idle();
            ui.click("Scan");
            // One Scan on the selected calibration must leave exactly one acquisition on each of
            // S1, B2's copy of S1, and R1's S1.
            ui.waitFor(() -> db.getAcquisitionsForStandard(s1.getId()).size() == 1 && db.getAcquisitionsForStandard(s2.getId()).size() == 1
                    && db.getAcquisitionsForStandard(r.getId()).size() == 1);
        } finally {
            ui.close();
            standIn.stop();
        }
    }

    /**
     * Pings the analyzer for its XRF instrument info and returns its energyCalibrationNeededCode.
     * An IOException gives -1, so waitFor keeps polling instead of failing.
     */
    private static int energyCalCode() {
        try {
            return ((XRFInstrumentInfo) new AnalyzerPinger().getInstrument("127.0.0.14", BaseFrame.ANALYZER_PORT, "test")).energyCalibrationNeededCode;
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    /**
     * Fetches the Cal1 model from the Empirical Cal1 configuration anew on each call, so callers
     * see the latest stored state.
     */
    private static com.jalradex.ngdata.NGXModel model(SqliteDbObjLoader db) {
        return db.getModeConfiguration(ApplicationType.Empirical, "Cal1").getModelByName("Cal1");
    }
}
