/*
 * Writes the intermediate results of an InverseV1.Builder run into one CSV file as the
 * Builder.Debug callbacks report them. Every block has the same shape: a row holding only its
 * label, a column header row built from the builder's ArrayTable, the data rows, then an all-empty
 * separator row. The ArrayTable is read as atomic number in column 0 and a RegionCalc in column 1,
 * one table row per rate or matrix row. Blocks appear in the order the builder calls the
 * callbacks, and close() has to be called at the end.
 */
package com.jalradex.common;

import au.com.bytecode.opencsv.CSVWriter;

import com.jalradex.ArrayTable;
import com.jalradex.AtomicElement;
import com.jalradex.InverseV1;
import com.jalradex.RegionCalc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.math3.linear.RealMatrix;

public class InverseMatrixCSVDebug implements InverseV1.Builder.Debug {

    private final CSVWriter mCSVWriter;

    /**
     * FileWriter opens the file for overwrite, so an existing file's contents are replaced; an
     * IOException from opening it propagates to the caller.
     */
    public InverseMatrixCSVDebug(final File debugOutputFile) throws IOException {
        mCSVWriter = new CSVWriter(new FileWriter(debugOutputFile));
    }

    /**
     * Closes the CSV writer and the FileWriter under it; rows written earlier may stay buffered
     * and absent from the file until this runs.
     */
    public void close() throws IOException {
        mCSVWriter.close();
    }

    @Override
    public void airRates(InverseV1.Builder builder, double[] airRates) {
        dumpRates(builder, airRates, "Air Rates");
    }

    @Override
    public void balanceRates(InverseV1.Builder builder, double[] balRates) {
        dumpRates(builder, balRates, "Balance Rates");
    }

    /**
     * Emits one rates block: label row, header row, one value row with an empty first cell, then a
     * blank row. Column i+1 holds rates[i] for ArrayTable row i, so rates needs at least as many
     * entries as the table has rows.
     */
    public void dumpRates(InverseV1.Builder builder, double[] rates, String ratesLabel) {

        String[] line = new String[rates.length+1];
        ArrayTable arrayTable = builder.getArrayTable();

        // Every cell starts empty, so header cells for table rows whose atomic number is neither
        // positive nor -1 are never assigned and stay empty.
        Arrays.fill(line, "");
        line[0] = ratesLabel;
        mCSVWriter.writeNext(line);

        line[0] = "";

        // Header cells: a positive atomic number gives the element's symbol followed by the
        // RegionCalc's toString in parentheses, and -1 gives "compton" with its RegionCalc. With
        // table rows (26, calcA) and (-1, calcB) the header is an empty cell, then element 26's
        // symbol with " (calcA)", then "compton (calcB)".
        for (int i = 0; i < arrayTable.rows(); i++) {

            int atomicNum = arrayTable.getInt(i, 0);
            if (atomicNum > 0) {
                AtomicElement element = AtomicElement.getElementByAtomicNum(atomicNum);
                final RegionCalc calc = (RegionCalc)arrayTable.getObject(i, 1);
                line[i+1] = String.format("%s (%s)", element.symbol, calc);
            } else if (atomicNum == -1) {
                final RegionCalc calc = (RegionCalc)arrayTable.getObject(i, 1);
                line[i+1] = String.format("compton (%s)", calc);
            }
        }

        mCSVWriter.writeNext(line);

        for (int i = 0; i < arrayTable.rows(); i++) {
            line[i+1] = String.valueOf(rates[i]);
        }
        mCSVWriter.writeNext(line);
        Arrays.fill(line, "");
        mCSVWriter.writeNext(line);
    }

    @Override
    public void pureRatesMatrix(InverseV1.Builder builder, RealMatrix matrix) {
        dumpRatesMatrix(builder, matrix, "Pure Rates Matrix");
    }

    @Override
    public void subtractedRatesMatrix(InverseV1.Builder builder, RealMatrix matrix) {
        dumpRatesMatrix(builder, matrix, "Subtracted Rates Matrix");
    }

    /**
     * Emits a matrix block: label row, header row, then one row per ArrayTable row whose atomic
     * number is positive or -1, labelled with the element symbol or "Blank". Table row i reads
     * matrix row i and its first rows() columns, so the matrix needs at least that many rows and
     * columns.
     */
    public void dumpRatesMatrix(InverseV1.Builder builder, RealMatrix matrix, String ratesLabel) {

        ArrayTable arrayTable =  builder.getArrayTable();
        String[] line = new String[arrayTable.rows() + 1];

        Arrays.fill(line, "");
        line[0] = ratesLabel;
        mCSVWriter.writeNext(line);

        line[0] = "";

        for (int i = 0; i < arrayTable.rows(); i++) {

            int atomicNum = arrayTable.getInt(i, 0);
            if (atomicNum > 0) {
                AtomicElement element = AtomicElement.getElementByAtomicNum(atomicNum);
                final RegionCalc calc = (RegionCalc)arrayTable.getObject(i, 1);
                line[i+1] = String.format("%s (%s)", element.symbol, calc);
            } else if (atomicNum == -1) {
                final RegionCalc calc = (RegionCalc)arrayTable.getObject(i, 1);
                line[i+1] = String.format("compton (%s)", calc);
            }
        }


        mCSVWriter.writeNext(line);

        // Rows whose atomic number is 0 or below -1 produce no output line, yet their column is
        // still filled in every written row, because the inner loop runs over all table rows.
        for (int i = 0; i < arrayTable.rows(); i++) {

            int atomicNum = arrayTable.getInt(i, 0);

            if (atomicNum > 0) {
                line[0] = AtomicElement.getElementByAtomicNum(atomicNum).symbol;

                double[] rates = matrix.getRow(i);
                for (int j = 0; j < arrayTable.rows(); j++) {
                    line[j + 1] = String.valueOf(rates[j]);
                }
                mCSVWriter.writeNext(line);
            } else if (atomicNum == -1) {
                // The -1 row, shown as compton in the header, is labelled "Blank" in the row label
                // column.
                line[0] = "Blank";

                double[] rates = matrix.getRow(i);
                for (int j = 0; j < arrayTable.rows(); j++) {
                    line[j + 1] = String.valueOf(rates[j]);
                }

                mCSVWriter.writeNext(line);
            }
        }

        Arrays.fill(line, "");
        mCSVWriter.writeNext(line);
    }

