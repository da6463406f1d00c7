/*
 * Walks the jobs of the calibration curves screen: adding curves, choosing the fit type, applying
 * it to other curves, adding a region, copying regions, curve settings and deleting a curve. It
 * also calculates PVC factors in RohsPolymer mode and checks that Reset Zoom on a mini curve
 * redraws the chart. Calibrations are built with
 * CalInverseMatrixSetupPanelTest.calibrationWithShots. The static helpers re-read curves from the
 * database on every call, so waits see stored state rather than what the panels hold. Most dialogs
 * are answered by actions queued before the click that opens them.
 */
package com.jalradex.view.calibrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.components.ChooseRegionPanel;
import com.jalradex.components.ElementControlPanel;
import com.jalradex.components.JalradexChart.JalradexChartPanel;
import com.jalradex.components.PBCheckBox;
import com.jalradex.controllers.CalCurvesController;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.utils.RegionUtil;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;
import com.jalradex.view.regions.RegionSpectrumView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display (Xvfb).
 */
class CalCurvesJobsTest {

    @Test
    void addFitTypeRegionsSettingsAndDelete(@TempDir Path home) throws Exception {
        ProfileUi ui = new ProfileUi(home, ApplicationType.Empirical);
        try {
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            // Builds calibration Cal1 with shots for the six named standards.
            CalInverseMatrixSetupPanelTest.calibrationWithShots(ui, "Fe_10", "Fe_20", "Fe_40", "Cu_10", "Cu_20", "Cu_40");
            ui.show(DisplayControlPanelAction.SHOW_CAL_CURVES);

            // Add Curve: Fe and Cu on beam 1
            ui.mDialogActions.add(c -> {
                ElementControlPanel elements = ProfileUi.find(c, ElementControlPanel.class, p -> true);
                elements.onPeriodTableElementSelected(AtomicElement.Iron, true);
                elements.onPeriodTableElementSelected(AtomicElement.Copper, true);
                button(c, "Save").doClick();
            });
            ui.click("Add Curve");
            // One curve is expected per selected element.
            ui.waitFor(() -> db.getModel(ApplicationType.Empirical, "Cal1").getEmpiricalCurves().size() == 2);

            // open the Fe curve with a double click on its mini chart
            openCurve(ui, AtomicElement.Iron);
            CalCurvePanel panel = ui.find(CalCurvePanel.class);

            // IR ratio type: the curve gets its regions and is fitted and stored
            JComboBox<?> types = ProfileUi.find(panel, JComboBox.class, c -> c.getItemCount() == 8);
            // Choosing the raw-rate type gives the curve its regions and fits it. The wait ends
            // once coefficients are stored. The first numerator region must be Fe(Ka2), and
            // coefficient 1 must be positive.
            SwingUtilities.invokeAndWait(() -> types.setSelectedItem(CalCurvePanel.RAW_RATE_NO_NORMALIZATION));
            ui.waitFor(() -> curve(db, AtomicElement.Iron).getCoefficients() != null);
            assertTrue(names(curve(db, AtomicElement.Iron).getNumerator()).get(0).startsWith("Fe(Ka2)"));
            assertTrue(curve(db, AtomicElement.Iron).getCoefficients()[1] > 0);

            // apply the type to the other curves of the beam
            ui.mDialogActions.add(c -> button(c, "OK").doClick());
            ui.click("Apply Curve");
            ui.waitFor(() -> !curve(db, AtomicElement.Copper).getNumerator().isEmpty());
            assertTrue(names(curve(db, AtomicElement.Copper).getNumerator()).get(0).startsWith("Cu(Ka2)"));

            // add a numerator region from the XRF lines (ChooseRegionPanel, RegionSpectrumView)
            ui.mDialogActions.add(c -> {
                RegionSpectrumView view = ProfileUi.find(c, RegionSpectrumView.class, v -> true);
                JList<?> list = ProfileUi.find(view, JList.class, l -> true);
                // Selects the Fe(Kb1) entry in the region list; if several names match, the last
                // one stays selected. String.valueOf turns a null name into "null" rather than
                // throwing.
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    if (String.valueOf(((EmpiricalCurveRegion) list.getModel().getElementAt(i)).getName()).startsWith("Fe(Kb1)")) {
                        list.setSelectedIndex(i);
                    }
                }
                button(ProfileUi.find(c, ChooseRegionPanel.class, p -> true), "Create").doClick();
            });
            // invokeLater, because the button, found by its tooltip, opens the region dialog that
            // the queued action answers.
            SwingUtilities.invokeLater(() -> ProfileUi.find(panel, AbstractButton.class, b -> "Add Region For Numerator".equals(b.getToolTipText())).doClick());
            ui.waitFor(() -> curve(db, AtomicElement.Iron).getNumerator().size() == 2);
            assertTrue(names(curve(db, AtomicElement.Iron).getNumerator()).get(1).startsWith("Fe(Kb1)"));

            // copy the Fe regions, paste them on Cu; leaving the curve stores it
            ui.click("Next");
            ui.click("Prev");
            ui.click("Clipboard");
            ui.click("Next");
            ui.click("Paste");
            ui.click("Prev");
            ui.waitFor(() -> curve(db, AtomicElement.Copper).getNumerator().size() == 2);
            assertEquals(names(curve(db, AtomicElement.Iron).getNumerator()), names(curve(db, AtomicElement.Copper).getNumerator()));

            // curve settings of Fe: disable the Fe_10 point and force the curve through zero
            ui.mDialogActions.add(c -> {
                ProfileUi.find(c, PBCheckBox.class, b -> "Fe_10".equals(b.getText())).doClick();
                // The Force Zero checkbox has no text of its own and is found by the JLabel placed
                // just before it.
                ProfileUi.find(c, PBCheckBox.class, b -> "Force Zero:".equals(labelBefore(b))).doClick();
                // The settings form is closed by hiding its window rather than through a button.
                SwingUtilities.getWindowAncestor(c).setVisible(false);
            });
            SwingUtilities.invokeLater(() -> ProfileUi.find(panel, AbstractButton.class, b -> "Change Curve Settings".equals(b.getToolTipText())).doClick());
            ui.idle();
            // Leaving the Fe curve with Next stores the new settings.
            ui.click("Next");
            ui.waitFor(() -> curve(db, AtomicElement.Iron).isForceZero());
            EmpiricalCurve fe = curve(db, AtomicElement.Iron);
            // Fe_10 must be the only excluded standard.
            assertEquals(List.of("Fe_10"), fe.getStandardsToExclude().stream().map(s -> s.getName()).collect(Collectors.toList()));

            // delete the Cu curve from the curves page
            ui.show(DisplayControlPanelAction.SHOW_CAL_CURVES);
            CalMiniCurvePanel cu = ProfileUi.find(ui.find(CalMiniCurvesPanel.class), CalMiniCurvePanel.class, p -> p.getAtomicElement() == AtomicElement.Copper);
            AbstractButton delete = ProfileUi.find(cu, AbstractButton.class, b -> "Delete Curve.".equals(b.getToolTipText()));
            // "Yes" is queued for the delete confirmation.
            ui.answer("Yes");
            // one click (pressed, released, clicked) asks once: no second question is left open
            SwingUtilities.invokeLater(() -> {
                // Pressed, released and clicked, each with click count 1, are sent as one real
                // click would send them. The check below makes sure this asks only once.
                for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                    delete.dispatchEvent(new MouseEvent(delete, id, System.currentTimeMillis(), 0, 2, 2, 1, false));
                }
            });
            ui.waitFor(() -> db.getModel(ApplicationType.Empirical, "Cal1").getEmpiricalCurves().size() == 1);
            assertNotNull(curve(db, AtomicElement.Iron));
            // No visible window may still hold a JOptionPane, so no second confirmation is left
            // open.
            assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w.isShowing() && ProfileUi.find(w, JOptionPane.class, p -> true) != null));
        } finally {
            ui.close();
        }
    }

    @Test
    void pvcFactors(@TempDir Path home) throws Exception {
        ProfileUi ui = new ProfileUi(home, ApplicationType.RohsPolymer);
        try {
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            // A RohsPolymer calibration with three Fe standards and the Fe_30_pvc standard.
            NGXModel model = CalInverseMatrixSetupPanelTest.calibrationWithShots(ui, ApplicationType.RohsPolymer, "Fe_10", "Fe_20", "Fe_40", "Fe_30_pvc");
            EmpiricalCurve fe = rawRateFeCurve();
            // The model's curves are replaced by the single raw-rate Fe curve and written straight
            // to the database, so the curves screen loads it.
            model.setEmpiricalCurves(new java.util.ArrayList<>(List.of(fe)));
            db.writeModel(model);

            ui.show(DisplayControlPanelAction.SHOW_CAL_CURVES);
            // Opening the screen fits the curve; PVC factors are calculated only after
            // coefficients are stored.
            ui.waitFor(() -> db.getModel(ApplicationType.RohsPolymer, "Cal1").getEmpiricalCurves().iterator().next().getCoefficients() != null);
            ui.click("Calculate PVC Factors");
            // Waits for any PVC Factor message, then requires the success message and shows all
            // messages if it is missing.
            ui.waitFor(() -> ui.mMessages.stream().anyMatch(m -> m.contains("PVC Factor")));
            assertTrue(ui.mMessages.contains("PVC Factors Saved Successfully"), ui.mMessages.toString());
        } finally {
            ui.close();
        }
    }

    /**
     * Waits for the element's mini panel, double-clicks its chart (click count 2) on the event
     * thread, and waits for the curve panel to open.
     */
    private static void openCurve(ProfileUi ui, AtomicElement element) throws Exception {
        ui.waitFor(() -> ProfileUi.find(ui.find(CalMiniCurvesPanel.class), CalMiniCurvePanel.class, p -> p.getAtomicElement() == element) != null);
        CalMiniCurvePanel mini = ProfileUi.find(ui.find(CalMiniCurvesPanel.class), CalMiniCurvePanel.class, p -> p.getAtomicElement() == element);
        JalradexChartPanel chart = ProfileUi.find(mini, JalradexChartPanel.class, c -> true);
        SwingUtilities.invokeAndWait(() -> chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false)));
        ui.waitFor(() -> ui.find(CalCurvePanel.class) != null);
    }

    /**
     * Returns the text of the JLabel just before c in its parent's component order, or null when c
     * is first or the preceding component is not a label. The loop starts at 1 because index 0 has
     * no predecessor.
     */
    private static String labelBefore(Component c) {
        Container parent = c.getParent();
        for (int i = 1; i < parent.getComponentCount(); i++) {
            if (parent.getComponent(i) == c && parent.getComponent(i - 1) instanceof javax.swing.JLabel) {
                return ((javax.swing.JLabel) parent.getComponent(i - 1)).getText();
            }
        }
        return null;
    }

    /**
     * First button in c whose text equals text exactly, as ProfileUi.find returns it.
     */
    static AbstractButton button(Container c, String text) {
        return ProfileUi.find(c, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** An Fe curve on raw rates, as Add Curve and the IR ratio type make it. */
    static EmpiricalCurve rawRateFeCurve() {
        // Degree 1 with automatic IR range; the range starts as 0 to 0.
        EmpiricalCurve fe = new EmpiricalCurve();
        fe.setName("Fe (Beam 1)");
        fe.setAtomicElement(AtomicElement.Iron.atomicNumber);
        fe.setDegree(1);
        fe.setAutoIrRange(true);
        fe.setIrRange(org.apache.commons.lang3.Range.between(0d, 0d));
        RegionUtil.setRawRateWithNoNormalization(fe, new CalCurvesController().getXRFLines());
        return fe;
    }

    /**
     * Reads Cal1 anew and returns the element's first curve, or null when the element has none.
     */
    static EmpiricalCurve curve(SqliteDbObjLoader db, AtomicElement element) {
        NGXModel model = db.getModel(ApplicationType.Empirical, "Cal1");
        return model.getEmpiricalCurves().stream().filter(c -> c.getAtomicElement() == element.atomicNumber).findFirst().orElse(null);
    }

    /**
     * Region names in the collection's iteration order, so two lists compare equal only when their
     * order matches.
     */
    static List<String> names(java.util.Collection<EmpiricalCurveRegion> regions) {
        return regions.stream().map(EmpiricalCurveRegion::getName).collect(Collectors.toList());
    }

    @Test
    void resetZoomRedrawsTheLoadedMiniCurve(@TempDir Path home) throws Exception {
        ProfileUi ui = new ProfileUi(home, ApplicationType.Empirical);
        try {
            NGXModel model = CalInverseMatrixSetupPanelTest.calibrationWithShots(ui, "Fe_10", "Fe_20", "Fe_40");
            EmpiricalCurve fe = rawRateFeCurve();
            model.setEmpiricalCurves(new java.util.ArrayList<>(List.of(fe)));
            SqliteDbObjLoader.getInstance().writeModel(model);

            ui.show(DisplayControlPanelAction.SHOW_CAL_CURVES);
            ui.waitFor(() -> ProfileUi.find(ui.find(CalMiniCurvesPanel.class), CalMiniCurvePanel.class, p -> p.getAtomicElement() == AtomicElement.Iron) != null);
            CalMiniCurvePanel mini = ProfileUi.find(ui.find(CalMiniCurvesPanel.class), CalMiniCurvePanel.class, p -> p.getAtomicElement() == AtomicElement.Iron);
            org.jfree.chart.JFreeChart chart = ProfileUi.find(mini, JalradexChartPanel.class, c -> true).getChart();
            // Waits until the mini curve is complete and dataset 1 has series, so the loaded range
            // is the final one.
            ui.waitFor(() -> mini.isCurveCompleted() && chart.getXYPlot().getDataset(1).getSeriesCount() > 0);
            ui.idle();

            // zoomed away from the points, then Reset Zoom: the chart must tell its panel to redraw
            org.jfree.data.Range loaded = chart.getXYPlot().getDomainAxis().getRange();
            List<Object> changes = new java.util.concurrent.CopyOnWriteArrayList<>();
            SwingUtilities.invokeAndWait(() -> {
                // The domain axis is moved past the loaded upper bound, from upper+1 to upper+2,
                // so no point is in view. The listener is added after the move, so only the
                // reset's changes are recorded.
                chart.getXYPlot().getDomainAxis().setRange(loaded.getUpperBound() + 1, loaded.getUpperBound() + 2);
                chart.addChangeListener(changes::add);
            });
            AbstractButton reset = ProfileUi.find(mini, AbstractButton.class, b -> "Reset Zoom".equals(b.getToolTipText()));
            // A single click on Reset Zoom must restore the loaded range and fire at least one
            // chart change event.
            SwingUtilities.invokeAndWait(() -> reset.dispatchEvent(new MouseEvent(reset, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false)));
            assertEquals(loaded, chart.getXYPlot().getDomainAxis().getRange());
            assertTrue(!changes.isEmpty(), "Reset Zoom changed the axes but the chart was not redrawn");
        } finally {
            ui.close();
        }
    }
}
