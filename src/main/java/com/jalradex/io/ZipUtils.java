/*
 * Zips a file or directory tree into one archive and extracts a zip stream into a directory, using
 * Apache Commons Compress. performZip hands the tree to zipFile, which recurses and builds each
 * entry name from the accumulated directory path, so the archive mirrors the source layout with
 * the source itself as the top entry. performUnzip reads entries in stream order, creating
 * directories and copying file bodies with IOUtils.pump. Both methods log IOExceptions instead of
 * throwing them. When isDebugBuild is set, each copy reports progress through a
 * LoggingProgressListener and logs its byte count.
 */
package com.jalradex.io;

import com.jalradex.IOUtils;
import com.jalradex.LoggingProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipUtils
{
    private static Logger LOGGER = LoggerFactory.getLogger(ZipUtils.class);

    public static void performZip(File sourceFile, File outFile, int bufferSize, boolean isDebugBuild)
    {
        // A missing source or a null output returns silently, without creating an archive.
        if (sourceFile == null || !sourceFile.exists() || outFile == null)
            return;

        // Try-with-resources closes the zip stream, which writes the zip central directory; an
        // archive left unclosed is unreadable.
        try (ZipArchiveOutputStream zipOutStream = new ZipArchiveOutputStream(new FileOutputStream(outFile)))
        {
            // An empty prefix makes the source's own name the first path component: a source
            // directory named data yields entries data/ and data/a.txt.
            zipFile(sourceFile, "", zipOutStream, bufferSize, isDebugBuild);
        }
        catch (IOException e)
        {
            LOGGER.error("Error zipping files {} ", e.getMessage());
        }
    }

    private static void zipFile(File fileToZip, String currentDirectory, ZipArchiveOutputStream zipOutStream,
                                int bufferSize, boolean isDebugBuild) throws IOException
    {
        // Directories get their own entry before their children, so empty directories survive the
        // round trip.
        if (fileToZip.isDirectory())
        {
            // if we are dealing with a directory then check to see if the path names ends with "/"
            if (fileToZip.getName().endsWith("/"))
            {
                currentDirectory = currentDirectory + fileToZip.getName();
            }
            else
            {
                // Zip marks directory entries by a trailing slash, so exactly one is kept on the
                // accumulated prefix.
                currentDirectory = currentDirectory + fileToZip.getName() + "/";
            }

            // Put a zip archive entry for the directory
            zipOutStream.putArchiveEntry(new ZipArchiveEntry(currentDirectory));
            zipOutStream.closeArchiveEntry();

            for (File file : fileToZip.listFiles())
            {
                zipFile(file, currentDirectory, zipOutStream, bufferSize, isDebugBuild);
            }
        }
        else
        {
            FileInputStream fileInputStream = new FileInputStream(fileToZip);
            zipOutStream.putArchiveEntry(new ZipArchiveEntry(currentDirectory + fileToZip.getName()));
            // Progress is null outside debug builds, so no listener is created for each file.
            IOUtils.IOProgress progress = isDebugBuild ? new LoggingProgressListener(LOGGER, true, fileToZip.length()) : null;
            int bytesRead = IOUtils.pump(fileInputStream, zipOutStream, bufferSize, progress, true, false);

            if (isDebugBuild)
                LOGGER.info("compressed {}: bytesRead: {}, file size {}", fileToZip.getName(), bytesRead, fileToZip.length());

            /* Close this zip entry */
            zipOutStream.closeArchiveEntry();
        }
    }

    public static boolean performUnzip(InputStream source, String destDirPath, int bufferSize, boolean isDebugBuild)
    {
        if (source == null)
            return false;

        File dir = new File(destDirPath);

        // create output directory if it doesn't exist
        if (!dir.exists())
        {
            // mkdir creates only the final path element and its result is ignored, so the parents
            // of destDirPath must already exist.
            dir.mkdir();
        }

        try (ZipArchiveInputStream zipInputStream = new ZipArchiveInputStream(source))
        {
            // The canonical destination is computed once and compared against each entry's
            // resolved path.
            String destPath = dir.getCanonicalPath();
            ArchiveEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null)
            {
                File file = new File(dir, entry.getName());

                // skip entries that would resolve outside the destination directory
                String filePath = file.getCanonicalPath();
                // Appending the separator stops sibling directories from passing the check. With
                // destination /out, the entry ../x.txt resolves to /x.txt and is skipped, and
                // /outside/y also fails because it does not start with /out/.
                if (!filePath.equals(destPath) && !filePath.startsWith(destPath + File.separator))
                {
                    continue;
                }

                if (entry.isDirectory())
                {
                    file.mkdirs();
                }
                else
                {
                    // In a streamed zip, getSize can return -1 when the size is stored after the
                    // data, so the listener may not know the total.
                    IOUtils.IOProgress progress = isDebugBuild ? new LoggingProgressListener(LOGGER, false, entry.getSize()) : null;
                    // Parent directories are created even when no directory entry came before this
                    // file.
                    file.getParentFile().mkdirs();
                    FileOutputStream fileOutputStream = new FileOutputStream(file);

                    // Reading from zipInputStream yields only the current entry's bytes, so the
                    // pump stops at the entry's end rather than the archive's end.
                    int bytesRead = IOUtils.pump(zipInputStream, fileOutputStream, bufferSize, progress, false, true);

                    if (isDebugBuild)
                        LOGGER.info("extracted: {}, bytesRead: {}, file size: {}", entry.getName(), bytesRead, file.length());
                }
            }
        }
        catch (IOException e)
        {
            LOGGER.error("Failed to unzip files {} ", e.getMessage());
            // Any files already extracted stay on disk; false signals only that extraction did not
            // finish.
            return false;
        }

        return true;
    }
}
