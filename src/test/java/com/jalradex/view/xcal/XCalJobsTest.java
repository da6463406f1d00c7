package com.jalradex.view.xcal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.CSVThresholdTableSerializer;
import com.jalradex.ThresholdTable;
import com.jalradex.components.ElementControlPanel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.utils.ModelUtils;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.model.IChemInfo;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;

import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.analyzer.AnalyzerStandIn;

/**
 * XCal of an Alloy profile (analyzer type 1) against the analyzer stand-in. Needs a display (Xvfb)
 * and a private network namespace.
 */
class XCalJobsTest {

    /**
     * Both fields are closed after each test; the null checks cover a failure before they are set.
     */
    private ProfileUi mUi;
    private AnalyzerStandIn mStandIn;

    @AfterEach
    void close() throws Exception {
        if (mUi != null) {
            mUi.close();
        }
        if (mStandIn != null) {
            mStandIn.stop();
        }
    }

    @Test
    void xcalScreens(@TempDir Path home) throws Exception {
        mStandIn = ProfileUi.startAnalyzer(home, "127.0.0.13", "Fe 70\nCr 18\nNi 12\n");
        mUi = new ProfileUi(home, ApplicationType.Alloy, 1);
        // the Alloy mode's FP files come with the analyzer's profile
        mUi.download(home, "127.0.0.13", "xcal");
        SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
        mUi.calibrationHome(ApplicationType.Alloy);
        // base Fe of the default Alloy calibration, with curves for Cr and Ni
        mUi.show(DisplayControlPanelAction.SHOW_CAL_BASE);
        // The base-name dialog is answered with Fe before Add New opens it.
        mUi.mDialogActions.add(c -> {
            ProfileUi.find(c, JTextField.class, t -> true).setText("Fe");
            ProfileUi.find(c, AbstractButton.class, b -> "Save".equals(b.getText())).doClick();
        });
        mUi.click("Add New");
        // model() gives null until the base named Fe is saved into the Alloy mode.
        mUi.waitFor(() -> model(db) != null);
        mUi.show(DisplayControlPanelAction.SHOW_CAL_ELEMENTS);
        ElementControlPanel elements = mUi.find(ElementControlPanel.class);
        // Elements are selected by calling the panel's handler on the event thread, as a click on
        // the periodic table would; each selection adds one empirical curve.
        SwingUtilities.invokeAndWait(() -> {
            elements.onPeriodTableElementSelected(AtomicElement.Chromium, true);
            elements.onPeriodTableElementSelected(AtomicElement.Nickel, true);
        });
        mUi.idle();
        assertEquals(2, model(db).getEmpiricalCurves().size());
        NGXModel fe = model(db);
        NGXStandard std = new NGXStandard();
        std.setName("Std1");
        std.setType(ApplicationType.Alloy);
        // Atomic numbers 26, 24 and 28 are Fe, Cr and Ni at the sample's percentages, so the scan
        // result can be compared with the assays.
        std.addAssay(26, 70, 0);
        std.addAssay(24, 18, 0);
        std.addAssay(28, 12, 0);
        // The standard is written straight to the model, bypassing the standards screen.
        fe.setStandards(List.of(std));
        db.writeModel(fe);

        // the default beams leave the tube current to be set, as the acquisition settings do
        ModeConfiguration alloy = db.getModeConfiguration(ApplicationType.Alloy, "Alloy");
        // Each beam of the Alloy mode gets a current of 20 before any scan.
        alloy.getBeamSettings().forEach(b -> b.setCurrent(20));
        db.writeModeConfiguration(alloy);

        mUi.show(DisplayControlPanelAction.SHOW_HOME);
        mUi.click("XCal");
        XCalAcquireSpectraPanel acquire = mUi.find(XCalAcquireSpectraPanel.class);
        JComboBox<?> combo = ProfileUi.find(acquire, JComboBox.class, c -> true);
        // The acquire screen lists only the one base, Fe, once it has loaded.
        mUi.waitFor(() -> combo.getItemCount() == 1 && "Fe".equals(combo.getSelectedItem()));

        // standard configuration: the beam times of Std1
        mUi.click("Setup");
        JTable standards = ProfileUi.find(mUi.find(XCalSetupPanel.class), JTable.class, t -> true);
        mUi.waitFor(() -> standards.getRowCount() == 1);
        // Column 1 holds the beam times; the edit is read back from the database straight away.
        SwingUtilities.invokeAndWait(() -> standards.setValueAt("1, 0, 0", 0, 1));
        assertEquals("1, 0, 0", model(db).getStandards().iterator().next().getBeamTimes());

        mUi.click("Offset Elements");
        ElementControlPanel offsets = mUi.find(ElementControlPanel.class);
        SwingUtilities.invokeAndWait(() -> offsets.onPeriodTableElementSelected(AtomicElement.Manganese, true));
        mUi.idle();
        assertEquals(List.of(AtomicElement.Manganese), ModelUtils.getXCalOffsetElements(model(db), 0));

        // acquire Std1 through the analyzer, then reprocess the base through the FP library
        mUi.click("Acquire Spectra");
        JTree tree = ProfileUi.find(mUi.find(XCalAcquireSpectraPanel.class), JTree.class, t -> true);
        // One child under the root means Std1 is listed; the row to select depends on whether the
        // root itself is visible.
        mUi.waitFor(() -> tree.getModel().getChildCount(tree.getModel().getRoot()) == 1);
        SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(tree.isRootVisible() ? 1 : 0));
        mUi.idle();
        mUi.click("Scan");
        // Std1 is the only standard, and its id links to the acquisitions made by Scan.
        NGXStandard shot = (NGXStandard) model(db).getStandards().iterator().next();
        mUi.waitFor(() -> db.getAcquisitionsForStandard(shot.getId()).size() == 1);
        mUi.click("Reprocess Base");
        mUi.waitFor(() -> ProfileUi.find(acquire, JLabel.class, l -> "XCal Reprocessing Successful".equals(l.getText())) != null);
        List<IChemInfo> chem = db.getResultForAcquisition(db.getAcquisitionsForStandard(shot.getId()).get(0), 1).getChemistry();
        // the factory FP factors give the sample's Fe 70, Cr 18 and Ni 12 % among the mode's lines
        Map<Integer, Double> percent = chem.stream().collect(Collectors.toMap(IChemInfo::getAtomicNumber, IChemInfo::getPercent));
        // The percentages sum to 100 within 0.01, and each sample element is within 2 points of
        // its assay.
        assertEquals(100, percent.values().stream().mapToDouble(Double::doubleValue).sum(), 0.01);
        assertEquals(70, percent.get(26), 2, String.valueOf(percent));
        assertEquals(18, percent.get(24), 2, String.valueOf(percent));
        assertEquals(12, percent.get(28), 2, String.valueOf(percent));

