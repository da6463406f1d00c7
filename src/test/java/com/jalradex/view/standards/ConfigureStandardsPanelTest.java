/*
 * Drives the Standard Library screen of an Empirical profile with calibration Cal1 through its nav
 * buttons and checks each effect in the standards that SqliteDbObjLoader holds for Cal1. A dialog
 * action, such as the standard form that form() queues, has to be queued before the nav click that
 * opens its dialog, because the click shows the dialog and the queued action then acts on it.
 * nav() clicks on the event thread and waits for idle, so each step's dialogs are handled before
 * the next step. library() builds the profile and sets mUi, which close() disposes after each
 * test.
 */
package com.jalradex.view.standards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.MainFrame;
import com.jalradex.components.PeriodicElementPanel;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.ngdata.utils.StandardUtils;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.uimodel.ConfiguresStandardTableModel;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;

import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The standard library screen, from its buttons to the stored standards. Needs a display (Xvfb).
 */
class ConfigureStandardsPanelTest {

    /**
     * Set by library(); stays null if a test fails before that, which is why close() checks it.
     */
    private ProfileUi mUi;

    @AfterEach
    void close() throws Exception {
        if (mUi != null) {
            mUi.close();
        }
    }

    @Test
    void addDuplicateEditExportDeleteImportAndColumns(@TempDir Path home) throws Exception {
        SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
        JTable table = library(home);

        add("S1", AtomicElement.Iron, "12.5");
        mUi.waitFor(() -> names(db).contains("S1"));
        add("S2", AtomicElement.Copper, "3");
        // The list is compared in order, so the model is expected to keep standards in the order
        // they were added.
        mUi.waitFor(() -> names(db).equals(List.of("S1", "S2")));
        // 12.5 typed as text comes back as the stored Iron assay; 1e-9 only allows for
        // floating-point parsing.
        assertEquals(12.5, StandardUtils.getAssayByAtomicNumber(stored(db, "S1"), AtomicElement.Iron.atomicNumber), 1e-9);

        // Assays of the selected standard, then every standard's again (reset)
        select(table, "S1");
        nav("Assays");
        // With S1 selected, Assays narrows the columns to S1's own elements, so Fe is present and
        // Cu, which only S2 has, is not.
        assertTrue(columns(table).contains("Fe") && !columns(table).contains("Cu"), columns(table).toString());
        nav("Reset");
        assertTrue(columns(table).contains("Fe") && columns(table).contains("Cu"), columns(table).toString());
        // The Columns dialog closes itself through Done; waiting until the queue is empty confirms
        // the dialog appeared and used the action.
        mUi.mDialogActions.add(c -> ProfileUi.find(c, AbstractButton.class, b -> "Done".equals(b.getText())).doClick());
        nav("Columns");
        mUi.waitFor(() -> mUi.mDialogActions.isEmpty());

        // Duplicate S1 into Cal1 as S3
        select(table, "S1");
        mUi.mDialogActions.add(c -> {
            // The dialog's first text field takes the new name; Ok confirms the copy into Cal1.
            ProfileUi.find(c, JTextField.class, t -> true).setText("S3");
            ProfileUi.find(c, AbstractButton.class, b -> "Ok".equals(b.getText())).doClick();
        });
        nav("Duplicate");
        mUi.waitFor(() -> names(db).contains("S3"));
        // The copy keeps S1's Iron assay of 12.5.
        assertEquals(12.5, StandardUtils.getAssayByAtomicNumber(stored(db, "S3"), AtomicElement.Iron.atomicNumber), 1e-9);

        // Edit: S2 renamed
        select(table, "S2");
        mUi.mDialogActions.add(c -> {
            ProfileUi.find(c, JTextField.class, t -> true).setText("S2b");
            ProfileUi.find(c, AbstractButton.class, b -> "Save".equals(b.getText())).doClick();
        });
        nav("Edit");
        mUi.waitFor(() -> names(db).contains("S2b"));

        // Export all, delete all, import them back
        SwingUtilities.invokeAndWait(table::clearSelection);
        mUi.answer(home.resolve("lib").toString());
        nav("Export");
        Path csv = home.resolve("lib.csv");
        // read() gives "" while the file is missing or unreadable, so the condition stays false
        // and polling continues.
        mUi.waitFor(() -> Files.exists(csv) && read(csv).contains("S2b"));
        // Rows 0 to rowCount-1 select every view row, so Delete removes all three standards once
        // "Yes" confirms.
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, table.getRowCount() - 1));
        mUi.answer("Yes");
        nav("Delete");
        mUi.waitFor(() -> names(db).isEmpty());
        mUi.answer(csv.toString());
        nav("Import");
        mUi.waitFor(() -> names(db).size() == 3);
        // A TreeSet sorts the names, since the order after import is not asserted, only the set of
        // names.
        assertEquals(List.of("S1", "S2b", "S3"), new ArrayList<>(new TreeSet<>(names(db))));
        // S2b's Copper assay of 3 survives the rename, the export and the import.
        assertEquals(3, StandardUtils.getAssayByAtomicNumber(stored(db, "S2b"), AtomicElement.Copper.atomicNumber), 1e-9);
        assertEquals(3, table.getRowCount());
        assertTrue(mUi.mMessages.contains("Standards Imported Successfully."), mUi.mMessages.toString());
        // the imported standards reach the database file
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + MainFrame.getFullPathToCalDatabase());
             PreparedStatement q = c.prepareStatement("SELECT count(*) FROM Standard WHERE name = ?")) {
            q.setString(1, "S2b");
            ResultSet r = q.executeQuery();
            assertTrue(r.next());
            assertEquals(1, r.getInt(1));
        }
    }

    /** Edit after Add: the standards added later stay stored. */
    @Test
    void editKeepsTheStandardsAddedAfterIt(@TempDir Path home) throws Exception {
        SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
        JTable table = library(home);
        add("S1", AtomicElement.Iron, "68");
        mUi.waitFor(() -> names(db).contains("S1"));
        add("S2", AtomicElement.Iron, "70");
        mUi.waitFor(() -> names(db).size() == 2);

        select(table, "S1");
        // The Edit dialog gets the same name with Iron 67 instead of 68.
        form("S1", AtomicElement.Iron, "67");
        nav("Edit");
        // Exact == is fine here because 67 is a whole number typed as text.
        mUi.waitFor(() -> StandardUtils.getAssayByAtomicNumber(stored(db, "S1"), AtomicElement.Iron.atomicNumber) == 67);
        // S2, added after S1, is still stored, and the order is unchanged.
        assertEquals(List.of("S1", "S2"), names(db));
    }

    /** Search text is matched literally: "S1.5" finds S1.5 only, not S105 too. */
    @Test
    void searchMatchesTheTypedText(@TempDir Path home) throws Exception {
        SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
        JTable table = library(home);
        add("S1.5", AtomicElement.Iron, "68");
        add("S105", AtomicElement.Iron, "70");
        mUi.waitFor(() -> names(db).size() == 2);

        // Only a showing text field is taken, so a hidden field elsewhere in the panel is skipped.
        JTextField search = ProfileUi.find(mUi.find(ConfigureStandardsPanel.class), JTextField.class, t -> t.isShowing());
        SwingUtilities.invokeAndWait(() -> search.setText("S1.5"));
        // The count is read straight after invokeAndWait, so the filter has to apply as soon as
        // the text changes; 1 row means the dot did not match the 0 of S105.
        assertEquals(1, table.getRowCount());
    }

    /** The Standard Library of a new profile with calibration Cal1: its standards table. */
    private JTable library(Path home) throws Exception {
        // A fresh Empirical profile in the temporary home; idle() lets the creation of Cal1 settle
        // before the library screen is shown.
        mUi = new ProfileUi(home, ApplicationType.Empirical);
        mUi.calibrationHome(ApplicationType.Empirical);
        mUi.createCalibration("Cal1");
        mUi.idle();
        mUi.show(DisplayControlPanelAction.SHOW_STANDARD_LIBRARIES);
        // The table is picked by its model type and by having more than one column, which skips
        // any other table in the panel.
        return ProfileUi.find(mUi.find(ConfigureStandardsPanel.class), JTable.class,
                t -> t.getModel() instanceof ConfiguresStandardTableModel && t.getColumnCount() > 1);
    }

    private void add(String name, AtomicElement element, String value) throws Exception {
        form(name, element, value);
        nav("Add");
    }

    /** Fills the next standard form (name, one assay) and saves it. */
    private void form(String name, AtomicElement element, String value) {
        // The lambda runs later on the form's content; name, element and value are captured now.
        mUi.mDialogActions.add(form -> {
            ProfileUi.find(form, JTextField.class, t -> true).setText(name);
            // The element's own panel is found by its mElement, and its first text field holds the
            // assay.
            PeriodicElementPanel panel = ProfileUi.find(form, PeriodicElementPanel.class, p -> p.mElement == element);
            JTextField assay = ProfileUi.find(panel, JTextField.class, t -> true);
            assay.setText(value);
            // setText fires no key events, so a KEY_RELEASED is dispatched for listeners that
            // react to typing before Save is clicked.
            assay.dispatchEvent(new KeyEvent(assay, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_0, '0'));
            ProfileUi.find(form, AbstractButton.class, b -> "Save".equals(b.getText())).doClick();
        });
    }

    /** Clicks the standard library's button whose text has the given word. */
    private void nav(String word) throws Exception {
        // The first button whose text contains the word is used, so a word must not appear in an
        // earlier button's text.
        AbstractButton button = ProfileUi.find(mUi.find(StandardNavPanel.class), AbstractButton.class,
                b -> b.getText().contains(word));
        // invokeLater keeps the test thread free while dialogs opened by the click are shown;
        // idle() then waits for the click's work to finish.
        SwingUtilities.invokeLater(button::doClick);
        mUi.idle();
    }

    /**
     * Rows are matched in model order and converted to view order, since sorting or filtering can
     * move them; if the name is absent the selection is unchanged, and if it repeats the last
     * match wins.
     */
    private static void select(JTable table, String name) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            ConfiguresStandardTableModel m = (ConfiguresStandardTableModel) table.getModel();
            for (int i = 0; i < m.getRowCount(); i++) {
                if (m.getStandard(i).getName().equals(name)) {
                    int row = table.convertRowIndexToView(i);
                    table.setRowSelectionInterval(row, row);
                }
            }
        });
    }

    private static List<String> columns(JTable table) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < table.getColumnCount(); i++) {
            names.add(table.getColumnName(i));
        }
        return names;
    }

    /**
     * The Cal1 model is read afresh on each call, so polling with waitFor sees each new write.
     */
    private static List<String> names(SqliteDbObjLoader db) {
        List<String> names = new ArrayList<>();
        db.getModel(ApplicationType.Empirical, "Cal1").getStandards().forEach(s -> names.add(s.getName()));
        return names;
    }

    /**
     * Returns null when no standard has that name; callers pass the result straight to
     * getAssayByAtomicNumber.
     */
    private static IStandard stored(SqliteDbObjLoader db, String name) {
        for (IStandard s : db.getModel(ApplicationType.Empirical, "Cal1").getStandards()) {
            if (s.getName().equals(name)) {
                return s;
            }
        }
        return null;
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
