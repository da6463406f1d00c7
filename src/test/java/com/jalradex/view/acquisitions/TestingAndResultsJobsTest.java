package com.jalradex.view.acquisitions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.components.PBLabel;
import com.jalradex.events.FactoryModeEvent;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;
import com.jalradex.view.ResultsPanel;
import com.jalradex.view.testinfo.TestInfoPanel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.analyzer.AnalyzerStandIn;

/**
 * Testing & Results jobs against the analyzer stand-in. Needs a display (Xvfb) and a private
 * network namespace.
 */
class TestingAndResultsJobsTest {

    /**
     * Started by open or directly by a test; stopped after each test only if set.
     */
    private AnalyzerStandIn mStandIn;
    private ProfileUi mUi;
    private AcquisitionAndResultsPanel mPanel;
    /**
     * The folder exports go to: home/reports when a folder is chosen, otherwise home/Documents;
     * reports and newestReport list it.
     */
    private Path mReports;

    /** A profile with one calibration on the Testing & Results screen, connected to the stand-in. */
    private void open(Path home) throws Exception {
        open(home, true);
    }

    /** Without a chosen folder, the settings are read from the home as Main reads them after the frame. */
    private void open(Path home, boolean chosen) throws Exception {
        // The analyzer starts with an Fe, Cr, Ni sample before the UI exists, so the connect step
        // below finds it answering.
        mStandIn = ProfileUi.startAnalyzer(home, "127.0.0.13", "Fe 70\nCr 18\nNi 12\n");
        mUi = new ProfileUi(home, ApplicationType.Empirical, 1);
        if (chosen) {
            mReports = Files.createDirectories(home.resolve("reports"));
            // Writing lastExportReportDir into the static configs makes the export dialog default
            // to this folder.
            BaseFrame.mConfigs.lastExportReportDir = mReports.toString();
        } else {
            // readConfigurations is a private static method, so it is called by reflection with a
            // null receiver to load settings as a fresh start does. The default folder it yields
            // is expected to be Documents under the home.
            java.lang.reflect.Method read = BaseFrame.class.getDeclaredMethod("readConfigurations");
            read.setAccessible(true);
            read.invoke(null);
            mReports = home.resolve("Documents");
        }
        ProfileUi.loggedInTo("127.0.0.13");
        // Order matters: the calibration home, then Cal1, then Testing & Results, so the screen
        // has a calibration to scan with before connecting.
        mUi.calibrationHome(ApplicationType.Empirical);
        mUi.createCalibration("Cal1");
        mUi.show(DisplayControlPanelAction.SHOW_TESTING_AND_RESULTS);
        mUi.connect("127.0.0.13");
        mUi.idle();
        mPanel = mUi.find(AcquisitionAndResultsPanel.class);
    }

    @AfterEach
    void close() throws Exception {
        // The UI is closed before the analyzer stops, and each is skipped if the test never
        // created it.
        if (mUi != null) {
            mUi.close();
        }
        if (mStandIn != null) {
            mStandIn.stop();
        }
    }

    /**
     * The highest stored result id; the abort test shows it is 0 when no result exists.
     */
    private int results() {
        return SqliteDbObjLoader.getInstance().getLastResultId();
    }

    private long reports() throws Exception {
        // The stream is closed by try-with-resources to release the directory handle; every entry
        // counts, subfolders included.
        try (Stream<Path> files = Files.list(mReports)) {
            return files.count();
        }
    }

    private void scan() throws Exception {
        // The id is taken before the click; the wait needs exactly one more result, so a scan that
        // stores none ends in a waitFor timeout.
        int before = results();
        mUi.click("Scan");
        mUi.waitFor(() -> results() == before + 1);
    }

