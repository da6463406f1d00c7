/*
 * Checks two operations on a profile for analyzer type 0: copying a calibration base together with
 * its spectra, and the calibration report listing bases with their status. openCalibration fills
 * the shared mUi and mDb fields, builds calibration Cal1 and adds a standard with one acquisition.
 * Each test then drives the base screen or the report and checks the stored models and the shown
 * table. The @AfterEach method closes whatever UI a test opened.
 */
package com.jalradex.view.calibrations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalradex.ApplicationType;
import com.jalradex.Dimension;
import com.jalradex.Unit;
import com.jalradex.controllers.CalHomeController;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.testutil.Shots;
import com.jalradex.utils.CalibrationUtils;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;

import java.awt.Container;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Bases and the calibration report belong to the LIBZ analyzer (type 0). Needs a display (Xvfb).
 */
class CalBasePanelTest {

    /**
     * Set by openCalibration; it stays null if a test fails before that, which close() checks.
     */
    private ProfileUi mUi;
    private SqliteDbObjLoader mDb;

    @AfterEach
    void close() throws Exception {
        if (mUi != null) {
            mUi.close();
        }
    }

    /** Calibration Cal1 whose base Cal1 has a standard with one acquisition, shown on the calibration home. */
    private CalHomePanel openCalibration(Path home) throws Exception {
        mUi = new ProfileUi(home, ApplicationType.Empirical, 0);
        mDb = SqliteDbObjLoader.getInstance();
        mUi.calibrationHome(ApplicationType.Empirical);
        // Cal1 is created with mass-ratio dimension, percent unit and "Lab".
        CalHomePanel panel = mUi.createCalibration("Cal1", Dimension.MassRatio, Unit.Percent, "Lab");
        mUi.idle();
        Shots.standardWithAcquisition(ApplicationType.Empirical, "Cal1", "Std1");
        return panel;
    }

    @Test
    void baseIsCopiedWithSharedSpectra(@TempDir Path home) throws Exception {
        openCalibration(home);
        mUi.show(DisplayControlPanelAction.SHOW_CAL_BASE);
        CalBasePanel basePanel = mUi.find(CalBasePanel.class);
        JComboBox<?> bases = ProfileUi.find(basePanel, JComboBox.class, c -> true);
        // The combo box fills asynchronously with two entries; index 1 is selected as the base to
        // copy.
        mUi.waitFor(() -> bases.getItemCount() == 2);
        SwingUtilities.invokeAndWait(() -> bases.setSelectedIndex(1));

        mUi.click("Copy");
        // The copy form arrives in mOtherDialogs and is removed from the list, so later waits on
        // that list see only new dialogs.
        mUi.waitFor(() -> !mUi.mOtherDialogs.isEmpty());
        Container copy = mUi.mOtherDialogs.remove(0);
        SwingUtilities.invokeAndWait(() -> {
            ProfileUi.find(copy, JTextField.class, t -> true).setText("Base2");
            // The form's only checkbox is ticked. The assertions below expect the copied standard
            // to keep its one acquisition.
            ProfileUi.find(copy, JCheckBox.class, b -> true).setSelected(true);
            ProfileUi.find(copy, AbstractButton.class, b -> "Copy".equals(b.getText())).doClick();
        });
        // A third entry means Base2 was added.
        mUi.waitFor(() -> bases.getItemCount() == 3);

        NGXModel copied = mDb.getModel(ApplicationType.Empirical, "Base2");
        NGXStandard standard = (NGXStandard) copied.getStandards().iterator().next();
        assertEquals("Std1", standard.getName());
        assertEquals(1, mDb.getAcquisitionsForStandard(standard.getId()).size());
        // The copied base is expected to report COMPLETED, like the base it was copied from.
        assertEquals(CalibrationUtils.COMPLETED, new CalHomeController().getCalModelStatus(ApplicationType.Empirical, "Base2"));
    }

    @Test
    void reportListsTheBasesWithTheirStatus(@TempDir Path home) throws Exception {
        openCalibration(home);
        // what the calibration home's report button does
        CalibrationUtils.doShowHomeCalibrationReport(new CalHomeController(), "Cal1");
        mUi.waitFor(() -> !mUi.mOtherDialogs.isEmpty());
        JTable report = ProfileUi.find(mUi.mOtherDialogs.get(0), JTable.class, t -> true);
        // Row 0 holds the base Cal1: column 0 is its name and column 1 its status.
        assertEquals("Cal1", report.getValueAt(0, 0));
        assertEquals(CalibrationUtils.COMPLETED, report.getValueAt(0, 1));
    }
}
