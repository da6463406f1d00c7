/*
 * Writes small standard library CSVs to a temporary folder and imports them with
 * StandardImportExportUtils.doImport. It fills a map from each read standard to its calibration
 * text and, as the asserts expect, returns null on success and "Import Error" on failure. The
 * first test shuffles the column order and checks assays, blanks, a padded name and the type flag.
 * The second puts a symbol that is no element in the header.
 */
package com.jalradex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.controllers.StandardController;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.ngdata.utils.StandardUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading a standard library CSV: columns are found by their header, not their place.
 */
class StandardImportExportUtilsTest {

    @Test
    void columnsByHeaderBlankOrZeroGiveNoAssayTypeStandardsAreFactory(@TempDir Path dir) throws Exception {
        Path csv = dir.resolve("std.csv");
        // Name is padded as " A " yet found as "A"; Cu is blank for A, and Fe is 0 for B.
        Files.writeString(csv, "\"Calibration\",\"Fe\",\"Name\",\"isTypeStandard\",\"Cu\"\n"
                + "\"Cal1, Cal2\",\"12.5\",\" A \",\"false\",\"\"\n"
                + "\"Cal1\",\"0\",\"B\",\"true\",\"3\"\n");
        // The static factory flag is saved here and restored in finally, so later tests see the
        // value they started with.
        boolean factory = BaseFrame.mFactoryMode;
        BaseFrame.mFactoryMode = false;
        Map<IStandard, String> read = new HashMap<>();
        StringBuilder errors = new StringBuilder();
        try {
            assertNull(StandardImportExportUtils.doImport(read, new StandardController(), ApplicationType.Empirical, csv.toFile(), errors));
        } finally {
            BaseFrame.mFactoryMode = factory;
        }
        // No error text is collected on success.
        assertEquals(0, errors.length());
        IStandard a = find(read, "A");
        IStandard b = find(read, "B");
        // The comma inside the quoted cell stays part of the calibration text.
        assertEquals("Cal1, Cal2", read.get(a));
        assertEquals(12.5, StandardUtils.getAssayByAtomicNumber(a, AtomicElement.Iron.atomicNumber), 1e-9);
        // A blank cell gives no assay, which reads back as −1.
        assertEquals(-1, StandardUtils.getAssayByAtomicNumber(a, AtomicElement.Copper.atomicNumber), 1e-9);
        assertFalse(a.isFactoryStandard());
        // A zero also gives no assay, the same −1 as a blank.
        assertEquals(-1, StandardUtils.getAssayByAtomicNumber(b, AtomicElement.Iron.atomicNumber), 1e-9);
        assertEquals(3, StandardUtils.getAssayByAtomicNumber(b, AtomicElement.Copper.atomicNumber), 1e-9);
        // With factory mode off, B's isTypeStandard value of true still makes it both a type
        // calibration standard and a factory standard.
        assertTrue(b.isTypeCalibrationStandard() && b.isFactoryStandard());
    }

    @Test
    void aColumnThatIsNoElementStopsTheImport(@TempDir Path dir) throws Exception {
        Path csv = dir.resolve("std.csv");
        Files.writeString(csv, "\"Name\",\"Calibration\",\"Xx\"\n\"A\",\"Cal1\",\"1\"\n");
        Map<IStandard, String> read = new HashMap<>();
        assertEquals("Import Error", StandardImportExportUtils.doImport(read, new StandardController(), ApplicationType.Empirical, csv.toFile(), new StringBuilder()));
        // A failed import leaves the map empty.
        assertTrue(read.isEmpty());
    }

    private static IStandard find(Map<IStandard, String> read, String name) {
        // orElseThrow fails the test when no standard has the name.
        return read.keySet().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }
}
