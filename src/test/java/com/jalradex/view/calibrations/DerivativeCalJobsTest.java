/*
 * Walks one derivative calibration from the home screen to its fitted curve through ProfileUi,
 * with a connected AnalyzerStandIn. It builds a Mining base calibration with one-second beams and
 * an Fe curve, then names a derivative D1 from the home screen. It picks Fe, adds standard S1
 * assayed at 66 % Fe, scans S1 once through the analyzer and opens the curves screen. Each step
 * waits on the stored state or component it should produce before the next step starts. The final
 * checks read D1's coefficients back from storage.
 */
package com.jalradex.view.calibrations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.components.ElementControlPanel;
import com.jalradex.components.PeriodicElementPanel;
import com.jalradex.ngdata.DerivativeCalModel;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;

import java.awt.event.KeyEvent;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.analyzer.AnalyzerStandIn;

/**
 * Needs a display (Xvfb) and the analyzer stand-in on 127.0.0.15.
 */
class DerivativeCalJobsTest {

    @Test
    void derivativeFromHomeToFittedCurve(@TempDir Path home) throws Exception {
        // Started before the UI opens; the finally block closes the UI first and then stops the
        // analyzer.
        AnalyzerStandIn standIn = ProfileUi.startAnalyzer(home, "127.0.0.15", "Fe 60\nSi 30\n");
        ProfileUi ui = new ProfileUi(home, ApplicationType.Mining, 1);
        try {
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            ProfileUi.loggedInTo("127.0.0.15");
            ui.connect("127.0.0.15");

            // the base calibration, with short beams and an Fe curve
            ui.calibrationHome(ApplicationType.Mining);
            ui.createCalibration("Cal1");
            ui.idle();
            ModeConfiguration cfg = db.getModeConfiguration(ApplicationType.Mining, "Cal1");
            // Setting every beam's time to 1 keeps the later scan short. The configuration is
            // written back so the screens read the new times.
            cfg.getBeamSettings().forEach(b -> b.setTime(1));
            db.writeModeConfiguration(cfg);
            ui.show(DisplayControlPanelAction.SHOW_CAL_BASE);
            JComboBox<?> bases = ProfileUi.find(ui.find(CalBasePanel.class), JComboBox.class, c -> true);
            // Waits until both entries are listed before choosing the second, since setting an
            // index the box doesn't hold yet would throw.
            ui.waitFor(() -> bases.getItemCount() == 2);
            SwingUtilities.invokeAndWait(() -> bases.setSelectedIndex(1));
            ui.idle();
            ui.show(DisplayControlPanelAction.SHOW_CAL_ELEMENTS);
            ElementControlPanel baseElements = ui.find(ElementControlPanel.class);
            // Fe is selected on the event thread, and idle waits for the base calibration to take
            // it before moving on.
            SwingUtilities.invokeAndWait(() -> baseElements.onPeriodTableElementSelected(AtomicElement.Iron, true));
            ui.idle();

            // Home: Derivative Calibration, Add New derived from Cal1
            ui.show(DisplayControlPanelAction.SHOW_HOME);
            ui.click("Derivative");
            ui.click("Add New");
            // The name dialog is found by polling the showing windows; its text field is filled on
            // the event thread and then answered with OK.
            ui.waitFor(() -> namePane() != null);
            SwingUtilities.invokeAndWait(() -> ProfileUi.find(namePane(), JTextField.class, t -> true).setText("D1"));
            ui.answer("OK");
            ui.waitFor(() -> db.readDerivativeCalModel("D1") != null);

            // Elements: Fe
            ui.show(DisplayControlPanelAction.SHOW_DERIVATIVE_CAL_ELEMENTS);
            ElementControlPanel elements = ui.find(ElementControlPanel.class);
            SwingUtilities.invokeAndWait(() -> elements.onPeriodTableElementSelected(AtomicElement.Iron, true));
            ui.idle();
            assertEquals(26, db.readDerivativeCalModel("D1").getAtomicNums()[0]);

            // Standards: S1 with Fe 66
            ui.show(DisplayControlPanelAction.SHOW_DERIVATIVE_CAL_STANDARDS);
            ui.mDialogActions.add(form -> {
                ProfileUi.find(form, JTextField.class, t -> true).setText("S1");
                // The Fe cell of the form is found by its element, and its assay field is set to
                // 66.
                PeriodicElementPanel fe = ProfileUi.find(form, PeriodicElementPanel.class, p -> p.mElement == AtomicElement.Iron);
                JTextField assay = ProfileUi.find(fe, JTextField.class, t -> true);
                assay.setText("66");
                // setText fires no key events, so a key release is dispatched by hand for any
                // listener that reads the assay as it is typed.
                assay.dispatchEvent(new KeyEvent(assay, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_6, '6'));
                ProfileUi.find(form, AbstractButton.class, b -> "Save".equals(b.getText())).doClick();
            });
            ui.click("Add New");
            ui.waitFor(() -> db.readDerivativeCalModel("D1").getStandards().size() == 1);
            IStandard s1 = db.readDerivativeCalModel("D1").getStandards().iterator().next();

            // Acquire: one scan of S1 through the analyzer, its result saved
            ui.show(DisplayControlPanelAction.SHOW_DERIVATIVE_CAL_ACQUIRE_SPECTRA);
            CalAcquireSpectraPanel panel = ui.find(CalAcquireSpectraPanel.class);
            JTree tree = ProfileUi.find(panel, JTree.class, t -> true);
            // With a visible root the first standard is row 1, otherwise it is row 0; the wait
            // holds until that row exists.
            ui.waitFor(() -> tree.getRowCount() > (tree.isRootVisible() ? 1 : 0));
            SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(tree.isRootVisible() ? 1 : 0));
            ui.idle();
            ui.click("Scan");
            // The scan counts as done once S1 has its one acquisition. The Fe percent in that
            // acquisition's result is the x of the only curve point.
            ui.waitFor(() -> db.getAcquisitionsForStandard(s1.getId()).size() == 1);
            NGXAcquisition acquisition = db.getAcquisitionsForStandard(s1.getId()).iterator().next();
            double fe = db.getResultForAcquisition(acquisition).getChemistry().stream()
                    .filter(c -> c.getAtomicNumber() == 26).findFirst().get().getPercent();

            // Curves: one point, so the line goes through zero with slope assay / result
            ui.show(DisplayControlPanelAction.SHOW_DERIVATIVE_CAL_CURVES);
            ui.waitFor(() -> ui.find(DerivativeCalMiniCurvePanel.class) != null);
            DerivativeCalModel d1 = db.readDerivativeCalModel("D1");
            // A single point gives a line through zero with slope = 66 / measured Fe; for example,
            // a reading of 55 % would give a slope of 1.2.
            assertEquals(66 / fe, d1.getCoefficientSlopes()[0], 1e-9);
            assertEquals(0.0, d1.getCoefficientOffsets()[0], 1e-12);
        } finally {
            ui.close();
            standIn.stop();
        }
    }

    /** The dialog that asks for the derivative's name. */
    private static JOptionPane namePane() {
        // Looks only at showing windows and returns the first option pane that holds the name
        // label, or null so that waitFor keeps polling.
        for (java.awt.Window window : java.awt.Window.getWindows()) {
            JOptionPane pane = window.isShowing() ? ProfileUi.find(window, JOptionPane.class,
                    p -> ProfileUi.find(p, JLabel.class, l -> "Name Derivative Calibration".equals(l.getText())) != null) : null;
            if (pane != null) {
                return pane;
            }
        }
        return null;
    }
}