    private void selectFirstTest() throws Exception {
        JTree tree = ProfileUi.find(mPanel, JTree.class, t -> true);
        // The tree fills asynchronously, so the wait is for at least one test node before
        // selecting.
        mUi.waitFor(() -> tree.getModel().getChildCount(tree.getModel().getRoot()) > 0);
        // With a visible root, row 0 is the root and the first test is row 1; otherwise it is row
        // 0. The selection is made on the event thread.
        SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(tree.isRootVisible() ? 1 : 0));
        mUi.idle();
    }

    /** The abort button the scan's overlay shows (once the overlay is up). */
    private AbstractButton abortButton() throws Exception {
        // mScanAbortButton is a private field of AcquirePanel, read by reflection from mPanel,
        // which therefore has to be an AcquirePanel.
        java.lang.reflect.Field field = com.jalradex.components.AcquirePanel.class.getDeclaredField("mScanAbortButton");
        field.setAccessible(true);
        AbstractButton button = (AbstractButton) field.get(mPanel);
        // Null while the overlay is hidden, so a polling caller keeps waiting until it appears.
        return button.isShowing() ? button : null;
    }

    @Test
    void scanBrowseExportImportDelete(@TempDir Path home) throws Exception {
        open(home);
        SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
        mUi.click("Scan");
        // Any stored result will do here, since the database starts empty.
        mUi.waitFor(() -> db.getLastResult() != null);
        JTree tree = ProfileUi.find(mPanel, JTree.class, t -> true);
        // Exactly one child: the single test just scanned.
        mUi.waitFor(() -> tree.getModel().getChildCount(tree.getModel().getRoot()) == 1);
        SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(tree.isRootVisible() ? 1 : 0));
        mUi.idle();
        // Selecting the test is what brings up the ResultsPanel.
        assertTrue(ProfileUi.find(mPanel, ResultsPanel.class, c -> true).isShowing());

        // Three exports in turn, each with its own dialog script. Each waits for a new message
        // before the next starts, so exports never overlap.
        for (String format : new String[] {"PDF", "CSV", "PDF Multi"}) {
            mUi.mDialogActions.add(c -> {
                button(c, format).doClick();
                if (format.equals("PDF Multi")) {
                    // the default 32 elements are more than a multi-test PDF holds
                    mUi.mDialogActions.add(e -> {
                        button(e, "Unselect All").doClick();
                        button(e, "Save").doClick();
                    });
                    ProfileUi.find(c, AbstractButton.class, b -> b.getText() != null && b.getText().startsWith("Chem Elements")).doClick();
                }
                button(c, "Export").doClick();
            });
            // Message count before the click; any new message ends the wait.
            int n = mUi.mMessages.size();
            mUi.click("Export<BR>Result");
            mUi.waitFor(() -> mUi.mMessages.size() > n);
        }
        assertEquals("Result(s) Exported.", mUi.mMessages.get(mUi.mMessages.size() - 1));
        // One file each from PDF, CSV and PDF Multi.
        assertEquals(3, reports());
        try (Stream<Path> files = Files.list(mReports)) {
            String csv = Files.readString(files.filter(f -> f.toString().endsWith(".csv")).findFirst().get());
            // The CSV row must hold the quoted field sequence the export writes for this result,
            // ending with the application type.
            assertTrue(csv.contains("\"SA-1001\",\"\",\"\",\"\",\"Empirical\""), csv);
        }

        Path spectra = Files.createDirectories(home.resolve("spectra"));
        mUi.mDialogActions.add(c -> {
            // The folder-per-test option is turned on, and the destination label is set directly
            // rather than through a chooser.
            button(c, "Create new folder for each test").doClick();
            ProfileUi.find(c, PBLabel.class, b -> true).setText(spectra.toString());
            button(c, "Export").doClick();
        });
        mUi.click("Export<BR>Spectrum");
        // Waits for this exact last message, since other messages may arrive while spectra are
        // written.
        mUi.waitFor(() -> "Spectra exported.".equals(mUi.mMessages.get(mUi.mMessages.size() - 1)));
        Path csv;
        // walk, unlike list, descends into the per-test folder the export created.
        try (Stream<Path> files = Files.walk(spectra)) {
            csv = files.filter(f -> f.toString().endsWith("_Beam_1.csv")).findFirst().get();
        }
        // The per-test folder for this first test starts with 000001_.
        assertTrue(csv.getParent().getFileName().toString().startsWith("000001_"));

        // The exported file is fed back through Import Spectrum; success is one series in the
        // chart's first dataset.
        mUi.answer(csv.toString());
        mUi.click("Import<BR>Spectrum");
        ChartPanel chart = ProfileUi.find(mPanel, ChartPanel.class, c -> true);
        mUi.waitFor(() -> chart.getChart().getXYPlot().getDataset(0).getSeriesCount() == 1);

        // Factory mode is posted on the bus, then the test is selected again before Delete Tests.
        mUi.mBus.post(new FactoryModeEvent(true));
        SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(tree.isRootVisible() ? 1 : 0));
        // Yes answers the delete confirmation.
        mUi.answer("Yes");
        mUi.click("Delete Tests");
        // A null last result means no results remain.
        mUi.waitFor(() -> db.getLastResult() == null);
    }

    @Test
    void abortScanThenAutoExportAfterScan(@TempDir Path home) throws Exception {
        open(home);
        mUi.click("Scan");
        // the scan's overlay carries the abort button
        mUi.waitFor(() -> {
            try {
                return abortButton() != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        int n0 = mUi.mMessages.size();
        // abortButton() is evaluated now on the test thread while the overlay shows; only the
        // click runs on the event thread.
        SwingUtilities.invokeAndWait(abortButton()::doClick);
        mUi.waitFor(() -> mUi.mMessages.size() > n0);
        // Index n0 is the first message added after the click.
        assertEquals("Test Aborted", mUi.mMessages.get(n0));
        // The aborted scan stored no result, so the highest id is still 0.
        assertEquals(0, results());

        // the test info prompt before the scan; its Save lets the scan go on
        mUi.click("Prompt For Test Info");
        mUi.mDialogActions.add(c -> button(c, "Save").doClick());
        scan();
        // The queued Save was consumed, which proves the prompt dialog opened during the scan.
        assertTrue(mUi.mDialogActions.isEmpty());
        mUi.click("Prompt For Test Info");
        selectFirstTest();
        // the export dialog's auto export box, kept for the scans that follow
        mUi.mDialogActions.add(c -> {
            ProfileUi.find(c, AbstractButton.class, b -> "CSV".equals(b.getText())).doClick();
            // Auto export is checked in the same dialog as the manual CSV export and stays set for
            // later scans.
            ProfileUi.find(c, AbstractButton.class, b -> "Auto Export Result After Scan".equals(b.getText())).doClick();
            ProfileUi.find(c, AbstractButton.class, b -> "Export".equals(b.getText())).doClick();
        });
        int n = mUi.mMessages.size();
        mUi.click("Export<BR>Result");
        mUi.waitFor(() -> mUi.mMessages.size() > n);
        // File count after the manual export; the next scan alone must add one more.
        long exported = reports();
        int m = mUi.mMessages.size();
        scan();
        // Auto export posts its own message after the scan's result is stored, so a second wait
        // follows scan().
        mUi.waitFor(() -> mUi.mMessages.size() > m);
        assertEquals("Result(s) Exported.", mUi.mMessages.get(mUi.mMessages.size() - 1));
        assertEquals(exported + 1, reports());
    }
    /**
     * Matches on exact button text inside the given container.
     */
    private static AbstractButton button(java.awt.Container c, String text) {
        return ProfileUi.find(c, AbstractButton.class, b -> text.equals(b.getText()));
    }

    @Test
    void exportTemplatesNewSaveDeleteWithCompanyInfoElementsOrderAndFolder(@TempDir Path home) throws Exception {
        open(home);
        scan();
        selectFirstTest();
        Path folder = Files.createDirectories(home.resolve("other"));
        // A one-element array lets the dialog lambda hand the shown unit back to the test thread.
        Object[] shown = new Object[1];
        // The folder path is queued for the chooser that the "..." button opens inside the dialog.
        mUi.answer(folder.toString());
        mUi.mDialogActions.add(c -> {
            button(c, "PDF Multi").doClick();
            // New: a template from the default one
            mUi.mDialogActions.add(d -> {
                javax.swing.JTextField name = ProfileUi.find(d, javax.swing.JTextField.class, t -> true);
                name.setText("Mine");
                // setText raises no key event, so a KEY_RELEASED is dispatched as typing would
                // produce one.
                name.dispatchEvent(new java.awt.event.KeyEvent(name, java.awt.event.KeyEvent.KEY_RELEASED, 0, 0, java.awt.event.KeyEvent.VK_E, 'e'));
                button(d, "Create").doClick();
            });
            button(c, "New").doClick();
            mUi.mDialogActions.add(d -> {
                // The first editable text field takes the header name that the template stores.
                ProfileUi.find(d, javax.swing.JTextField.class, t -> t.isEditable()).setText("ACME Labs");
                button(d, "Save").doClick();
            });
            button(c, "Company / Report Info").doClick();
            mUi.mDialogActions.add(d -> {
                button(d, "Unselect All").doClick();
                button(d, "Save").doClick();
            });
            ProfileUi.find(c, AbstractButton.class, b -> b.getText() != null && b.getText().startsWith("Chem Elements")).doClick();
            // drag the second field above the first
            javax.swing.JList<?> order = ProfileUi.find(ProfileUi.find(c, com.jalradex.components.export.ExportTemplateFieldsOrderPanel.class, x -> true), javax.swing.JList.class, x -> true);
            @SuppressWarnings("unchecked")
            javax.swing.DefaultListModel<Object> model = (javax.swing.DefaultListModel<Object>) order.getModel();
            // Moves index 1 to the front: fields [A, B, C] become [B, A, C]. The assertion below
            // checks that the saved first field is the default template's second.
            model.add(0, model.remove(1));
            // Mining's unit "Auto" is shown again when the saved template is selected again
            javax.swing.JComboBox<?> unit = ProfileUi.find(ProfileUi.find(c, com.jalradex.components.export.ExportTemplateUnitsPanel.class, x -> true), javax.swing.JComboBox.class, x -> true);
            unit.setSelectedItem("Auto");
            button(c, "...").doClick();
            button(c, "Save").doClick();
            javax.swing.JComboBox<?> templates = ProfileUi.find(c, javax.swing.JComboBox.class, x -> true);
            // Switching to Default and back reloads Mine from what was saved, so shown[0] reflects
            // the saved unit, not the one just picked.
            templates.setSelectedItem("Default");
            templates.setSelectedItem("Mine");
            shown[0] = unit.getSelectedItem();
            button(c, "Export").doClick();
        });
        int n = mUi.mMessages.size();
        mUi.click("Export<BR>Result");
        mUi.waitFor(() -> mUi.mMessages.size() > n);
        assertEquals("Result(s) Exported.", mUi.mMessages.get(n));
        com.jalradex.export.template.Template mine = com.jalradex.utils.ResultExportUtil.getTemplateByName(com.jalradex.utils.ResultExportUtil.getTemplates(), "Mine");
        assertEquals("ACME Labs", mine.getHeaderName());
        assertEquals("Auto", shown[0]);
        assertTrue(mine.getChemElements().isEmpty());
        java.util.List<com.jalradex.export.template.ColumnItem> fields = mine.getAllBodySelectedFieldsSortedByIndex();
        com.jalradex.export.template.Template standard = com.jalradex.export.template.TemplateUtils.getDefaultTemplate(com.jalradex.utils.ResultExportUtil.getTemplateData());
        // Confirms the dragged order was saved.
        assertEquals(standard.getAllBodySelectedFieldsSortedByIndex().get(1).getName(), fields.get(0).getName());
        try (Stream<Path> files = Files.list(folder)) {
            assertTrue(files.anyMatch(f -> f.toString().endsWith(".pdf")));
        }

        // delete the template (the button with the bin icon)
        mUi.mDialogActions.add(c -> {
            mUi.mDialogActions.add(d -> button(d, "Delete").doClick());
            // The enabled icon-only button is the delete; the nested action confirms it in the
            // dialog it opens.
            ProfileUi.find(c, AbstractButton.class, b -> b.getIcon() != null && (b.getText() == null || b.getText().isEmpty()) && b.isEnabled()).doClick();
            button(c, "Export").doClick();
        });
        int m = mUi.mMessages.size();
        mUi.click("Export<BR>Result");
        mUi.waitFor(() -> mUi.mMessages.size() > m);
        // A null lookup means Mine is no longer among the stored templates.
        assertEquals(null, com.jalradex.utils.ResultExportUtil.getTemplateByName(com.jalradex.utils.ResultExportUtil.getTemplates(), "Mine"));
    }
    @Test
    void settingsDialogsAndEmissionLines(@TempDir Path home) throws Exception {
        open(home);
        scan();
        selectFirstTest();
        mUi.mDialogActions.add(c -> {
            com.jalradex.components.PBLabel label = ProfileUi.find(c, com.jalradex.components.PBLabel.class, l -> "Show sample ID in the list:".equals(l.getText()));
            java.awt.Container row = label.getParent();
            ((AbstractButton) row.getComponent(java.util.Arrays.asList(row.getComponents()).indexOf(label) + 1)).doClick();
            button(c, "Save").doClick();
        });
        mUi.click("Display<BR>Settings");
        // Waits on the static flag that the saved display setting turns on.
        mUi.waitFor(() -> BaseFrame.showSampleIdInTestTree());
        assertTrue(BaseFrame.getDisplaySettingFile(ApplicationType.Empirical).isFile());

        mUi.mDialogActions.add(c -> button(c, "Save").doClick());
        mUi.click("Acquisition<BR>Settings");
        // An empty queue means the settings dialog opened and its Save ran; the scan that follows
        // checks scanning still works.
        mUi.waitFor(() -> mUi.mDialogActions.isEmpty());
        scan();

        mUi.click("Emission<BR>Lines");
        com.jalradex.components.NgxEmissionLinesPanel lines = ProfileUi.find(mPanel, com.jalradex.components.NgxEmissionLinesPanel.class, x -> true);
        assertTrue(lines.isShowing());
        // Iron is selected in the element list on the event thread.
        SwingUtilities.invokeAndWait(() -> ProfileUi.find(lines, javax.swing.JList.class, x -> true).setSelectedValue(com.jalradex.AtomicElement.Iron, true));
        // Fe has Ka1, Ka2, Kb1 ... in /data/XRFLINES.csv
        com.jalradex.components.PBLabel count = ProfileUi.find(lines, com.jalradex.components.PBLabel.class, l -> l.getText() != null && l.getText().startsWith("Lines: "));
        // A positive count is required: "Lines: 0" keeps waiting, "Lines: 12" passes.
        mUi.waitFor(() -> count.getText().matches("Lines: [1-9][0-9]*"));
    }

    /** A showing menu item of an open popup, found in any window. */
    private static javax.swing.JMenuItem menuItem(String text) {
        // Popup menus may live in their own windows, so every window is searched; null if no
        // showing item matches.
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            javax.swing.JMenuItem item = ProfileUi.find(w, javax.swing.JMenuItem.class, i -> i.isShowing() && text.equals(i.getText()));
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    private Path newestReport() throws Exception {
        try (Stream<Path> files = Files.list(mReports)) {
            // The newest file by modification time; an empty folder makes get() throw
            // NoSuchElementException.
            return files.max(java.util.Comparator.comparing(f -> f.toFile().lastModified())).get();
        }
    }

    @Test
    void exportSelectionEditTestInfoSetAndRemoveStandard(@TempDir Path home) throws Exception {
        open(home);
        // a calibration shot of standard S1, taken on the calibration's acquire screen
        SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
        mUi.show(DisplayControlPanelAction.SHOW_CAL_ELEMENTS);
        com.jalradex.components.ElementControlPanel elements = mUi.find(com.jalradex.components.ElementControlPanel.class);
        // Iron is added to Cal1's elements before the standard is made.
        SwingUtilities.invokeAndWait(() -> elements.onPeriodTableElementSelected(com.jalradex.AtomicElement.Iron, true));
        mUi.show(DisplayControlPanelAction.SHOW_CAL_STANDARDS);
        mUi.mDialogActions.add(form -> {
            ProfileUi.find(form, javax.swing.JTextField.class, t -> true).setText("S1");
            button(form, "Save").doClick();
        });
        mUi.click("Add New");
        // The first standard of model Cal1 in configuration Cal1, i.e. the S1 just added.
        com.jalradex.ngdata.model.IStandard s1 = db.getModeConfiguration(ApplicationType.Empirical, "Cal1").getModelByName("Cal1").getStandards().iterator().next();
        mUi.show(DisplayControlPanelAction.SHOW_CAL_ACQUIRE_SPECTRA);
        JTree calTree = ProfileUi.find(mUi.find(com.jalradex.view.calibrations.CalAcquireSpectraPanel.class), JTree.class, t -> true);
        // Waits for a row beyond the root before selecting the first standard.
        mUi.waitFor(() -> calTree.getRowCount() > (calTree.isRootVisible() ? 1 : 0));
        SwingUtilities.invokeAndWait(() -> calTree.setSelectionRow(calTree.isRootVisible() ? 1 : 0));
        mUi.click("Scan");
        // The calibration shot becomes an acquisition linked to S1; its id is kept for the
        // standard checks below.
        mUi.waitFor(() -> db.getAcquisitionsForStandard(s1.getId()).size() == 1);
        int acqId = db.getAcquisitionsForStandard(s1.getId()).get(0).getId();
        mUi.show(DisplayControlPanelAction.SHOW_TESTING_AND_RESULTS);
        // The prompt is on for the first scan (its Save queued) and off for the second, so two
        // tests exist.
        mUi.click("Prompt For Test Info");
        mUi.mDialogActions.add(c -> button(c, "Save").doClick());
        scan();
        mUi.click("Prompt For Test Info");
        scan();

        // Export selection: the checked test alone goes to the CSV
        mUi.click("Export Selection");
        com.jalradex.view.CheckBoxList list = ProfileUi.find(mPanel, com.jalradex.view.CheckBoxList.class, l -> l.isShowing());
        // Two tests are listed, newest first.
        assertEquals(2, list.getModel().getSize());
        // Index 1 is the older test, result 1.
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(1));
        mUi.mDialogActions.add(c -> {
            button(c, "CSV").doClick();
            button(c, "Export").doClick();
        });
        int n = mUi.mMessages.size();
        mUi.click("Export<BR>Result");
        mUi.waitFor(() -> mUi.mMessages.size() > n);
        assertEquals("Result(s) Exported.", mUi.mMessages.get(n));
        java.util.List<String> lines = Files.readAllLines(newestReport());
        // the header and one row: the older test, checked second in the newest-first list
        assertEquals(2, lines.size());
        // The single data row carries id 1 as a quoted field.
        assertTrue(lines.get(1).contains(",\"1\","), lines.get(1));
        // A second click leaves selection mode before the next step.
        mUi.click("Export Selection");

        // Edit the saved test info: a click on the compact table opens it editable
        selectFirstTest();
        TestInfoPanel info = ProfileUi.find(mPanel, TestInfoPanel.class, x -> true);
        javax.swing.JTable table = ProfileUi.find(info, javax.swing.JTable.class, x -> true);
        mUi.mDialogActions.add(c -> {
            javax.swing.JTable editable = ProfileUi.find(c, javax.swing.JTable.class, x -> true);
            editable.getModel().setValueAt("Coupon 7, wall B", 0, 1);
            button(c, "Save").doClick();
        });
        // Posted with invokeLater so the test thread is not held while the dialog the click opens
        // is up; the wait polls until the queued action ran.
        SwingUtilities.invokeLater(() -> table.dispatchEvent(new java.awt.event.MouseEvent(table, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
        mUi.waitFor(() -> mUi.mDialogActions.isEmpty());
        // the first row is Sample ID; the selected (newest) test keeps the new value
        assertEquals("Coupon 7, wall B", SqliteDbObjLoader.getInstance().getUserResultById(results()).getTestInfoFields().get(0).getTestInfoFieldValue());
        // Result 1, the unselected test, keeps an empty Sample ID.
        assertEquals("", SqliteDbObjLoader.getInstance().getUserResultById(1).getTestInfoFields().get(0).getTestInfoFieldValue());

        // Remove standard: the calibration shot loses its link to S1
        javax.swing.JComboBox<?> shotTypes = ProfileUi.find(mPanel, javax.swing.JComboBox.class, c -> c.getItemCount() > 0 && c.getItemAt(0) instanceof AcquisitionAndResultsPanel.ShotTypes);
        SwingUtilities.invokeAndWait(() -> shotTypes.setSelectedItem(AcquisitionAndResultsPanel.ShotTypes.CalShots));
        mUi.idle();
        JTree tree = ProfileUi.find(mPanel, JTree.class, t -> true);
        mUi.waitFor(() -> tree.getModel().getChildCount(tree.getModel().getRoot()) > 0);
        SwingUtilities.invokeAndWait(() -> tree.expandRow(tree.isRootVisible() ? 1 : 0));
        // Expands the first node, then selects its first child: row 2 with a visible root,
        // otherwise row 1.
        SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(tree.isRootVisible() ? 2 : 1));
        mUi.idle();
        // The showing S1 button opens the popup menu that holds Remove standard.
        AbstractButton standardButton = ProfileUi.find(mPanel, AbstractButton.class, x -> x.isShowing() && "S1".equals(x.getText()));
        SwingUtilities.invokeAndWait(standardButton::doClick);
        // S1 is used by Cal1, so the removal asks first
        mUi.answer("Yes");
        // The menu item is looked up now and its click posted, since the confirmation it raises
        // would block the event thread.
        SwingUtilities.invokeLater(menuItem("Remove standard")::doClick);
        mUi.waitFor(() -> db.getStandardsForAcquisition(acqId).isEmpty());

        // Set standard: the test without a standard is linked to S1 again
        SwingUtilities.invokeAndWait(() -> shotTypes.setSelectedItem(AcquisitionAndResultsPanel.ShotTypes.ShotsWithNoStandard));
        selectFirstTest();
        mUi.mDialogActions.add(c -> {
            javax.swing.JTable standards = ProfileUi.find(c, javax.swing.JTable.class, x -> true);
            standards.setRowSelectionInterval(0, 0);
            // the row is checked when the mouse button is released on it
            standards.dispatchEvent(new java.awt.event.MouseEvent(standards, java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
            button(c, "Add").doClick();
        });
        mUi.click("Set standard");
        // The Set standard button opens the popup, then its Set standard item is clicked.
        SwingUtilities.invokeLater(menuItem("Set standard")::doClick);
        mUi.waitFor(() -> db.getStandardsForAcquisition(acqId).size() == 1);
        assertEquals("S1", db.getStandardsForAcquisition(acqId).get(0).getName());
    }

    @Test
    void exportWithNoFolderChosenGoesToDocuments(@TempDir Path home) throws Exception {
        // a new start's settings: this class's tests share the program's statics
        BaseFrame.mConfigs = new com.jalradex.Configurations();
        open(home, false);
        scan();
        selectFirstTest();
        boolean[] shown = new boolean[1];
        mUi.mDialogActions.add(c -> {
            // The dialog must show the Documents path as the destination label.
            shown[0] = ProfileUi.find(c, PBLabel.class, l -> mReports.toString().equals(l.getText())) != null;
            button(c, "CSV").doClick();
            button(c, "Export").doClick();
        });
        int n = mUi.mMessages.size();
        mUi.click("Export<BR>Result");
        mUi.waitFor(() -> mUi.mMessages.size() > n);
        assertTrue(shown[0], "the dialog shows " + mReports);
        assertEquals("Result(s) Exported.", mUi.mMessages.get(n));
        // Exactly one file lands in Documents.
        assertEquals(1, reports());
    }

    @Test
    void brineSampleScans(@TempDir Path home) throws Exception {
        open(home);
        // light elements behind the beam's filter: the analyzer must still compute the scan
        Files.writeString(home.resolve("analyzer").resolve(AnalyzerStandIn.SAMPLE_FILE), "Na 8\nCl 12\nK 1\nCa 0.5\nMg 0.5\nLi 0.1\nBr 0.1\n");
        scan();
    }

    @Test
    void rohsAutoScansWithBothRohsCalibrations(@TempDir Path home) throws Exception {
        // open is not used because this profile is RohsPolymer and needs calibrations of both RoHS
        // kinds.
        mStandIn = ProfileUi.startAnalyzer(home, "127.0.0.13", "Fe 70\nCr 18\nNi 12\n");
        mUi = new ProfileUi(home, ApplicationType.RohsPolymer, 1);
        ProfileUi.loggedInTo("127.0.0.13");
        // a calibration of each RoHS kind; the alloy one is the active mode
        for (ApplicationType type : new ApplicationType[] {ApplicationType.RohsPolymer, ApplicationType.RohsAlloy}) {
            mUi.calibrationHome(type);
            mUi.createCalibration(type.name() + "1");
            mUi.idle();
        }
        mUi.show(DisplayControlPanelAction.SHOW_TESTING_AND_RESULTS);
        mUi.connect("127.0.0.13");
        mUi.idle();
        // the Matrix ID box's Auto: one scan over the beams of both calibrations
        mUi.click("Auto");
        try {
            assertTrue(BaseFrame.mConfigs.isRohsAutoMode);
            scan();
            com.jalradex.ngdata.model.IAnalysisResult result = SqliteDbObjLoader.getInstance().getLastResult();
            assertEquals("Auto", result.getBase());
            // the analyzer names the matrix it found
            assertEquals("Alloy", result.getModelName());
        } finally {
            // The static flag is reset in finally so later tests in the class don't scan in auto
            // mode.
            BaseFrame.mConfigs.isRohsAutoMode = false;
        }
    }

    @Test
    void pageBarWithNoPagesLeftAfterSeveralDisablesNext() throws Exception {
        // Built and checked on the event thread: after the page count drops from 3 to 0, Next must
        // be disabled.
        SwingUtilities.invokeAndWait(() -> {
            AcquisitionPagePanel pages = new AcquisitionPagePanel();
            pages.setData(3);
            pages.setData(0);
            AbstractButton next = ProfileUi.find(pages, AbstractButton.class, b -> "Next >".equals(b.getText()));
            assertTrue(!next.isEnabled(), "Next is enabled with no pages");
        });
    }
}
