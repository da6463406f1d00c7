/*
 * Formats rows as delimited text lines ending in \n and writes them through a BufferedWriter, so
 * output is held until flush or close. String arrays are first wrapped in a CsvRow and then go
 * through the same quoting path.
 */
package com.jalradex.serializer;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class CsvWriter implements Closeable {

    private static char DEFAULT_DELIMITER = ',';

    private BufferedWriter mWriter;
    private char mDelimiter;

    public CsvWriter(Writer writer) {
        mWriter = new BufferedWriter(writer);
        mDelimiter = DEFAULT_DELIMITER;
    }

    CsvWriter(Writer writer, int sz) {
        mWriter = new BufferedWriter(writer, sz);
        mDelimiter = DEFAULT_DELIMITER;
    }

    public CsvWriter(Writer writer, char delimiter) {
        mWriter = new BufferedWriter(writer);
        mDelimiter = delimiter;
    }

    CsvWriter(Writer writer, int sz, char delimiter) {
        mWriter = new BufferedWriter(writer, sz);
        mDelimiter = delimiter;
    }

    public void writeNext(CsvRow row) throws IOException {
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < row.getNumCols(); i++) {
            // Null cells, including zero-length columns that read back as null, are written empty.
            String cell = row.getColumn(i) == null ? "" : row.getColumn(i);

            // Cells containing the delimiter, a quote or a line break get quotes, with inner
            // quotes doubled; other text is written as is.
            if (cell.contains(String.valueOf(mDelimiter)) || cell.indexOf('"') >= 0
                    || cell.indexOf('\n') >= 0 || cell.indexOf('\r') >= 0) {
                cell = '"' + cell.replace("\"", "\"\"") + '"';
            }

            sb.append(cell);

            // The delimiter goes between cells only, never after the last one.
            if (i < (row.getNumCols() - 1)) {
                sb.append(mDelimiter);
            }
        }

        sb.append("\n");
        mWriter.write(sb.toString());
    }

    /**
     * The comma join only lays out offsets; cells are cut out again by offset, so output uses
     * mDelimiter. Example with the default comma: {a, b,c} gives line a,b,c with offsets [0,2] and
     * lengths [1,3], written as a,"b,c".
     */
    public void writeNext(String[] cols) throws IOException {
        int[] colOffsets = new int[cols.length];
        int[] colLengths = new int[cols.length];

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < cols.length; i++) {
            if (sb.length() > 0) {
                sb.append(',');
            }

            colOffsets[i] = sb.length();
            colLengths[i] = cols[i].length();
            sb.append(cols[i]);
        }

        writeNext(new CsvRow(sb.toString(), cols.length, colOffsets, colLengths));
    }

    /**
     * Rows are written in list order, with no flush.
     */
    public void writeAll(List<CsvRow> rows) throws IOException {
        for (CsvRow row : rows) {
            writeNext(row);
        }
    }

    public void flush() throws IOException {
        mWriter.flush();
    }

    @Override
    public void close() throws IOException {
        mWriter.close();
    }
}
