/*
 * Splits character input into CSV rows by reading fixed-size chunks into a reused buffer and
 * scanning them character by character. Each row's raw text collects in a line builder while the
 * start offset and length of each column are recorded, so CsvRow can cut columns out later without
 * parsing again. The delimiter is detected from the first chunk that contains a candidate, and
 * buffer position and chunk size carry over between nextRow calls.
 */
package com.jalradex.serializer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

public class CsvReader implements Closeable {
    private static final char LF = '\n';
    private static final char CR = '\r';
    private static final char QUOTE = '"';
    private static final char COMMA = ',';
    private static final char SEMICOLON = ';';
    private static final char TAB = '\t';
    /**
     * Probed in this order; the first one present anywhere in the chunk wins.
     */
    private static final char[] POSSIBLE_DELIMITERS = new char[]{COMMA, SEMICOLON, TAB};

    private static final int DEFAULT_LINE_LEN = 4 * 1024;

    private final BufferedReader mReader;
    private final char[] mCharBuffer;
    /**
     * Next unread buffer index; equals mChunkSize when a refill is due and is -1 after end of
     * input.
     */
    private int mBufIdx;
    private int mChunkSize;
    private int mMaxCols = 1024;
    private char mDelimiter;

    private int[] mColOffsets;
    private int[] mColLengths;

    private final StringBuilder mLineBuilder;

    public CsvReader(Reader reader) {
        mReader = new BufferedReader(reader);
        mCharBuffer = new char[DEFAULT_LINE_LEN];
        mLineBuilder = new StringBuilder(DEFAULT_LINE_LEN);
    }

    public CsvReader(Reader reader, int sz) {
        mReader = new BufferedReader(reader, sz);
        mCharBuffer = new char[sz];
        mLineBuilder = new StringBuilder(sz);
    }

    private void determineDelimiter(char[] charBuffer, int bufSize) {
        String line = new String(charBuffer, 0, bufSize);
        for (char delimiter : POSSIBLE_DELIMITERS) {
            if (line.indexOf(delimiter) >= 0) {
                mDelimiter = delimiter;
                break;
            }
        }
    }

    /**
     * Only effective before the first nextRow call, which sizes the column arrays once from this
     * value.
     */
    public void setMaxCols(int maxCols) {
        mMaxCols = maxCols;
    }

    /**
     * Returns null at end of input when nothing is pending; an empty line gives a row with one
     * zero-length column. Quoted column offsets start after the opening quote, and their lengths
     * exclude the quotes.
     */
    public CsvRow nextRow() throws IOException {
        if (mColOffsets == null) {
            mColOffsets = new int[mMaxCols];
            mColLengths = new int[mMaxCols];
        }

        // Lengths accumulate with +=, so the reused arrays must be zeroed for each row.
        Arrays.fill(mColOffsets, 0);
        Arrays.fill(mColLengths, 0);

        int numCols = 0;
        mLineBuilder.setLength(0);

        boolean quoted = false;
        char c, prevChar = 0;
        int markIdx = mBufIdx;
        int colLen = 0;

        while (true) {
            if (mBufIdx == mChunkSize) {
                // Copies the scanned but not yet saved text into the line before refilling, so a
                // row can span chunks.
                if (mBufIdx >= 0 && mBufIdx - markIdx > 0) {
                    mLineBuilder.append(mCharBuffer, markIdx, mBufIdx - markIdx);
                    markIdx = mBufIdx;
                }

                mChunkSize = mReader.read(mCharBuffer, 0, mCharBuffer.length);
                if (mChunkSize == -1) {
                    mBufIdx = -1;
                    break;
                }

                mBufIdx = 0;
                markIdx = mBufIdx;

                if (mDelimiter == 0) {
                    determineDelimiter(mCharBuffer, mChunkSize);
                }
            }

            c = mCharBuffer[mBufIdx++];

            if (quoted) {
                if (prevChar == QUOTE && c == LF) {
                    break;
                } else if (prevChar == QUOTE && c == QUOTE) {
                    int len = mBufIdx - markIdx - 1;
                    mLineBuilder.append(mCharBuffer, markIdx, len);

                    if (numCols < mMaxCols) {
                        // Example: for "a""b" this adds 2 (a plus the kept quote), then b adds 1,
                        // so the column covers a"b with length 3.
                        mColLengths[numCols] += ++colLen;
                    }

                    markIdx = mBufIdx;
                    colLen = 0;
                    // Clearing c resets prevChar, so a third quote is not paired with the second
                    // one.
                    c = 0;
                } else if (prevChar == QUOTE && c == mDelimiter) {
                    if (numCols < mMaxCols) {
                        mColLengths[numCols++] += colLen;
                    }

                    if (numCols < mMaxCols) {
                        // The +2 steps over the closing quote and the delimiter.
                        mColOffsets[numCols] = mColOffsets[numCols - 1] + mColLengths[numCols - 1] + 2;
                    }

                    colLen = 0;
                    quoted = false;
                } else if (prevChar == QUOTE && c == CR) {
                    // Keeps prevChar as QUOTE so the LF after a closing quote and CR still ends
                    // the row.
                    c = prevChar;
                } else {
                    if (c != QUOTE) {
                        colLen++;
                    }
                }

                // previous character is only tracked while inside a quoted field
                prevChar = c;
            } else {
                if (c == LF) {
                    break;
                } else if (c == QUOTE) {
                    if (numCols < mMaxCols) {
                        mColOffsets[numCols]++;
                    }

                    quoted = true;
                } else if (c == mDelimiter) {
                    if (numCols < mMaxCols) {
                        mColLengths[numCols++] += colLen;
                    }

                    if (numCols < mMaxCols) {
                        // Example: for ab,c the second column starts at 0 + 2 + 1 = 3.
                        mColOffsets[numCols] = mColOffsets[numCols - 1] + mColLengths[numCols - 1] + 1;
                    }

                    colLen = 0;
                } else if (c != CR) {
                    colLen++;
                }
            }
        }

        if (numCols > 0 || mBufIdx - markIdx > 0 || mLineBuilder.length() > 0) {
            // At end of input mBufIdx is -1 and the tail was already copied, so nothing more is
            // appended.
            int len = mBufIdx < 0 ? 0 : mBufIdx - markIdx;

            if (numCols < mMaxCols) {
                mColLengths[numCols++] += colLen;
            }

            mLineBuilder.append(mCharBuffer, markIdx, len);
        }

        // Copies the arrays because the next call reuses them.
        return numCols > 0 ? new CsvRow(mLineBuilder.toString(), numCols, Arrays.copyOf(mColOffsets, numCols), Arrays.copyOf(mColLengths, numCols)) : null;
    }

    @Override
    public void close() throws IOException {
        mReader.close();
    }
}
