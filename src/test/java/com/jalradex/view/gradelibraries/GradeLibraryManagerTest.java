/*
 * Drives the Grade Libraries screen of a FingerprintAlloy profile through ProfileUi and checks
 * that libraries and grades added, edited, exported, imported and deleted there reach the library
 * CSV files under the temporary home and come back after a restart. Each test opens the screen
 * with open, which keeps the ProfileUi in mUi so that close shuts it after the test; openLibA
 * first writes a two-grade library file and waits for both rows. The helpers table, cell and type
 * find a grade table by a column header, since the grade columns are spread over more than one
 * JTable with a GradeTableModel. Each mUi.answer call comes before the click whose prompt it
 * fills.
 */
package com.jalradex.view.gradelibraries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.ArrayTable;
import com.jalradex.AtomicElement;
import com.jalradex.ngdata.GradeEntity;
import com.jalradex.serialize.GradeLibFile;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GradeLibraryManagerTest {

    /**
     * The ProfileUi of the running test, set by open; it stays null when a test fails before
     * opening one, which close checks.
     */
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

    /**
     * Opens library LibA as its file holds it: SS304 with UNS#, enabled and a comment, SS316 with
     * Fe only; returns the file.
     */
    private File openLibA(Path home) throws Exception {
        // The directory and the fingerprintalloy_custom_ prefix are where the screen finds custom
        // libraries; the library's name is the part after the prefix, LibA here.
        Path dir = Files.createDirectories(home.resolve("db/jalradex/fingerprintalloy/gradetables"));
        // The header holds name, base, reference, comments and enabled, then _min, _max and __MW
        // for each element; SS316's empty Ni cells leave it with Fe only, which the later size
        // checks of 1 rely on.
        File library = Files.writeString(dir.resolve("fingerprintalloy_custom_LibA.csv"), "name,base,reference,comments,enabled,Fe_min,Fe_max,Fe__MW,Ni_min,Ni_max,Ni__MW\n"
                + "SS304,,S30400,18-8 stainless,true,66.0,74.0,1.0,8.0,10.5,1.0\nSS316,,S31600,,true,62.0,72.0,1.0,,,\n").toFile();
        GradeLibraryManager manager = open(home);
        // Rows appear only once the library has loaded, so both rows are awaited before any cell
        // is read.
        mUi.waitFor(() -> ProfileUi.find(manager, JTable.class, t -> t.getModel() instanceof GradeTableModel).getRowCount() == 2);
        return library;
    }

    /** The table that shows the column (the fixed one for Grade Name to Comments). */
    private JTable table(String column) {
        // Each call searches the manager again and matches on header values in the column model,
        // so the result is whichever table currently holds that column.
        return ProfileUi.find(mUi.find(GradeLibraryManager.class), JTable.class, t -> t.getModel() instanceof GradeTableModel && Collections.list(t.getColumnModel().getColumns()).stream().anyMatch(c -> column.equals(c.getHeaderValue())));
    }

    private Object cell(int row, String column) {
        // getColumnIndex gives a view index, which is what JTable.getValueAt takes, so the cell is
        // right even if columns were moved.
        return table(column).getValueAt(row, table(column).getColumnModel().getColumnIndex(column));
    }

    /** A value typed or ticked into the cell, as its cell editor hands it on. */
    private void type(Object value, int row, String column) throws Exception {
        // invokeAndWait returns only after the table has handled the value on the event thread, so
        // the next assertion sees its effect, including any refusal message.
        SwingUtilities.invokeAndWait(() -> table(column).setValueAt(value, row, table(column).getColumnModel().getColumnIndex(column)));
    }

    /** Fe's Min (0) or Max (1) of the first grade shown, null when the grade has no Fe. */
    private static Object fe(JTable grades, int minOrMax) {
        // Reads the model rather than the view: element columns start at getOffsetValue, with two
        // columns per element in AtomicElement order. For example, if the offset were 5 and Iron's
        // ordinal 25, Fe Min would be model column 55 and Fe Max column 56.
        return grades.getModel().getValueAt(0, ((GradeTableModel) grades.getModel()).getOffsetValue() + AtomicElement.Iron.ordinal() * 2 + minOrMax);
    }

    /** Atomic numbers, mins, maxes and weights of the grade's elements. */
    private static String limitsAndWeights(GradeEntity grade) {
        ArrayTable t = grade.getGradeTable();
        // deepToString turns the four columns into one string, so two grades compare equal only
        // when their atomic numbers, mins, maxes and weights match in the same order.
        return Arrays.deepToString(new Object[] {t.getColumn(0), t.getColumn(1), t.getColumn(2), t.getColumn(3)});
    }

    /**
     * Covers a library's whole life: creation, a grade with typed limits, a restart, export to CSV
     * and JSON, import under new names, and a delete that touches one library only.
     */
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
        // The new grade shows as the only row.
        mUi.waitFor(() -> grades.getRowCount() == 1);
        // Fe's limits typed into the table, as its cell editor hands them on
        SwingUtilities.invokeAndWait(() -> {
            grades.setValueAt(10.0, 0, grades.getColumnModel().getColumnIndex("Fe Min"));
            grades.setValueAt(20.0, 0, grades.getColumnModel().getColumnIndex("Fe Max"));
        });
        File library = home.resolve("db/jalradex/fingerprintalloy/gradetables/fingerprintalloy_custom_Steel.csv").toFile();
        // The typed name Fe_G1 is stored as name G1 with Fe in the base column, and setValueAt has
        // already saved the limits to disk.
        assertTrue(Files.readString(library.toPath()).contains("G1,Fe,"));

        // a restart shows the library again with its grade's limits
        mUi.close();
        // The manager, combo box and table found earlier belong to the closed UI, so fresh ones
        // are looked up below.
        manager = open(home);
        JComboBox<?> librariesAgain = ProfileUi.find(manager, JComboBox.class, c -> true);
        JTable gradesAgain = ProfileUi.find(manager, JTable.class, t -> t.getModel() instanceof GradeTableModel);
        mUi.waitFor(() -> "Steel".equals(librariesAgain.getSelectedItem()) && gradesAgain.getRowCount() == 1);
        // 10.0 and 20.0 are the Fe Min and Fe Max typed before the restart.
        assertEquals(List.of(10.0, 20.0), List.of(fe(gradesAgain, 0), fe(gradesAgain, 1)));

        String csv = home.resolve("Steel_GradeLib.csv").toString();
        String json = home.resolve("Steel_GradeLib.json").toString();
        // Each pair answers the Export prompts in turn: the file type, then the target path.
        mUi.answer("csv", csv);
        mUi.click("Export");
        mUi.answer("json", json);
        mUi.click("Export");
        // Waiting for two success messages ensures both files are written before they are
        // imported.
        mUi.waitFor(() -> mUi.mMessages.stream().filter(m -> m.contains("exported successfully")).count() == 2);

        // "Steel" is taken, so each import asks for another name.
        mUi.answer(csv, "FromCsv");
        mUi.click("Import");
        mUi.waitFor(() -> "FromCsv".equals(librariesAgain.getSelectedItem()) && gradesAgain.getRowCount() == 1);
        // Fe Max keeps its 20.0 through the CSV round trip.
        assertEquals(20.0, fe(gradesAgain, 1));
        mUi.answer(json, "FromJson");
        mUi.click("Import");
        mUi.waitFor(() -> "FromJson".equals(librariesAgain.getSelectedItem()) && gradesAgain.getRowCount() == 1);
        // The JSON copy shows the grade with its joined name Fe_G1.
        assertEquals("Fe_G1", ((GradeTableModel) gradesAgain.getModel()).getGrade(0).getName());
        assertEquals(20.0, fe(gradesAgain, 1));

        // Delete Grade acts on the selected row, so row 0 is selected first, and "Yes" answers its
        // confirmation.
        SwingUtilities.invokeAndWait(() -> gradesAgain.setRowSelectionInterval(0, 0));
        mUi.answer("Yes");
        mUi.click("Delete<BR>Grade");
        mUi.waitFor(() -> gradesAgain.getRowCount() == 0);
        // Going back to Steel, then to FromJson, shows that the delete emptied only FromJson.
        SwingUtilities.invokeAndWait(() -> librariesAgain.setSelectedItem("Steel"));
        mUi.waitFor(() -> gradesAgain.getRowCount() == 1);
        SwingUtilities.invokeAndWait(() -> librariesAgain.setSelectedItem("FromJson"));
        mUi.waitFor(() -> gradesAgain.getRowCount() == 0);
        // Steel, FromCsv and FromJson all remain, so deleting a library's last grade keeps the
        // library.
        assertEquals(3, librariesAgain.getItemCount());
    }

    /**
     * Imports a JSON library with a UNS, a disabled flag, comments and non-default weights, then
     * checks that exporting it as JSON and as CSV and importing each file keeps all of them.
     */
    @Test
    void exportedLibraryImportsWithItsNamesUnsEnabledCommentsAndWeights(@TempDir Path home) throws Exception {
        GradeLibraryManager manager = open(home);
        JComboBox<?> libraries = ProfileUi.find(manager, JComboBox.class, c -> true);
        GradeTableModel grades = (GradeTableModel) ProfileUi.find(manager, JTable.class, t -> t.getModel() instanceof GradeTableModel).getModel();
        // Each grade carries name, uns, enabled, comments and a spec that maps element names to
        // min, max and weight; the library is named Given, the file name before _GradeLib.
        Path given = Files.writeString(home.resolve("Given_GradeLib.json"),
                "[{\"name\":\"SS304\",\"uns\":\"S30400\",\"enabled\":false,\"comments\":\"18-8\",\"spec\":{\"Iron\":{\"min\":66.0,\"max\":74.0,\"weight\":2.0},\"Chromium\":{\"min\":18.0,\"max\":20.0,\"weight\":1.5}}}]");
        mUi.answer(given.toString());
        mUi.click("Import");
        mUi.waitFor(() -> "Given".equals(libraries.getSelectedItem()) && grades.getRowCount() == 1);
        GradeEntity original = grades.getGrade(0);
        // Iron's weight of 2.0 is read in, so the comparisons below carry weights that differ from
        // the 1.0 seen in the CSV file elsewhere.
        assertEquals(2.0, original.getMWValue(original.getRowForElement(AtomicElement.Iron.atomicNumber)));

        // Each pass exports Given, imports that file, compares it with the original and reselects
        // Given; json runs first, then csv.
        for (String type : List.of("json", "csv")) {
            String file = home.resolve("Out" + type + "." + type).toString();
            // Cleared so that the wait below sees only this pass's success message.
            mUi.mMessages.clear();
            mUi.answer(type, file);
            mUi.click("Export");
            mUi.waitFor(() -> mUi.mMessages.stream().anyMatch(m -> m.contains("exported successfully")));
            mUi.answer(file);
            mUi.click("Import");
            // The import takes its library name from the file name, Outjson or Outcsv.
            mUi.waitFor(() -> ("Out" + type).equals(libraries.getSelectedItem()) && grades.getRowCount() == 1);
            GradeEntity imported = grades.getGrade(0);
            // type is the failure message, so a failure names the format that lost a value.
            assertEquals(Arrays.asList("SS304", "S30400", false, "18-8"), Arrays.asList(imported.getName(), imported.getUns(), imported.isEnabled(), imported.getComments()), type);
            assertEquals(limitsAndWeights(original), limitsAndWeights(imported), type);
            // back to the given library, for the next export
            SwingUtilities.invokeAndWait(() -> libraries.setSelectedItem("Given"));
            // The wait ends only when the model holds a different grade object from the imported
            // one, so the next export reads Given and not the last import.
            mUi.waitFor(() -> grades.getRowCount() == 1 && grades.getGrade(0) != imported);
        }
    }

    /**
     * Checks that the UNS#, Enabled and Comments columns show the file's values and that edits to
     * them are written back to the library file.
     */
    @Test
    void unsEnabledAndCommentsShowAndTheirEditsAreSaved(@TempDir Path home) throws Exception {
        File library = openLibA(home);
        assertEquals(Arrays.asList("S30400", true, "18-8 stainless"), Arrays.asList(cell(0, "UNS#"), cell(0, "Enabled"), cell(0, "Comments")));

        // The edits go to row 1, SS316, so SS304 shows that the other grade is written back
        // unchanged.
        type("S31603", 1, "UNS#");
        type(false, 1, "Enabled");
        type("low carbon", 1, "Comments");
        // A new GradeLibFile loads the file from disk, so the checks see what the edits saved, not
        // the model in memory.
        GradeLibFile saved = new GradeLibFile(library.getPath());
        saved.load();
        GradeEntity ss304 = (GradeEntity) saved.getGrade("SS304");
        GradeEntity ss316 = (GradeEntity) saved.getGrade("SS316");
        // size counts elements: 2 for SS304's Fe and Ni, 1 for SS316's Fe.
        assertEquals(Arrays.asList("S30400", true, "18-8 stainless", 2), Arrays.asList(ss304.getUns(), ss304.isEnabled(), ss304.getComments(), ss304.size()));
        assertEquals(Arrays.asList("S31603", false, "low carbon", 1), Arrays.asList(ss316.getUns(), ss316.isEnabled(), ss316.getComments(), ss316.size()));
    }

    /**
     * Checks that a limit outside 0 to 100 is refused with a message and leaves the grade as it
     * was.
     */
    @Test
    void aRefusedValueChangesNothing(@TempDir Path home) throws Exception {
        openLibA(home);
        type(150.0, 1, "Ni Max");
        assertTrue(mUi.mMessages.contains("Invalid value, must be 0 >= and <= 100"));
        // Ni Min and Ni Max stay empty and SS316 still has Fe alone, so the refused value added no
        // Ni row.
        assertEquals(Arrays.asList(null, null, 1), Arrays.asList(cell(1, "Ni Min"), cell(1, "Ni Max"), ((GradeTableModel) table("Ni Max").getModel()).getGrade(1).size()));
    }
}
