package com.jalradex.view.acquisitions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.Dimension;
import com.jalradex.Unit;
import com.jalradex.events.ConnectToInstrumentEvent;
import com.jalradex.events.SelectedModelTypeEvent;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.utils.AnalyzerPinger;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;
import com.jalradex.view.calibrations.CalHomePanel;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.analyzer.AnalyzerStandIn;

/**
 * Testing & Results jobs against the analyzer stand-in. Needs a display (Xvfb) and a private
 * network namespace.
 */
class TestingAndResultsJobsTest {

    private AnalyzerStandIn mStandIn;
    private ProfileUi mUi;
    private AcquisitionAndResultsPanel mPanel;
    private Path mReports;

    /** A profile with one calibration on the Testing & Results screen, connected to the stand-in. */
    private void open(Path home) throws Exception {
        Path analyzer = Files.createDirectories(home.resolve("analyzer"));
        Files.writeString(analyzer.resolve(AnalyzerStandIn.SAMPLE_FILE), "Fe 70\nCr 18\nNi 12\n");
        mStandIn = new AnalyzerStandIn(analyzer.toFile());
        mStandIn.start(new InetSocketAddress("127.0.0.13", 8080));
        mUi = new ProfileUi(home, ApplicationType.Empirical, 1);
        mReports = Files.createDirectories(home.resolve("reports"));
        BaseFrame.mConfigs.lastExportReportDir = mReports.toString();
        BaseFrame.mConfigs.ipAddress = "127.0.0.13";
        BaseFrame.mWasLoggedIn = true;
        mUi.mBus.post(new SelectedModelTypeEvent(ApplicationType.Empirical, this));
        mUi.show(DisplayControlPanelAction.SHOW_CAL_HOME);
        CalHomePanel cal = mUi.find(CalHomePanel.class);
        SwingUtilities.invokeAndWait(() -> cal.onModeConfigurationCreated("Cal1", Dimension.MassRatio, Unit.Percent, "", null));
        mUi.show(DisplayControlPanelAction.SHOW_TESTING_AND_RESULTS);
        InstrumentInfo info = new AnalyzerPinger().getInstrument("127.0.0.13", 8080, "test");
        BaseFrame.mRemoteAnalyzerType = info.analyzerType;
        BaseFrame.mInstrumentInfo = info;
        mUi.mBus.post(new ConnectToInstrumentEvent("127.0.0.13", info));
        mUi.idle();
        mPanel = mUi.find(AcquisitionAndResultsPanel.class);
    }

    @AfterEach
    void close() throws Exception {
        if (mUi != null) {
            mUi.close();
        }
        if (mStandIn != null) {
            mStandIn.stop();
        }
    }

    private int results() {
        return SqliteDbObjLoader.getInstance().getLastResultId();
    }

    private long reports() throws Exception {
        try (Stream<Path> files = Files.list(mReports)) {
            return files.count();
        }
    }

    private void scan() throws Exception {
        int before = results();
        mUi.click("Scan");
        mUi.waitFor(() -> results() == before + 1);
    }