        // pre-factor results: one validation curve per element curve; post-factor set
        mUi.click("Pre Factor");
        mUi.waitFor(() -> ProfileUi.find(mUi.find(XCalPrefactorPanel.class), XCalValidationCurvePanel.class, c -> true) != null);
        mUi.click("Post Factor");
        mUi.waitFor(() -> ProfileUi.find(mUi.find(XCalPostfactorPanel.class), XCalValidationCurvePanel.class, c -> true) != null);

        // thresholds: import a CSV, apply the factors, export
        Path in = home.resolve("in.csv");
        // Two threshold rows for base Fe, both with chem slope 1.0, so a changed slope after Apply
        // Factor shows the factors were written.
        Files.writeString(in, "Calibration base,Element,Beam,Percent threshold,nSigma,Chem slope,Chem offset,User slope,User offset\n"
                + "Fe,Cr,0,0.1,3.0,1.0,0.0,1.0,0.0\nFe,Ni,0,0.2,3.0,1.0,0.0,1.0,0.0\n");
        mUi.click("Threshold");
        CalThresholdPanel thresholds = mUi.find(CalThresholdPanel.class);
        JTable table = ProfileUi.find(thresholds, JTable.class, t -> true);
        mUi.answer(in.toString());
        mUi.click("Import Existing");
        mUi.waitFor(() -> table.getRowCount() == 2);
        // reprocessed, so no warning asks first
        mUi.click("Apply Factor");
        mUi.waitFor(() -> mUi.mMessages.contains("Factors Applied"));
        Path out = home.resolve("out.csv");
        mUi.answer(out.toString());
        mUi.click("Export");
        mUi.waitFor(() -> mUi.mMessages.contains("Thresholds File Created"));
        CSVThresholdTableSerializer exported = new CSVThresholdTableSerializer();
        exported.readFromV2File(out.toFile());
        ThresholdTable table2 = exported.getThresholdTable();
        // Ni's detect threshold of 0.2 from the imported CSV comes out unchanged in the exported
        // file.
        assertEquals(0.2, table2.getDetectThreshold("Fe", AtomicElement.Nickel, 1));
        // the factors of the shot standard replaced the imported chem slopes
        assertTrue(table2.getChemSlope("Fe", AtomicElement.Chromium, 1) != 1.0);
        assertTrue(table2.getChemSlope("Fe", AtomicElement.Nickel, 1) != 1.0);

