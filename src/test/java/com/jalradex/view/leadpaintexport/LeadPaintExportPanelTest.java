package com.jalradex.view.leadpaintexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;
import com.jalradex.view.CheckBoxList;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.analyzer.AnalyzerStandIn;

/**
 * Needs a display (Xvfb).
 */
class LeadPaintExportPanelTest {

    @Test
    void filterTemplateLogoExportPdfAndCsv(@TempDir Path home) throws Exception {
        AnalyzerStandIn standIn = ProfileUi.startAnalyzer(home, "127.0.0.13", "");
        ProfileUi ui = new ProfileUi(home, ApplicationType.LeadPaint, 1);
        try {
            // the Job Number field and the lead classification and action levels (1.0 mg/cm²) come with the analyzer's profile
            ui.download(home, "127.0.0.13", "lead");
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            ui.calibrationHome(ApplicationType.LeadPaint);
            ui.createCalibration("Cal1");

            ui.show(DisplayControlPanelAction.SHOW_TESTING_AND_RESULTS);
            ui.click("Prompt For Test Info");
            // Each pair is a Pb reading and the job number for that scan; two scans share J-1, so
            // the J-1 filter leaves two results.
            for (String[] scan : new String[][] {{"1.5", "J-1"}, {"0.02", "J-1"}, {"4", "J-2"}}) {
                // The sample file's lines are the element readings the analyzer returns for the
                // next scan.
                Files.writeString(home.resolve("analyzer").resolve(AnalyzerStandIn.SAMPLE_FILE), "Pb " + scan[0] + "\nTi 30\nCa 40\n");
                // The queued action fills the test-info dialog that the scan opens: it writes the
                // job number beside the Job Number row and clicks Save.
                ui.mDialogActions.add(c -> {
                    JTable table = ProfileUi.find(c, JTable.class, t -> true);
                    for (int row = 0; row < table.getRowCount(); row++) {
                        if (LeadPaintExportPanel.JOB_NUMBER.equals(table.getValueAt(row, 0))) {
                            table.setValueAt(scan[1], row, 1);
                        }
                    }
                    ProfileUi.find(c, AbstractButton.class, b -> "Save".equals(b.getText())).doClick();
                });
                // The id is read before the click, so the wait ends only once this scan's result
                // is stored.
                int last = db.getLastResultId();
                ui.click("Scan");
                ui.waitFor(() -> db.getLastResultId() > last);
            }

            Path out = home.resolve("lead");
            // Exported files go to home/lead, where the assertions read them.
            BaseFrame.mConfigs.leadPaintExportDir = out.toString();
            ui.show(DisplayControlPanelAction.SHOW_HOME);
            ui.click("Lead Paint<BR>Export");
            LeadPaintExportPanel panel = ui.find(LeadPaintExportPanel.class);
            CheckBoxList results = ProfileUi.find(panel, CheckBoxList.class, l -> true);
            // All three scans are listed before any filter.
            assertEquals(3, results.getModel().getSize());
            ui.click("Filter By Job Number");
            JComboBox<?> jobs = ProfileUi.find(panel, JComboBox.class, c -> c.isShowing());
            SwingUtilities.invokeAndWait(() -> jobs.setSelectedItem("J-1"));
            ui.idle();
            assertEquals(2, results.getModel().getSize());
            // Both J-1 results are selected for export.
            SwingUtilities.invokeAndWait(() -> results.setSelectionInterval(0, 1));

            // a new template keeps the form and comes back when chosen
            List<JTextField> fields = textFields(panel);
            ui.click("New");
            // The template name field is the text field showing in the navigation panel once New
            // is clicked.
            JTextField name = ProfileUi.find(ui.find(LeadPaintNavPanel.class), JTextField.class, f -> f.isShowing());
            SwingUtilities.invokeAndWait(() -> {
                name.setText("walls");
                fields.get(0).setText("Inspect Co");
                fields.get(10).setText("Report A");
            });
            // a second click on New keeps the name and the form
            ui.click("New");
            ui.click("Save");
            assertEquals("Export Template: walls saved successfully", ui.mMessages.get(ui.mMessages.size() - 1));
            ui.click("Select Template");
            // Select Template shows an empty form until a template is chosen.
            assertEquals("", fields.get(0).getText());
            JComboBox<?> templates = ProfileUi.find(ui.find(LeadPaintNavPanel.class), JComboBox.class, c -> c.isShowing());
            SwingUtilities.invokeAndWait(() -> templates.setSelectedItem("walls"));
            ui.idle();
            assertEquals("Inspect Co", fields.get(0).getText());
            assertEquals("Report A", fields.get(10).getText());

            Path logo = home.resolve("logo.png");
            // A filled rectangle on an 80 by 40 image gives the PDF a logo to embed.
            BufferedImage image = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
            image.getGraphics().fillRect(10, 10, 60, 20);
            ImageIO.write(image, "png", logo.toFile());
            ui.click("Attach Custom Logo");
            // The answer is given before the browse click, and invokeLater returns at once, so the
            // wait below can run while the chooser is open.
            ui.answer(logo.toString());
            AbstractButton browse = ProfileUi.find(panel, AbstractButton.class, b -> b.isShowing() && "...".equals(b.getText()));
            SwingUtilities.invokeLater(browse::doClick);
            ui.waitFor(() -> ProfileUi.find(panel, JTextField.class, f -> "logo.png".equals(f.getText())) != null);

            int n = ui.mMessages.size();
            ui.click("Export");
            ui.waitFor(() -> ui.mMessages.size() > n);
            assertEquals("Lead Paint Result(s) Exported.", ui.mMessages.get(ui.mMessages.size() - 1));
            // ISO-8859-1 maps every byte to one character, so the PDF's binary content reads
            // without error and the /Image entry that the embedded logo adds can be found.
            assertTrue(Files.readString(out.resolve("Report_A.pdf"), java.nio.charset.StandardCharsets.ISO_8859_1).contains("/Image"), "the logo");

            // CSV, with Test # dragged below Date/Time
            ui.click("CSV");
            // The field list is the CheckBoxList other than the result list.
            CheckBoxList fieldList = ProfileUi.find(panel, CheckBoxList.class, l -> l != results);
            ui.click("Reorder");
            // The drag starts mid item 0 and moves down in 3-pixel steps to 2 pixels above item
            // 1's bottom edge, so the drop lands below Date/Time. With 20-pixel rows, for example,
            // the pointer goes from y 10 to y 38. Robot moves the real pointer, with 40 ms after
            // each event.
            java.awt.Rectangle from = fieldList.getCellBounds(0, 0);
            java.awt.Rectangle to = fieldList.getCellBounds(1, 1);
            java.awt.Point origin = fieldList.getLocationOnScreen();
            java.awt.Robot robot = new java.awt.Robot();
            robot.setAutoDelay(40);
            robot.mouseMove(origin.x + 20, origin.y + from.y + from.height / 2);
            robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
            for (int y = from.y + from.height / 2; y <= to.y + to.height - 2; y += 3) {
                robot.mouseMove(origin.x + 20, origin.y + y);
            }
            robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
            ui.idle();
            ui.click("Set");
            int m = ui.mMessages.size();
            ui.click("Export");
            ui.waitFor(() -> ui.mMessages.size() > m);
            assertEquals("Lead Paint Result(s) Exported.", ui.mMessages.get(ui.mMessages.size() - 1));
            List<String> csv = Files.readAllLines(out.resolve("Report_A.csv"));
            // A header line and the two selected J-1 results.
            assertEquals(3, csv.size(), String.valueOf(csv));
            assertTrue(csv.get(0).startsWith("\"Date/Time\",\"Test #\","), csv.get(0));
            // Pb 1.5 and 0.02 of job J-1: above and below the action level
            assertTrue(csv.stream().skip(1).allMatch(line -> line.contains("\"J-1\"")), String.valueOf(csv));
            assertEquals(1, csv.stream().filter(line -> line.contains("\"Positive\"")).count(), String.valueOf(csv));
            assertEquals(1, csv.stream().filter(line -> line.contains("\"Negative\"")).count(), String.valueOf(csv));
            // the action level of the analyzer's "Quick" Pb formula
            int actionLevel = List.of(csv.get(0).split(",")).indexOf("\"Action Level\"");
            assertTrue(csv.stream().skip(1).allMatch(line -> line.split(",")[actionLevel].equals("\"1.0\"")), String.valueOf(csv));

            // on a tungsten anode CSV adds the Action Level row alone; the other rows keep their check
            BaseFrame.mIsTungstenAnode = true;
            ui.click("PDF");
            // uncheck Test #
            SwingUtilities.invokeAndWait(() -> fieldList.setSelectedIndex(1));
            // Taken in PDF mode, where no Action Level row is added.
            List<String> checked = panel.getCheckedFieldNames();
            ui.click("CSV");
            // The expected CSV list is the PDF list with Action Level inserted at position 1, Test
            // # still unchecked.
            checked.add(1, "Action Level");
            assertEquals(checked, panel.getCheckedFieldNames());
        } finally {
            // The flag is static, so it is reset here even when an assertion fails.
            BaseFrame.mIsTungstenAnode = false;
            ui.close();
            standIn.stop();
        }
    }

    /** The panel's editable text fields in their order on screen. */
    private static List<JTextField> textFields(java.awt.Container root) {
        List<JTextField> found = new java.util.ArrayList<>();
        for (java.awt.Component child : root.getComponents()) {
            if (child instanceof JTextField && ((JTextField) child).isEditable()) {
                found.add((JTextField) child);
            } else if (child instanceof java.awt.Container) {
                found.addAll(textFields((java.awt.Container) child));
            }
        }
        return found;
    }
}