    private void selectFirstTest() throws Exception {
        JTree tree = ProfileUi.find(mPanel, JTree.class, t -> true);
        mUi.waitFor(() -> tree.getModel().getChildCount(tree.getModel().getRoot()) > 0);
        SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(tree.isRootVisible() ? 1 : 0));
        mUi.idle();
    }

    /** The abort button the scan's overlay shows (once the overlay is up). */
    private AbstractButton abortButton() throws Exception {
        java.lang.reflect.Field field = com.jalradex.components.AcquirePanel.class.getDeclaredField("mScanAbortButton");
        field.setAccessible(true);
        AbstractButton button = (AbstractButton) field.get(mPanel);
        return button.isShowing() ? button : null;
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
        SwingUtilities.invokeAndWait(abortButton()::doClick);
        mUi.waitFor(() -> mUi.mMessages.size() > n0);
        assertEquals("Test Aborted", mUi.mMessages.get(n0));
        assertEquals(0, results());

        // the test info prompt before the scan; its Save lets the scan go on
        mUi.click("Prompt For Test Info");
        mUi.mDialogActions.add(c -> button(c, "Save").doClick());
        scan();
        assertTrue(mUi.mDialogActions.isEmpty());
        mUi.click("Prompt For Test Info");
        selectFirstTest();
        // the export dialog's auto export box, kept for the scans that follow
        mUi.mDialogActions.add(c -> {
            ProfileUi.find(c, AbstractButton.class, b -> "CSV".equals(b.getText())).doClick();
            ProfileUi.find(c, AbstractButton.class, b -> "Auto Export Result After Scan".equals(b.getText())).doClick();
            ProfileUi.find(c, AbstractButton.class, b -> "Export".equals(b.getText())).doClick();
        });
        int n = mUi.mMessages.size();
        mUi.click("Export<BR>Result");
        mUi.waitFor(() -> mUi.mMessages.size() > n);
        long exported = reports();
        int m = mUi.mMessages.size();
        scan();
        mUi.waitFor(() -> mUi.mMessages.size() > m);
        assertEquals("Result(s) Exported.", mUi.mMessages.get(mUi.mMessages.size() - 1));
        assertEquals(exported + 1, reports());
    }
    private static AbstractButton button(java.awt.Container c, String text) {
        return ProfileUi.find(c, AbstractButton.class, b -> text.equals(b.getText()));
    }

    @Test
    void exportTemplatesNewSaveDeleteWithCompanyInfoElementsOrderAndFolder(@TempDir Path home) throws Exception {
        open(home);
        scan();
        selectFirstTest();
        Path folder = Files.createDirectories(home.resolve("other"));
        mUi.answer(folder.toString());
        mUi.mDialogActions.add(c -> {
            button(c, "PDF Multi").doClick();
            // New: a template from the default one
            mUi.mDialogActions.add(d -> {
                javax.swing.JTextField name = ProfileUi.find(d, javax.swing.JTextField.class, t -> true);
                name.setText("Mine");
                name.dispatchEvent(new java.awt.event.KeyEvent(name, java.awt.event.KeyEvent.KEY_RELEASED, 0, 0, java.awt.event.KeyEvent.VK_E, 'e'));
                button(d, "Create").doClick();
            });
            button(c, "New").doClick();
            mUi.mDialogActions.add(d -> {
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
            model.add(0, model.remove(1));
            button(c, "...").doClick();
            button(c, "Save").doClick();
            button(c, "Export").doClick();
        });
        int n = mUi.mMessages.size();
        mUi.click("Export<BR>Result");
        mUi.waitFor(() -> mUi.mMessages.size() > n);
        assertEquals("Result(s) Exported.", mUi.mMessages.get(n));
        com.jalradex.export.template.Template mine = com.jalradex.utils.ResultExportUtil.getTemplateByName(com.jalradex.utils.ResultExportUtil.getTemplates(), "Mine");
        assertEquals("ACME Labs", mine.getHeaderName());
        assertTrue(mine.getChemElements().isEmpty());
        java.util.List<com.jalradex.export.template.ColumnItem> fields = mine.getAllBodySelectedFieldsSortedByIndex();
        com.jalradex.export.template.Template standard = com.jalradex.export.template.TemplateUtils.getDefaultTemplate(com.jalradex.utils.ResultExportUtil.getTemplateData());
        assertEquals(standard.getAllBodySelectedFieldsSortedByIndex().get(1).getName(), fields.get(0).getName());
        try (Stream<Path> files = Files.list(folder)) {
            assertTrue(files.anyMatch(f -> f.toString().endsWith(".pdf")));
        }

        // delete the template (the button with the bin icon)
        mUi.mDialogActions.add(c -> {
            mUi.mDialogActions.add(d -> button(d, "Delete").doClick());
            ProfileUi.find(c, AbstractButton.class, b -> b.getIcon() != null && (b.getText() == null || b.getText().isEmpty()) && b.isEnabled()).doClick();
            button(c, "Export").doClick();
        });
        int m = mUi.mMessages.size();
        mUi.click("Export<BR>Result");
        mUi.waitFor(() -> mUi.mMessages.size() > m);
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
        mUi.waitFor(() -> BaseFrame.showSampleIdInTestTree());
        assertTrue(BaseFrame.getDisplaySettingFile(ApplicationType.Empirical).isFile());

        mUi.mDialogActions.add(c -> button(c, "Save").doClick());
        mUi.click("Acquisition<BR>Settings");
        mUi.waitFor(() -> mUi.mDialogActions.isEmpty());
        scan();

        mUi.click("Emission<BR>Lines");
        com.jalradex.components.NgxEmissionLinesPanel lines = ProfileUi.find(mPanel, com.jalradex.components.NgxEmissionLinesPanel.class, x -> true);
        assertTrue(lines.isShowing());
        SwingUtilities.invokeAndWait(() -> ProfileUi.find(lines, javax.swing.JList.class, x -> true).setSelectedValue(com.jalradex.AtomicElement.Iron, true));
        // Fe has Ka1, Ka2, Kb1 ... in /data/XRFLINES.csv
        com.jalradex.components.PBLabel count = ProfileUi.find(lines, com.jalradex.components.PBLabel.class, l -> l.getText() != null && l.getText().startsWith("Lines: "));
        mUi.waitFor(() -> count.getText().matches("Lines: [1-9][0-9]*"));
    }
}
