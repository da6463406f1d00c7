/*
 * Builds a Coatings calibration, Cal1, with Fe and Cu chosen, then narrows the region manager's
 * table by curve, numerator or denominator, and model. It also checks that showing the manager
 * twice during a load adds no duplicates. In the UB object editor it edits the first beam's PB
 * test time, then reads it back from the mode configuration and from the calibration database
 * file. mUi is closed by the @AfterEach even when an assertion fails.
 */
package com.jalradex.view.regions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.Dimension;
import com.jalradex.MainFrame;
import com.jalradex.Unit;
import com.jalradex.components.ElementControlPanel;
import com.jalradex.events.SetDisplayEvent;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;
import com.jalradex.view.ubobjecteditor.StringEditorPanel;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The region manager lists and filters the regions of a calibration's curves; the UB object editor
 * saves a beam's settings. Needs a display (Xvfb).
 */
class RegionManagerAndObjectEditorTest {

    private ProfileUi mUi;

    @AfterEach
    void close() throws Exception {
        if (mUi != null) {
            mUi.close();
        }
    }

    @Test
    void regionsBrowsedAndFilteredAndBeamSettingsSaved(@TempDir Path home) throws Exception {
        mUi = new ProfileUi(home, ApplicationType.Coatings);
        SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
        mUi.calibrationHome(ApplicationType.Coatings);
        mUi.createCalibration("Cal1", Dimension.Length, Unit.Micrometer, "");
        mUi.idle();
        mUi.show(DisplayControlPanelAction.SHOW_CAL_ELEMENTS);
        ElementControlPanel elements = mUi.find(ElementControlPanel.class);
        SwingUtilities.invokeAndWait(() -> {
            // Both elements are selected on the event thread, each with true.
            elements.onPeriodTableElementSelected(AtomicElement.Iron, true);
            elements.onPeriodTableElementSelected(AtomicElement.Copper, true);
        });
        mUi.idle();

        // Region manager: Fe and Cu each have a numerator and a denominator region
        mUi.show(DisplayControlPanelAction.SHOW_REGION_MANAGER);
        RegionManagementPanel regions = mUi.find(RegionManagementPanel.class);
        JTable table = ProfileUi.find(regions, JTable.class, t -> true);
        mUi.waitFor(() -> table.getRowCount() == 4);
        // shown again while its load still runs: each model and region is listed once
        SwingUtilities.invokeAndWait(() -> {
            mUi.mBus.post(new SetDisplayEvent(DisplayControlPanelAction.SHOW_REGION_MANAGER));
            mUi.mBus.post(new SetDisplayEvent(DisplayControlPanelAction.SHOW_REGION_MANAGER));
        });
        // The wait stops at two or more entries; the exact checks below fail if duplicates raised
        // either count.
        mUi.waitFor(() -> regions.mModelComboBox.getItemCount() >= 2);
        assertEquals(2, regions.mModelComboBox.getItemCount());
        assertEquals(4, table.getRowCount());
        SwingUtilities.invokeAndWait(() -> regions.mCurveComboBox.setSelectedItem("Cu"));
        mUi.idle();
        // Cu's two regions.
        assertEquals(2, table.getRowCount());
        SwingUtilities.invokeAndWait(() -> regions.mNumDenComboBox.setSelectedItem("num"));
        mUi.idle();
        // Cu's numerator region alone, whose line name starts with Cu(Ka) and whose value is 7.9.
        assertEquals(1, table.getRowCount());
        assertTrue(String.valueOf(table.getValueAt(0, 3)).startsWith("Cu(Ka)"), String.valueOf(table.getValueAt(0, 3)));
        assertEquals(7.9, (Double) table.getValueAt(0, 4), 1e-9);
        // With the model set to Cal1 the table holds two rows.
        SwingUtilities.invokeAndWait(() -> regions.mModelComboBox.setSelectedItem("Cal1"));
        mUi.idle();
        assertEquals(2, table.getRowCount());
        mUi.click("Clear Filters");
        // Clear Filters brings back all four regions.
        assertEquals(4, table.getRowCount());

        // UB object editor: the first beam's test time, edited in its table, is stored
        mUi.show(DisplayControlPanelAction.SHOW_UBOBJECT_EDITOR);
        StringEditorPanel editor = mUi.find(StringEditorPanel.class);
        JComboBox<?> appTypes = ProfileUi.find(editor, JComboBox.class, c -> c.isShowing());
        SwingUtilities.invokeAndWait(() -> appTypes.setSelectedItem(ApplicationType.Coatings));
        mUi.idle();
        // The model box is the showing combo box other than the application-type box; once it
        // holds two entries, index 1 is chosen.
        JComboBox<?> models = ProfileUi.find(editor, JComboBox.class, c -> c != appTypes && c.isShowing());
        mUi.waitFor(() -> models.getItemCount() == 2);
        SwingUtilities.invokeAndWait(() -> models.setSelectedIndex(1));
        mUi.idle();
        AbstractButton params = ProfileUi.find(editor, AbstractButton.class, b -> "Acquisition Params".equals(b.getText()));
        SwingUtilities.invokeAndWait(params::doClick);
        mUi.idle();
        JTable values = ProfileUi.find(editor, JTable.class, t -> true);
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < values.getRowCount(); i++) {
                // The row is found by its label in column 0, and the value is given as text, as a
                // typed cell would be.
                if ("PB test time".equals(values.getValueAt(i, 0))) {
                    values.setValueAt("42.5", i, 1);
                }
            }
        });
        mUi.idle();
        ModeConfiguration cfg = db.getModeConfiguration(ApplicationType.Coatings, "Cal1");
        assertEquals(42.5, cfg.getBeamSettings().get(0).getTime(), 1e-9);
        // the time reaches the database file, not only the objects in memory
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + MainFrame.getFullPathToCalDatabase());
             PreparedStatement q = c.prepareStatement("SELECT time FROM BeamSettings WHERE id = ?")) {
            // The beam's id picks its row in BeamSettings.
            q.setInt(1, cfg.getBeamSettings().get(0).getId());
            ResultSet r = q.executeQuery();
            assertTrue(r.next());
            assertEquals(42.5, r.getDouble(1), 1e-9);
        }
    }
}
