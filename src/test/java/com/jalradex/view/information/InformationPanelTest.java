/*
 * Opens an Alloy profile's About screen and checks its version and build-date labels. It then adds
 * a row to the information fields table, deletes a second added row and saves. A freshly built
 * InformationPanel must read the saved row back from the JSON file.
 */
package com.jalradex.view.information;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.components.About;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display (Xvfb).
 */
class InformationPanelTest {

    @Test
    void aboutShowsVersionAndFieldsAreSavedAndReadBack(@TempDir Path home) throws Exception {
        ProfileUi ui = new ProfileUi(home, ApplicationType.Alloy);
        try {
            ui.show(DisplayControlPanelAction.SHOW_ABOUT);
            About about = ui.find(About.class);
            // The label is awaited because the About screen fills in after show returns.
            ui.waitFor(() -> ProfileUi.find(about, JLabel.class, l -> "1.0-SNAPSHOT".equals(l.getText())) != null);
            // the build's date, as the build wrote it
            assertTrue(ProfileUi.find(about, JLabel.class, l -> l.getText() != null && l.getText().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) != null);

            ui.show(DisplayControlPanelAction.SHOW_INFO_FIELDS);
            InformationPanel panel = ui.find(InformationPanel.class);
            ui.click("Add");
            // Writes to the model directly: column 0 takes the field's name and column 1 its
            // values.
            panel.mTableModel.setValueAt("Operator", 0, 0);
            panel.mTableModel.setValueAt("Ann, Bob", 0, 1);
            // sorted by name, the added row comes first and is the one selected
            SwingUtilities.invokeAndWait(() -> ProfileUi.find(panel, JTable.class, t -> true).getRowSorter().toggleSortOrder(0));
            ui.click("Add");
            // "Yes" answers the delete confirmation; only the empty second row goes, leaving one.
            ui.answer("Yes");
            ui.click("Delete");
            assertEquals(1, panel.mTableModel.getRowCount());
            ui.click("Save");
            ui.waitFor(() -> ui.mMessages.contains("Saved Successfully."));
            // The saved file lies under jalradex/ProfileBuilder in the temporary home.
            assertTrue(Files.readString(home.resolve("jalradex/ProfileBuilder/PredefinedTestMetaData.json")).contains("Operator"));

            // the next start's panel reads the file back
            InformationPanel[] next = new InformationPanel[1];
            // Built on the event thread as Swing requires; its rows appear after construction,
            // hence the wait.
            SwingUtilities.invokeAndWait(() -> next[0] = new InformationPanel());
            ui.waitFor(() -> next[0].mTableModel.getRowCount() == 1);
            assertEquals("Ann, Bob", next[0].mTableModel.getValueAt(0, 1));
        } finally {
            ui.close();
        }
    }
}