    /**
     * Writes the normalized matrix in the same layout as dumpRatesMatrix under the label
     * "Normalized Rate Matrix": header from the ArrayTable, one labelled row per positive or -1
     * atomic number, then an empty row.
     */
    @Override
    public void normalizedRates(InverseV1.Builder builder, RealMatrix matrix) {
        ArrayTable arrayTable = builder.getArrayTable();
        String[] line = new String[arrayTable.rows() + 1];

        Arrays.fill(line, "");
        line[0] = "Normalized Rate Matrix";
        mCSVWriter.writeNext(line);

        line[0] = "";

        for (int i = 0; i < arrayTable.rows(); i++) {

            int atomicNum = arrayTable.getInt(i, 0);
            if (atomicNum > 0) {
                AtomicElement element = AtomicElement.getElementByAtomicNum(atomicNum);
                final RegionCalc calc = (RegionCalc)arrayTable.getObject(i, 1);
                line[i+1] = String.format("%s (%s)", element.symbol, calc);
            } else if (atomicNum == -1) {
                final RegionCalc calc = (RegionCalc)arrayTable.getObject(i, 1);
                line[i+1] = String.format("compton (%s)", calc);
            }
        }

        mCSVWriter.writeNext(line);

        for (int i = 0; i < arrayTable.rows(); i++) {
            int atomicNum = arrayTable.getInt(i, 0);

            if (atomicNum > 0) {
                line[0] = AtomicElement.getElementByAtomicNum(arrayTable.getInt(i, 0)).symbol;

                final double[] rates = matrix.getRow(i);
                for (int j = 0; j < arrayTable.rows(); j++) {
                    line[j + 1] = String.valueOf(rates[j]);
                }

                mCSVWriter.writeNext(line);
            } else if (atomicNum == -1) {
                line[0] = "Blank";

                final double[] rates = matrix.getRow(i);
                for (int j = 0; j < arrayTable.rows(); j++) {
                    line[j + 1] = String.valueOf(rates[j]);
                }

                mCSVWriter.writeNext(line);
            }
        }
        Arrays.fill(line, "");
        mCSVWriter.writeNext(line);
    }

    /**
     * Writes the inverse matrix in the dumpRatesMatrix layout under "Inverse Matrix"; column j of
     * each written row carries the header built from table row j.
     */
    @Override
    public void inverseMatrix(InverseV1.Builder builder, RealMatrix matrix) {

        ArrayTable arrayTable = builder.getArrayTable();
        String[] line = new String[arrayTable.rows() + 1];

        Arrays.fill(line, "");
        line[0] = "Inverse Matrix";
        mCSVWriter.writeNext(line);

        line[0] = "";

        for (int i = 0; i < arrayTable.rows(); i++) {

            int atomicNum = arrayTable.getInt(i, 0);
            if (atomicNum > 0) {
                AtomicElement element = AtomicElement.getElementByAtomicNum(atomicNum);
                final RegionCalc calc = (RegionCalc)arrayTable.getObject(i, 1);
                line[i+1] = String.format("%s (%s)", element.symbol, calc);
            } else if (atomicNum == -1) {
                final RegionCalc calc = (RegionCalc)arrayTable.getObject(i, 1);
                line[i+1] = String.format("compton (%s)", calc);
            }
        }

        mCSVWriter.writeNext(line);

        for (int i = 0; i < arrayTable.rows(); i++) {

            int atomicNum = arrayTable.getInt(i, 0);

            if (atomicNum > 0) {
                line[0] = AtomicElement.getElementByAtomicNum(atomicNum).symbol;

                final double[] rates = matrix.getRow(i);
                for (int j = 0; j < arrayTable.rows(); j++) {
                    line[j + 1] = String.valueOf(rates[j]);
                }
                mCSVWriter.writeNext(line);
            } else if (atomicNum == -1) {
                line[0] = "Blank";

                final double[] rates = matrix.getRow(i);
                for (int j = 0; j < arrayTable.rows(); j++) {
                    line[j + 1] = String.valueOf(rates[j]);
                }
                mCSVWriter.writeNext(line);
            }
        }

        Arrays.fill(line, "");
        mCSVWriter.writeNext(line);
    }
}
