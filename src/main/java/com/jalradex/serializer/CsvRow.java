/*
 * Holds one parsed line with column offsets and lengths, extracting columns as substrings on
 * demand and rewriting the line when a column is replaced; its iterator walks the columns in
 * order.
 */
package com.jalradex.serializer;

import java.util.Iterator;

public class CsvRow implements Iterable<String> {

    private String mLine;
    private int mNumCols;
    private int[] mColOffsets;
    private int[] mColLengths;

    public CsvRow(String line, int numCols, int[] colOffsets, int[] colLengths) {
        mLine = line;
        mNumCols = numCols;
        mColOffsets = colOffsets;
        mColLengths = colLengths;
    }

    public int getNumCols() {
        return mNumCols;
    }

    /**
     * Returns null for an out-of-range index and for a zero-length column, so empty cells read as
     * null.
     */
    public String getColumn(int idx) {
        String colValue = null;
        int colLen = idx >= 0 && idx < mNumCols ? mColLengths[idx] : 0;

        if (colLen > 0) {
            int colIdx = mColOffsets[idx];
            colValue = mLine.substring(colIdx, colIdx + colLen);
        }

        return colValue;
    }

    /**
     * Shifts later offsets by the change in length. Example: ab,c with offsets [0,3], replacing
     * column 0 with xyz gives xyz,c and offsets [0,4]. Out-of-range indexes are ignored.
     */
    public void setColumn(String value, int idx) {
        int colLen = idx >= 0 && idx < mNumCols ? mColLengths[idx] : -1;

        if (colLen >= 0) {
            int colIdx = mColOffsets[idx];
            StringBuilder sb = new StringBuilder(mLine);
            sb.replace(colIdx, colIdx + colLen, value);
            int newOffsetAmount = value.length() - mColLengths[idx];
            mColLengths[idx] = value.length();

            for (int i = idx + 1; i < mNumCols; i++) {
                mColOffsets[i] += newOffsetAmount;
            }

            mLine = sb.toString();
        }
    }

    @Override
    public Iterator<String> iterator() {
        return new CsvColIterator(this);
    }

    public static class CsvColIterator implements Iterator<String> {
        private int mCurCol = 0;
        private CsvRow mRow;

        CsvColIterator(CsvRow row) {
            mRow = row;
        }

        @Override
        public boolean hasNext() {
            return mCurCol < mRow.getNumCols();
        }

        @Override
        public String next() {
            // Past the last column this returns null instead of throwing.
            return mRow.getColumn(mCurCol++);
        }

        public int getCurrentColumn() {
            return mCurCol;
        }
    }
}
