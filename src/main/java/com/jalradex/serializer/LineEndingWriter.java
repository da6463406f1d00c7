/*
 * Writer that passes every write straight to a wrapped writer and adds newLine, which writes a
 * line ending fixed at construction, CRLF or LF through the factory methods.
 */
package com.jalradex.serializer;

import java.io.IOException;
import java.io.Writer;

public class LineEndingWriter extends Writer {

    public static final String LINE_END_WINDDOWS = "\r\n";
    public static final String LINE_END_UNIX = "\n";

    private final Writer mWriter;
    private final String mLineEnd;

    public static LineEndingWriter createForWindows(Writer writer)
    {
        return new LineEndingWriter(writer, LINE_END_WINDDOWS);
    }

    public static LineEndingWriter createForUnix(Writer writer)
    {
        return new LineEndingWriter(writer, LINE_END_UNIX);
    }

    public LineEndingWriter(Writer writer, String lineEnd)
    {
        mWriter = writer;
        mLineEnd = lineEnd;
    }

    public void newLine() throws IOException {
        // Goes through the inherited write(String), which reaches write(char[], int, int) and so
        // the wrapped writer.
        write(mLineEnd);
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        // Text is not altered, so line breaks inside written text keep their own form.
        mWriter.write(cbuf, off, len);
    }

    @Override
    public void flush() throws IOException {
        mWriter.flush();
    }

    @Override
    public void close() throws IOException {
        mWriter.close();
    }
}
