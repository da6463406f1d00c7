package com.jalradex;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stream copying with progress reports, file copy and quiet closing.
 */
public final class IOUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(IOUtils.class);

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    /**
     * Told the byte count of each block copied; a final call with zero or fewer bytes marks the
     * end of the transfer.
     */
    public interface IOProgress {
        void onProgress(int bytesTransferred);
    }

    /**
     * Copies in to out until the end of in, without closing either.
     *
     * @return the number of bytes copied
     */
    public static int pump(InputStream in, OutputStream out) throws IOException {
        return pump(in, out, DEFAULT_BUFFER_SIZE, null, false, false);
    }

    /**
     * Copies in to out until the end of in, then flushes out.
     *
     * @param progress may be null
     * @param closeIn close in afterwards, also when the copy fails
     * @param closeOut close out afterwards, also when the copy fails
     * @return the number of bytes copied
     */
    public static int pump(InputStream in, OutputStream out, int bufferSize, IOProgress progress, boolean closeIn, boolean closeOut) throws IOException {
        final byte[] buffer = new byte[bufferSize];
        int total = 0;
        try {
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                total += bytesRead;
                if (progress != null && bytesRead > 0) {
                    progress.onProgress(bytesRead);
                }
            }
            out.flush();
            if (progress != null) {
                progress.onProgress(0);
            }
        } finally {
            if (closeIn) {
                safeClose(in);
            }
            if (closeOut) {
                safeClose(out);
            }
        }
        return total;
    }

    /**
     * Copies src to dest, replacing dest if it exists.
     */
    public static void copyFile(File src, File dest) throws IOException {
        final InputStream in = new FileInputStream(src);
        final OutputStream out;
        try {
            out = new FileOutputStream(dest);
        } catch (IOException e) {
            safeClose(in);
            throw e;
        }
        pump(in, out, DEFAULT_BUFFER_SIZE, null, true, true);
    }

    /**
     * Closes c if it is not null; a failure to close is logged, not thrown.
     */
    public static void safeClose(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                LOGGER.warn("failed to close {}", c, e);
            }
        }
    }

    private IOUtils() {}
}
