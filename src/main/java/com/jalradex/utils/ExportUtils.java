package com.jalradex.utils;

/**
 * Helpers for names of exported files.
 */
public final class ExportUtils {

    /**
     * Replaces every character that cannot appear in a file name on common file systems
     * (\ / : * ? " < > | and control characters) with '_'.
     */
    public static String sanitizeFilename(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    private ExportUtils() {}
}
