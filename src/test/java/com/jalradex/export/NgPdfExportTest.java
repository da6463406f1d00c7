/*
 * Builds a PDF report in memory with NgPdfExport for a minimal Alloy result that has one synthetic
 * spectrum. It then inflates the PDF's content streams and checks that the chart lines and both
 * axis titles were drawn. pageContent finds streams by scanning the raw bytes for stream markers,
 * and hex builds the hex-string form in which the titles are looked for.
 */
package com.jalradex.export;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.common.ResultExportSettings;
import com.jalradex.controllers.DisplaySettingsController;
import com.jalradex.math.Point;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.SpectraEntity;
import com.jalradex.ngdata.model.IDisplaySettings;
import com.jalradex.results.TestResultFormatter;
import com.jalradex.utils.ResultExportUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NgPdfExportTest {

    @TempDir
    Path mDir;

    @Test
    void testReportDrawsSpectrumChart() throws Exception {
        ResultExportSettings settings = new ResultExportSettings();
        settings.setUserSettings(ResultExportUtil.getDefaultExportUserSettings());
        settings.setExportingSpectra(true);
        AnalysisResult result = new AnalysisResult();
        result.setType(ApplicationType.Alloy);
        result.setDate(1000L);
        result.setSerialNumber("SN-1");
        TestResultFormatter formatter = new TestResultFormatter(mDir.toString());
        formatter.setTestResult(result);
        IDisplaySettings display = ResultExportUtil.getDisplaySettings(ApplicationType.Alloy, "Alloy", new DisplaySettingsController());
        formatter.setDisplaySettings(display);
        List<Point> points = new ArrayList<>();
        for (int i = 0; i < 1024; i++) {
            // 1024 points spaced 0.04 apart on x form a peak of height 100 centred at index 400 (x
            // = 16); at index 410 the height is 100·e^-0.5 ≈ 60.7.
            points.add(new Point(i * 0.04, 100 * Math.exp(-Math.pow(i - 400, 2) / 200.0)));
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new NgPdfExport().createPDF(ResultExportUtil.getExportAssetsProvider(), display, formatter.format(), formatter.formatChemResults(),
                ResultExportUtil.getNgPdfExportOptions(settings, new Vector<>()), out, new ArrayList<>(List.of(new SpectraEntity("Beam 1", points))),
                "Energy (keV)", "Intensity (cps)", null, new ArrayList<>());

        String content = pageContent(out.toByteArray());
        // One line segment per pair of neighbouring points, and both axis titles (text is hex-coded).
        assertTrue(content.split(" l\n").length > points.size());
        assertTrue(content.contains(hex("Energy (keV)")) && content.contains(hex("Intensity (cps)")));
    }

    private static String hex(String text) {
        // Encodes the text as ISO-8859-1 bytes in upper-case hex inside angle brackets; "AB"
        // becomes <4142>.
        return "<" + HexFormat.of().withUpperCase().formatHex(text.getBytes(StandardCharsets.ISO_8859_1)) + ">";
    }

    /** The inflated content streams of the PDF. */
    private static String pageContent(byte[] pdf) throws Exception {
        // ISO-8859-1 maps each byte to one char, so indexes found in this string are also byte
        // offsets into pdf.
        String raw = new String(pdf, StandardCharsets.ISO_8859_1);
        StringBuilder sb = new StringBuilder();
        // Each stream starts right after a dictionary end and the stream keyword, and at + 1 moves
        // the search past the current match.
        for (int at = raw.indexOf(">>\nstream\n"); at >= 0; at = raw.indexOf(">>\nstream\n", at + 1)) {
            int start = at + ">>\nstream\n".length();
            Inflater inflater = new Inflater();
            // The input runs from the stream start up to the next endstream keyword.
            inflater.setInput(pdf, start, raw.indexOf("endstream", start) - start);
            // One inflate call fills up to 1 MiB of output per stream.
            byte[] buf = new byte[1 << 20];
            try {
                sb.append(new String(buf, 0, inflater.inflate(buf), StandardCharsets.ISO_8859_1));
            } catch (DataFormatException e) {
                // not a deflated stream
            }
        }
        return sb.toString();
    }
}
