package com.jalradex.view.gradelibraries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.ArrayTable;
import com.jalradex.AtomicElement;
import com.jalradex.ngdata.GradeEntity;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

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

    private GradeLibraryManager open(Path home) throws Exception {
        mUi = new ProfileUi(home, ApplicationType.FingerprintAlloy);
        mUi.show(DisplayControlPanelAction.SHOW_CAL_HOME);
        mUi.click("Grade Libraries");
        return mUi.find(GradeLibraryManager.class);
    }

    /** Fe's Min (0) or Max (1) of the first grade shown, null when the grade has no Fe. */
    private static Object fe(JTable grades, int minOrMax) {
        return grades.getModel().getValueAt(0, ((GradeTableModel) grades.getModel()).getOffsetValue() + AtomicElement.Iron.ordinal() * 2 + minOrMax);
    }

    /** Atomic numbers, mins, maxes and weights of the grade's elements. */
    private static String limitsAndWeights(GradeEntity grade) {
        ArrayTable t = grade.getGradeTable();
        return Arrays.deepToString(new Object[] {t.getColumn(0), t.getColumn(1), t.getColumn(2), t.getColumn(3)});
    }

    @Test
    void librariesAndGradesAreAddedKeptOverARestartExportedAndImported(@TempDir Path home) throws Exception {
        GradeLibraryManager manager = open(home);
        JComboBox<?> libraries = ProfileUi.find(manager, JComboBox.class, c -> true);
        JTable grades = ProfileUi.find(manager, JTable.class, t -> t.getModel() instanceof GradeTableModel);

        mUi.answer("Steel");
        mUi.click("Add<BR>Lib");
        mUi.waitFor(() -> "Steel".equals(libraries.getSelectedItem()));
        mUi.answer("Fe_G1");
        mUi.click("Add<BR>Grade");
        mUi.waitFor(() -> grades.getRowCount() == 1);
        // Fe's limits typed into the table, as its cell editor hands them on
        SwingUtilities.invokeAndWait(() -> {
            grades.setValueAt(10.0, 0, grades.getColumnModel().getColumnIndex("Fe Min"));
            grades.setValueAt(20.0, 0, grades.getColumnModel().getColumnIndex("Fe Max"));
        });
        File library = home.resolve("db/jalradex/fingerprintalloy/gradetables/fingerprintalloy_custom_Steel.csv").toFile();
        assertTrue(Files.readString(library.toPath()).contains("G1,Fe,"));

        // a restart shows the library again with its grade's limits
        mUi.close();
        manager = open(home);
        JComboBox<?> librariesAgain = ProfileUi.find(manager, JComboBox.class, c -> true);
        JTable gradesAgain = ProfileUi.find(manager, JTable.class, t -> t.getModel() instanceof GradeTableModel);
        mUi.waitFor(() -> "Steel".equals(librariesAgain.getSelectedItem()) && gradesAgain.getRowCount() == 1);
        assertEquals(List.of(10.0, 20.0), List.of(fe(gradesAgain, 0), fe(gradesAgain, 1)));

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
        mUi.waitFor(() -> "FromCsv".equals(librariesAgain.getSelectedItem()) && gradesAgain.getRowCount() == 1);
        assertEquals(20.0, fe(gradesAgain, 1));
        mUi.answer(json, "FromJson");
        mUi.click("Import");
        mUi.waitFor(() -> "FromJson".equals(librariesAgain.getSelectedItem()) && gradesAgain.getRowCount() == 1);
        assertEquals("Fe_G1", ((GradeTableModel) gradesAgain.getModel()).getGrade(0).getName());
        assertEquals(20.0, fe(gradesAgain, 1));

        SwingUtilities.invokeAndWait(() -> gradesAgain.setRowSelectionInterval(0, 0));
        mUi.answer("Yes");
        mUi.click("Delete<BR>Grade");
        mUi.waitFor(() -> gradesAgain.getRowCount() == 0);
        SwingUtilities.invokeAndWait(() -> librariesAgain.setSelectedItem("Steel"));
        mUi.waitFor(() -> gradesAgain.getRowCount() == 1);
        SwingUtilities.invokeAndWait(() -> librariesAgain.setSelectedItem("FromJson"));
        mUi.waitFor(() -> gradesAgain.getRowCount() == 0);
        assertEquals(3, librariesAgain.getItemCount());
    }

    @Test
    void exportedLibraryImportsWithItsNamesUnsAndWeights(@TempDir Path home) throws Exception {
        GradeLibraryManager manager = open(home);
        JComboBox<?> libraries = ProfileUi.find(manager, JComboBox.class, c -> true);
        GradeTableModel grades = (GradeTableModel) ProfileUi.find(manager, JTable.class, t -> t.getModel() instanceof GradeTableModel).getModel();
        Path given = Files.writeString(home.resolve("Given_GradeLib.json"),
                "[{\"name\":\"SS304\",\"uns\":\"S30400\",\"spec\":{\"Iron\":{\"min\":66.0,\"max\":74.0,\"weight\":2.0},\"Chromium\":{\"min\":18.0,\"max\":20.0,\"weight\":1.5}}}]");
        mUi.answer(given.toString());
        mUi.click("Import");
        mUi.waitFor(() -> "Given".equals(libraries.getSelectedItem()) && grades.getRowCount() == 1);
        GradeEntity original = grades.getGrade(0);
        assertEquals(2.0, original.getMWValue(original.getRowForElement(AtomicElement.Iron.atomicNumber)));

        for (String type : List.of("json", "csv")) {
            String file = home.resolve("Out" + type + "." + type).toString();
            mUi.mMessages.clear();
            mUi.answer(type, file);
            mUi.click("Export");
            mUi.waitFor(() -> mUi.mMessages.stream().anyMatch(m -> m.contains("exported successfully")));
            mUi.answer(file);
            mUi.click("Import");
            mUi.waitFor(() -> ("Out" + type).equals(libraries.getSelectedItem()) && grades.getRowCount() == 1);
            GradeEntity imported = grades.getGrade(0);
            assertEquals(Arrays.asList("SS304", "S30400"), Arrays.asList(imported.getName(), imported.getUns()), type);
            assertEquals(limitsAndWeights(original), limitsAndWeights(imported), type);
            // back to the given library, for the next export
            SwingUtilities.invokeAndWait(() -> libraries.setSelectedItem("Given"));
            mUi.waitFor(() -> grades.getRowCount() == 1 && grades.getGrade(0) != imported);
        }
    }
}
