package com.jalradex.view.acquisitions;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.analyzer.AnalyzerStandIn;

/**
 * Needs a display (Xvfb).
 */
class AcquisitionAndResultsPanelTest {

    @Test
    void scanBrowseExport(@TempDir Path home) throws Exception {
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
            System.out.println("RESULTS PANEL " + ProfileUi.find(panel, com.jalradex.view.ResultsPanel.class, c -> true).isShowing());

            Path reports = Files.createDirectories(home.resolve("reports"));
            for (String format : new String[] {"PDF", "CSV", "PDF Multi"}) {
                ui.mDialogActions.add(c -> {
                    ProfileUi.find(c, AbstractButton.class, b -> format.equals(b.getText())).doClick();
                    ProfileUi.find(c, AbstractButton.class, b -> "Export".equals(b.getText())).doClick();
                });
                int n = ui.mMessages.size();
                ui.click("Export<BR>Result");
                ui.waitFor(() -> ui.mMessages.size() > n);
            }
            System.out.println("MESSAGES " + ui.mMessages);
            try (var files = Files.walk(home.resolve("reports"))) { files.forEach(f -> System.out.println("FILE " + f)); }
            Path spectra = Files.createDirectories(home.resolve("spectra"));
            for (String format : new String[] {"CSV", "MCA"}) {
                ui.mDialogActions.add(c -> {
                    ProfileUi.find(c, AbstractButton.class, b -> format.equals(b.getText())).doClick();
                    ProfileUi.find(c, AbstractButton.class, b -> "Create new folder for each test".equals(b.getText())).doClick();
                    ProfileUi.find(c, javax.swing.JLabel.class, b -> b instanceof com.jalradex.components.PBLabel).setText(spectra.toString());
                    ProfileUi.find(c, AbstractButton.class, b -> "Export".equals(b.getText())).doClick();
                });
                int n = ui.mMessages.size();
                ui.click("Export<BR>Spectrum");
                ui.waitFor(() -> ui.mMessages.size() > n);
            }
            System.out.println("MESSAGES " + ui.mMessages);
            try (var files = Files.walk(spectra)) { files.forEach(f -> System.out.println("FILE " + f)); }
        } finally {
            ui.close();
            standIn.stop();
        }
    }
}
