/*
 * Reads and writes threshold tables in two CSV formats. V2 has named columns, including Beam. The
 * legacy format puts the beam into the "Calibration/CurveSymbol" column as an optional "_n" suffix
 * on the calibration. Each case feeds text through an in-memory stream, queries the resulting
 * ThresholdTable by calibration, element and beam, and sometimes writes the table back and rereads
 * it. The ProfileBuilder reader and ThresholdTableFile, which picks the beam by condition code,
 * are covered last.
 */
package com.jalradex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.jalradex.utils.PBCSVThresholdTableSerializer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSVThresholdTableSerializerTest {

    /**
     * Wraps the CSV text as UTF-8 bytes and calls readFromInputStreamV2 or the legacy
     * readFromInputStream. It returns the serializer so the caller can take its table.
     */
    private static CSVThresholdTableSerializer read(String csv, boolean v2) throws Exception {
        CSVThresholdTableSerializer serializer = new CSVThresholdTableSerializer();
        ByteArrayInputStream in = new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8));
        if (v2) {
            serializer.readFromInputStreamV2(in);
        } else {
            serializer.readFromInputStream(in);
        }
        return serializer;
    }

    @Test
    void v2FileBeamsAreZeroBasedAndWrittenBackTheSame(@TempDir Path dir) throws Exception {
        // Columns are read by header name, so their order here can differ from the order
        // writeV2Format produces.
        ThresholdTable table = read("Element,Calibration base,Beam,nSigma,Percent threshold,Chem offset,Chem slope,User slope,User offset\n"
                + "Cr,Fe,1,2.5,0.1,0.3,1.2,1.1,0.4\n", true).getThresholdTable();
        assertFalse(table.isTableCorrupted());
        // File beam 1 is queried as table beam 2: the file counts beams from zero and the table
        // counts from one.
        assertEquals(0.1, table.getDetectThreshold("Fe", AtomicElement.Chromium, 2));
        assertEquals(2.5, table.getDetectNSigma(false, "Fe", AtomicElement.Chromium, 2));
        assertEquals(1.2, table.getChemSlope("Fe", AtomicElement.Chromium, 2));
        assertEquals(0.3, table.getChemOffset("Fe", AtomicElement.Chromium, 2));
        assertEquals(1.1, table.getUserFactor("Fe", AtomicElement.Chromium, 2));
        assertEquals(0.4, table.getUserOffset("Fe", AtomicElement.Chromium, 2));

        Path out = dir.resolve("t.csv");
        new CSVThresholdTableSerializer().writeV2Format(table, out.toFile());
        // Row 1 is the first data row after the header. The beam is written back as 1, and the
        // columns come out as base, element, beam, threshold, nSigma, chem slope, chem offset,
        // user slope, user offset.
        assertEquals("Fe,Cr,1,0.1,2.5,1.2,0.3,1.1,0.4", Files.readAllLines(out).get(1));
    }

    @Test
    void v2FileWithoutARequiredColumnIsCorrupted() throws Exception {
        // The header has no nSigma, so the whole table is marked corrupted and no rows are loaded.
        ThresholdTable table = read("Calibration base,Element,Beam,Percent threshold\nFe,Cr,0,0.1\n", true).getThresholdTable();
        assertTrue(table.isTableCorrupted());
        assertEquals(0, table.getTable().rows());
    }

    @Test
    void badV2RowIsReportedAndTheOthersKept() throws Exception {
        // Beam "x" cannot be parsed. That row is named in the message by its base, element and
        // beam text, while the Ni row (file beam 0) still loads as beam 1.
        ThresholdTable table = read("Calibration base,Element,Beam,Percent threshold,nSigma\nFe,Cr,x,0.1,3\nFe,Ni,0,0.2,3\n", true).getThresholdTable();
        assertTrue(table.isTableCorrupted());
        assertTrue(table.getTableCorruptedMsg().contains("Fe Cr x"));
        assertEquals(0.2, table.getDetectThreshold("Fe", AtomicElement.Nickel, 1));
    }

    @Test
    void legacyFileTakesTheBeamFromTheCalibrationSuffix(@TempDir Path dir) throws Exception {
        // "Steel_1/Cr" gives calibration Steel at beam 2. "Steel/Ni" has no suffix and lands at
        // beam 1.
        ThresholdTable table = read("Calibration/CurveSymbol,Threshold,nSigma,Chem adjust slope,Chem adjust offset\n"
                + "Steel_1/Cr,0.1,3.0,1.5,0.2\nSteel/Ni,0.3,2.0,1.0,0.0\n", false).getThresholdTable();
        assertEquals(0.1, table.getDetectThreshold("Steel", AtomicElement.Chromium, 2));
        assertEquals(1.5, table.getChemSlope("Steel", AtomicElement.Chromium, 2));
        assertEquals(0.2, table.getChemOffset("Steel", AtomicElement.Chromium, 2));
        assertEquals(0.3, table.getDetectThreshold("Steel", AtomicElement.Nickel, 1));

        Path out = dir.resolve("legacy.csv");
        // The beam-2 chem slope survives writeToFile followed by readFromFile.
        new CSVThresholdTableSerializer().writeToFile(table, out.toFile());
        CSVThresholdTableSerializer again = new CSVThresholdTableSerializer();
        again.readFromFile(out.toFile());
        assertEquals(1.5, again.getThresholdTable().getChemSlope("Steel", AtomicElement.Chromium, 2));
    }

    @Test
    void legacyFileWithoutNSigmaIsRefused() {
        // A legacy file without nSigma throws IllegalStateException instead of being marked
        // corrupted.
        assertThrows(IllegalStateException.class, () -> read("Calibration/CurveSymbol,Threshold\nSteel/Cr,0.1\n", false));
    }

    @Test
    void profileBuilderFileNeedsTheChemColumnsAndKeepsItsRows() throws Exception {
        PBCSVThresholdTableSerializer serializer = new PBCSVThresholdTableSerializer();
        // Chem offset and chem slope appear here in the reverse order of the legacy case above.
        // The Mn row lacks both chem columns, and only the two complete rows are kept.
        serializer.readFromInputStream(new ByteArrayInputStream(("Calibration/CurveSymbol,Threshold,nSigma,Chem adjust offset,Chem adjust slope\n"
                + "Steel_1/Cr,0.1,3.0,0.2,1.5\nSteel/Ni,0.3,2.0,0.0,1.0\nSteel/Mn,0.3,2.0\n").getBytes(StandardCharsets.UTF_8)));
        ThresholdTable table = serializer.getThresholdTable();
        assertEquals(2, table.getTable().rows());
        assertEquals(1.5, table.getChemSlope("Steel", AtomicElement.Chromium, 2));
        assertEquals(0.2, table.getChemOffset("Steel", AtomicElement.Chromium, 2));
        assertEquals(2.0, table.getDetectNSigma(false, "Steel", AtomicElement.Nickel, 1));
    }

    @Test
    void thresholdFileLoadedForAnotherConditionCodeGivesThatCodesBeam(@TempDir Path dir) throws Exception {
        Path csv = Files.writeString(dir.resolve("t.csv"), "Calibration/CurveSymbol,Threshold,nSigma\nSteel/Cr,0.1,3.0\n");
        ThresholdTableFile file = new ThresholdTableFile(csv.toString());
        // The same one-row file loaded with condition code 0 puts the row at beam 1, and with code
        // 1 at beam 2. load() with no argument behaves like code 0.
        assertEquals(0.1, file.load(0).getDetectThreshold("Steel", AtomicElement.Chromium, 1));
        assertEquals(0.1, file.load(1).getDetectThreshold("Steel", AtomicElement.Chromium, 2));
        assertEquals(0.1, file.load().getDetectThreshold("Steel", AtomicElement.Chromium, 1));
    }
}
