/*
 * Tests the sorted array tables. ThresholdTable and EmpiricalResultTable keep their rows ordered
 * by key, find rows by binary search and insert new rows in order. ArrayTable sorts by chained
 * column comparators, and deleting a row shifts every column together.
 */
package com.jalradex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ArrayTableTest {

    @Test
    void thresholdTableKeepsRowsSortedAndFindsThem() {
        ThresholdTable table = new ThresholdTable();
        table.setDetectThreshold("B", AtomicElement.Nickel, 0.3, 1);
        table.setDetectThreshold("A", AtomicElement.Iron, 0.2, 2);
        table.setDetectThreshold("A", AtomicElement.Chromium, 0.1, 1);
        // Iron appears with beams 2 and 1. Because the beam is part of the key, both rows are kept
        // and the table has four rows.
        table.setDetectThreshold("A", AtomicElement.Iron, 0.4, 1);

        ArrayTable rows = table.getTable();
        // The rows are ordered by calibration base, then by atomic number (Cr 24, Fe 26, Ni 28),
        // then by beam, which puts Fe beam 1 before Fe beam 2.
        assertArrayEquals(new String[]{"A", "A", "A", "B"}, (String[]) rows.getColumn(ThresholdTable.COLUMN_CALIBRATION_BASE));
        assertArrayEquals(new int[]{24, 26, 26, 28}, (int[]) rows.getColumn(ThresholdTable.COLUMN_ELEMENT));
        assertArrayEquals(new int[]{1, 1, 2, 1}, (int[]) rows.getColumn(ThresholdTable.COLUMN_BEAM));
        assertEquals(0.2, table.getDetectThreshold("A", AtomicElement.Iron, 2));
        // A miss gives -(insertion point) - 1: Mn would go between Cr and Fe.
        assertEquals(-2, table.search("A", AtomicElement.Manganese, 1));
    }

    @Test
    void resultTableSortsOnConstructionAndSearchesByElement() {
        // The constructor sorts by atomic number and carries the percents along, so 26 pairs with
        // 1, 28 with 2 and 29 with 3.
        EmpiricalResultTable results = new EmpiricalResultTable(new int[]{29, 26, 28}, new float[]{3f, 1f, 2f}, new float[3]);
        assertArrayEquals(new int[]{26, 28, 29}, results.getAtomicNumColumn());
        assertEquals(2f, results.getPercentByAtomicNum(28));
        // Cobalt (27) is inserted between Fe and Ni, so it lands at index 1.
        results.set(AtomicElement.Cobalt, 5f, 0.1f);
        assertEquals(AtomicElement.Cobalt, results.getElement(1));
        // Zinc (30) has no row, and the lookup gives 0 rather than failing.
        assertEquals(0f, results.getPercentByAtomicNum(30));
    }

    @Test
    void chainedComparatorSortsByColumnsInTurn() {
        ArrayTable table = ArrayTable.createWithColumnTypes(String.class, int.class, double.class);
        table.addRow("b", 1, 1.0);
        table.addRow("a", 2, 2.0);
        table.addRow("a", 1, 3.0);
        // Sorting by column 0 and then by column 1 gives (a,1), (a,2), (b,1), so the third column
        // reads 3, 2, 1.
        table.sort(new ArrayTable.ChainedRowComparator.Builder(table).byColumnAsc(0).byColumnAsc(1).build());
        assertArrayEquals(new double[]{3.0, 2.0, 1.0}, (double[]) table.getColumn(2));
    }

    @Test
    void deleteRowShiftsColumnsAsDerivativeModelsUseThem() {
        ArrayTable table = ArrayTable.createWithColumns(new int[]{26, 28, 29}, new int[]{0, 0, 1}, new double[]{1.1, 1.2, 1.3}, new double[]{0, 0, 0});
        // Deleting row 1 removes atomic number 28 from every column, and addRow then appends at
        // the end without sorting.
        table.deleteRow(1);
        table.addRow(24, 1, 1.0, 0.0);
        assertArrayEquals(new int[]{26, 29, 24}, (int[]) table.getColumn(0));
        assertArrayEquals(new double[]{1.1, 1.3, 1.0}, (double[]) table.getColumn(2));
    }
}
