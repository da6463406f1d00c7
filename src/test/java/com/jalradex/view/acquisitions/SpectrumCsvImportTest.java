package com.jalradex.view.acquisitions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalradex.ApplicationType;
import com.jalradex.testutil.ProfileUi;
import com.jalradex.view.BaseDisplayControlPanel.DisplayControlPanelAction;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jfree.data.xy.XYDataset;
import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display (Xvfb).
 */
class SpectrumCsvImportTest {

    @Test
    void importReadsTheLayoutTheSpectrumExportWrites(@TempDir Path home) throws Exception {
        // as the spectrum export writes it: slope, offset and live time only on the first data row
        Path csv = Files.writeString(home.resolve("000001_Beam_1.csv"),
                "\"Energy (keV)\",\"Intensity (cps)\",\"slope\",\"offset\",\"liveTime\"\n\"0.0\",\"5.0\",\"10.0\",\"0.0\",\"4.0\"\n\"0.01\",\"7.0\"\n");
        ProfileUi ui = new ProfileUi(home, ApplicationType.Empirical, 1);
        try {
            ui.show(DisplayControlPanelAction.SHOW_TESTING_AND_RESULTS);
            ChartPanel chart = ProfileUi.find(ui.find(AcquisitionAndResultsPanel.class), ChartPanel.class, c -> true);
            ui.answer(csv.toString());
            ui.click("Import<BR>Spectrum");
            ui.waitFor(() -> chart.getChart().getXYPlot().getDataset(0).getSeriesCount() == 1);
            XYDataset data = chart.getChart().getXYPlot().getDataset(0);
            // the first bin too is scaled by the first row's live time, not by a live time not yet read
            assertEquals(5.0, data.getYValue(0, 0), 1e-9);
            assertEquals(7.0, data.getYValue(0, 1), 1e-9);
        } finally {
            ui.close();
        }
    }
}