        // FP Calibration fits Std1's Fe, Cr and Ni and keeps the analyzer's factors of the other lines
        mUi.calibrationHome(ApplicationType.Alloy);
        // "Yes" is primed for the confirmation that FP Calibration asks before running.
        mUi.answer("Yes");
        mUi.click("FP Calibration");
        mUi.waitFor(() -> mUi.mMessages.contains("FP Calibration completed"));
        mUi.show(DisplayControlPanelAction.SHOW_HOME);
        mUi.click("XCal");
        // Reprocess Base is clicked again after calibration, and its button is found afresh
        // because the XCal screen was opened again.
        mUi.click("Reprocess Base");
        AbstractButton reprocess = ProfileUi.find(mUi.find(XCalAcquireSpectraPanel.class), AbstractButton.class, b -> "Reprocess Base".equals(b.getText()));
        // The button stays disabled while reprocessing runs, so waiting for it to be enabled again
        // means the new results are stored.
        mUi.waitFor(reprocess::isEnabled);
        percent = db.getResultForAcquisition(db.getAcquisitionsForStandard(shot.getId()).get(0), 1).getChemistry().stream()
                .collect(Collectors.toMap(IChemInfo::getAtomicNumber, IChemInfo::getPercent));
        // After FP Calibration, Fe and Cr are still within 2 points of the sample.
        assertEquals(70, percent.get(26), 2, String.valueOf(percent));
        assertEquals(18, percent.get(24), 2, String.valueOf(percent));

        // a second base: Std1 left out of a Fe pre-factor curve is saved to Fe when Ni is selected
        mUi.calibrationHome(ApplicationType.Alloy);
        mUi.show(DisplayControlPanelAction.SHOW_CAL_BASE);
        mUi.mDialogActions.add(c -> {
            ProfileUi.find(c, JTextField.class, t -> true).setText("Ni");
            ProfileUi.find(c, AbstractButton.class, b -> "Save".equals(b.getText())).doClick();
        });
        mUi.click("Add New");
        // Waits until the second base, Ni, is stored in the Alloy mode.
        mUi.waitFor(() -> db.getModeConfiguration(ApplicationType.Alloy, "Alloy").getModelByName("Ni") != null);
        mUi.show(DisplayControlPanelAction.SHOW_HOME);
        mUi.click("XCal");
        mUi.click("Pre Factor");
        XCalPrefactorPanel prefactor = mUi.find(XCalPrefactorPanel.class);
        JComboBox<?> bases = ProfileUi.find(prefactor, JComboBox.class, c -> true);
        // The pre-factor screen is switched to base Fe so its validation curve is shown.
        SwingUtilities.invokeAndWait(() -> bases.setSelectedItem("Fe"));
        mUi.waitFor(() -> ProfileUi.find(prefactor, XCalValidationCurvePanel.class, c -> true) != null);
        ChartPanel chart = ProfileUi.find(ProfileUi.find(prefactor, XCalValidationCurvePanel.class, c -> true), ChartPanel.class, c -> true);
        // A double click (click count 2) at 10,10 on the chart; idle() lets whatever it opens
        // settle.
        SwingUtilities.invokeAndWait(() -> chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 2, false)));
        mUi.idle();
        // The settings dialog's action unticks Std1 and hides the window without any confirm
        // button.
        mUi.mDialogActions.add(c -> {
            ProfileUi.find(c, JCheckBox.class, b -> "Std1".equals(b.getText())).doClick();
            SwingUtilities.getWindowAncestor(c).setVisible(false);
        });
        // The settings button is found by its tooltip among showing buttons only.
        AbstractButton settings = ProfileUi.find(prefactor, AbstractButton.class, b -> b.isShowing() && "Change Curve Settings".equals(b.getToolTipText()));
        SwingUtilities.invokeLater(settings::doClick);
        mUi.idle();
        mUi.click("All Curves");
        // Switching the base to Ni is the step that saves the pending exclusion to Fe.
        SwingUtilities.invokeAndWait(() -> bases.setSelectedItem("Ni"));
        mUi.idle();
        // Across all of Fe's curves exactly one standard, Std1, is excluded.
        assertEquals(1, model(db).getEmpiricalCurves().stream().mapToInt(c -> c.getStandardsToExclude().size()).sum());
    }

    /**
     * Gives null while the Alloy mode has no base named Fe.
     */
    private static NGXModel model(SqliteDbObjLoader db) {
        return db.getModeConfiguration(ApplicationType.Alloy, "Alloy").getModelByName("Fe");
    }
}
