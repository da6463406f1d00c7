package com.jalradex.view.acquisitions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.BaseFrame;
import com.jalradex.Dimension;
import com.jalradex.Unit;
import com.jalradex.components.PBLabel;
import com.jalradex.events.ConnectToInstrumentEvent;
import com.jalradex.events.FactoryModeEvent;
import com.jalradex.events.SelectedModelTypeEvent;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.utils.AnalyzerPinger;
import com.jalradex.utils.SqliteDbObjLoader;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;
import com.jalradex.view.ResultsPanel;
import com.jalradex.view.calibrations.CalHomePanel;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.analyzer.AnalyzerStandIn;

/**
 * Needs a display (Xvfb).
 */
class AcquisitionAndResultsPanelTest {

    @Test
    void scanBrowseExportImportDelete(@TempDir Path home) throws Exception {
        Path analyzer = Files.createDirectories(home.resolve("analyzer"));
        Files.writeString(analyzer.resolve(AnalyzerStandIn.SAMPLE_FILE), "Fe 70\nCr 18\nNi 12\n");
        AnalyzerStandIn standIn = new AnalyzerStandIn(analyzer.toFile());
        standIn.start(new InetSocketAddress("127.0.0.12", 8080));
        ProfileUi ui = new ProfileUi(home, ApplicationType.Empirical, 1);
        try {
            BaseFrame.mConfigs.lastExportReportDir = home.resolve("reports").toString();
            SqliteDbObjLoader db = SqliteDbObjLoader.getInstance();
            BaseFrame.mConfigs.ipAddress = "127.0.0.12";
            BaseFrame.mWasLoggedIn = true;
            ui.mBus.post(new SelectedModelTypeEvent(ApplicationType.Empirical, this));
            ui.show(DisplayControlPanelAction.SHOW_CAL_HOME);
            CalHomePanel cal = ui.find(CalHomePanel.class);
            SwingUtilities.invokeAndWait(() -> cal.onModeConfigurationCreated("Cal1", Dimension.MassRatio, Unit.Percent, "", null));
            ui.show(DisplayControlPanelAction.SHOW_TESTING_AND_RESULTS);
            // as the status bar does when the pinger finds the analyzer
            InstrumentInfo info = new AnalyzerPinger().getInstrument("127.0.0.12", 8080, "test");
            BaseFrame.mRemoteAnalyzerType = info.analyzerType;
            BaseFrame.mInstrumentInfo = info;
            ui.mBus.post(new ConnectToInstrumentEvent("127.0.0.12", info));
            ui.idle();
            AcquisitionAndResultsPanel panel = ui.find(AcquisitionAndResultsPanel.class);
            ui.click("Scan");
            ui.waitFor(() -> db.getLastResult() != null);
            JTree tree = ProfileUi.find(panel, JTree.class, t -> true);
            ui.waitFor(() -> tree.getModel().getChildCount(tree.getModel().getRoot()) == 1);
            SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(tree.isRootVisible() ? 1 : 0));
            ui.idle();
            assertTrue(ProfileUi.find(panel, ResultsPanel.class, c -> true).isShowing());

            Path reports = Files.createDirectories(home.resolve("reports"));
            for (String format : new String[] {"PDF", "CSV", "PDF Multi"}) {
                ui.mDialogActions.add(c -> {
                    ProfileUi.find(c, AbstractButton.class, b -> format.equals(b.getText())).doClick();
                    if (format.equals("PDF Multi")) {
                        // the default 32 elements are more than a multi-test PDF holds
                        ui.mDialogActions.add(e -> {
                            ProfileUi.find(e, AbstractButton.class, b -> "Unselect All".equals(b.getText())).doClick();
                            ProfileUi.find(e, AbstractButton.class, b -> "Save".equals(b.getText())).doClick();
                        });
                        ProfileUi.find(c, AbstractButton.class, b -> b.getText() != null && b.getText().startsWith("Chem Elements")).doClick();
                    }
                    ProfileUi.find(c, AbstractButton.class, b -> "Export".equals(b.getText())).doClick();
                });
                int n = ui.mMessages.size();
                ui.click("Export<BR>Result");
                ui.waitFor(() -> ui.mMessages.size() > n);
            }
            assertEquals("Result(s) Exported.", ui.mMessages.get(ui.mMessages.size() - 1));
            try (Stream<Path> files = Files.list(reports)) {
                assertEquals(3, files.count());
            }
            try (Stream<Path> files = Files.list(reports)) {
                String csv = Files.readString(files.filter(f -> f.toString().endsWith(".csv")).findFirst().get());
                assertTrue(csv.contains("\"SA-1001\",\"\",\"\",\"\",\"Empirical\""), csv);
            }

            Path spectra = Files.createDirectories(home.resolve("spectra"));
            ui.mDialogActions.add(c -> {
                ProfileUi.find(c, AbstractButton.class, b -> "Create new folder for each test".equals(b.getText())).doClick();
                ProfileUi.find(c, PBLabel.class, b -> true).setText(spectra.toString());
                ProfileUi.find(c, AbstractButton.class, b -> "Export".equals(b.getText())).doClick();
            });
            ui.click("Export<BR>Spectrum");
            ui.waitFor(() -> "Spectra exported.".equals(ui.mMessages.get(ui.mMessages.size() - 1)));
            Path csv;
            try (Stream<Path> files = Files.walk(spectra)) {
                csv = files.filter(f -> f.toString().endsWith("_Beam_1.csv")).findFirst().get();
            }
            assertTrue(csv.getParent().getFileName().toString().startsWith("000001_"));

            ui.answer(csv.toString());
            ui.click("Import<BR>Spectrum");
            ChartPanel chart = ProfileUi.find(panel, ChartPanel.class, c -> true);
            ui.waitFor(() -> chart.getChart().getXYPlot().getDataset(0).getSeriesCount() == 1);

            ui.mBus.post(new FactoryModeEvent(true));
            SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(tree.isRootVisible() ? 1 : 0));
            ui.answer("Yes");
            ui.click("Delete Tests");
            ui.waitFor(() -> db.getLastResult() == null);
        } finally {
            ui.close();
            standIn.stop();
        }
    }
}
