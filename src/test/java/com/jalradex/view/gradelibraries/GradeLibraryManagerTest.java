package com.jalradex.view.gradelibraries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GradeLibraryManagerTest {

    private ProfileUi mUi;

    @AfterEach
    void close() throws Exception {
        if (mUi != null) {
            mUi.close();
        }
    }

    @Test
    void librariesAndGradesAreAddedDeletedExportedAndImported(@TempDir Path home) throws Exception {
        mUi = new ProfileUi(home, ApplicationType.FingerprintAlloy);
        mUi.show(DisplayControlPanelAction.SHOW_CAL_HOME);
        mUi.click("Grade Libraries");
        GradeLibraryManager manager = mUi.find(GradeLibraryManager.class);
        JComboBox<?> libraries = ProfileUi.find(manager, JComboBox.class, c -> true);
        JTable grades = ProfileUi.find(manager, JTable.class, t -> t.getModel() instanceof GradeTableModel);

        mUi.answer("Steel");
        mUi.click("Add<BR>Lib");
        mUi.waitFor(() -> "Steel".equals(libraries.getSelectedItem()));
        mUi.answer("Fe_G1");
        mUi.click("Add<BR>Grade");
        mUi.waitFor(() -> grades.getRowCount() == 1);
        File library = home.resolve("db/jalradex/fingerprintalloy/gradetables/fingerprintalloy_custom_Steel.csv").toFile();
        assertTrue(Files.readString(library.toPath()).contains("G1,Fe,"));

        String csv = home.resolve("Steel_GradeLib.csv").toString();
        String json = home.resolve("Steel_GradeLib.json").toString();
        mUi.answer("csv", csv);
        mUi.click("Export");
        mUi.answer("json", json);
        mUi.click("Export");
        mUi.waitFor(() -> mUi.mMessages.stream().filter(m -> m.contains("exported successfully")).count() == 2);

        // "Steel" is taken, so each import asks for another name.
        mUi.answer(csv, "FromCsv");
        mUi.click("Import");
        mUi.waitFor(() -> "FromCsv".equals(libraries.getSelectedItem()) && grades.getRowCount() == 1);
        mUi.answer(json, "FromJson");
        mUi.click("Import");
        mUi.waitFor(() -> "FromJson".equals(libraries.getSelectedItem()) && grades.getRowCount() == 1);
        assertEquals("Fe_G1", ((GradeTableModel) grades.getModel()).getGrade(0).getName());

        SwingUtilities.invokeAndWait(() -> grades.setRowSelectionInterval(0, 0));
        mUi.answer("Yes");
        mUi.click("Delete<BR>Grade");
        mUi.waitFor(() -> grades.getRowCount() == 0);
        SwingUtilities.invokeAndWait(() -> libraries.setSelectedItem("Steel"));
        mUi.waitFor(() -> grades.getRowCount() == 1);
        SwingUtilities.invokeAndWait(() -> libraries.setSelectedItem("FromJson"));
        mUi.waitFor(() -> grades.getRowCount() == 0);
        assertEquals(3, libraries.getItemCount());
    }
}
