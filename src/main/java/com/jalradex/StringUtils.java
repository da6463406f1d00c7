package com.jalradex;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class StringUtils {
    public static final String CSV_EXT = ".csv";
    public static final String JSON_EXT = ".json";
    public static final String GZIP_EXT = ".gz";

	/**
	 * Verifies if string is Null Or Empty
	 * @param str String to check.
	 * @return true if str is empty.
	 */
	public static boolean isEmptyString(String str){
		// Whitespace-only text also counts as empty.
		return str == null || str.trim().length() <= 0;
	}

	/**
	 * Verifies if string is empty or "null"
	 * @param str String to check.
	 * @return true if str is empty or "null".
	 */
    public static boolean isStringNull(String str) {
        // The text "null" in any case counts too, for example "NULL".
        return isEmptyString(str) || "null".equalsIgnoreCase(str);
    }



    public static String getTestIdAsString(int testId){
        final String testIdStr = String.valueOf(testId);
        // Ids longer than six characters, including the minus sign, return null. For example, 42
        // gives "000042" and 1234567 gives null.
        if(testIdStr.isEmpty() || testIdStr.length() > 6) return null;

        return String.format("%06d", testId);
    }

    public static String getSpectraFileName(long timestamp, int testId, boolean isAvg, int index) {
        // A null id appears as "null" in the name.
        final String testIdStr = getTestIdAsString(testId);
        final String date = new SimpleDateFormat("yyyy_MM_dd_HHmmssSSS", Locale.getDefault()).format(timestamp);
        // index + 1 makes the per-spectrum suffix 1-based.
        return isAvg ? String.format(Locale.getDefault(), "%s_%s%s%s", testIdStr, date, JSON_EXT, GZIP_EXT) :
                String.format(Locale.getDefault(), "%s_%s_%d%s%s", testIdStr, date, (index + 1), JSON_EXT, GZIP_EXT);
    }

    public static String getSpectraCsvFileName(long timestamp, int testId, String spectraType, boolean isRaw){
        // An id of 0 or less leaves the prefix empty, so the name starts with "_".
        final String testIdStr = testId > 0 ? getTestIdAsString(testId) : "";
        final String date = new SimpleDateFormat("yyyy_MM_dd_HHmmssSSS", Locale.getDefault()).format(timestamp);
        return String.format(Locale.getDefault(), "%s_%s%s_%s%s", testIdStr, date, spectraType, isRaw ? "Raw" : "Int", CSV_EXT);
    }

    /**
     * Returns drift correction path
     *
     * @param standardName standard name
     * @param timestamp spectra start time
     * @return formatted path
     */
    public static String getDriftCorrectionSpectraFileName(String standardName, long timestamp, int laserTemp) {
        String dateFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm", java.util.Locale.US).format(timestamp);
        // A negative laserTemp gives a name ending in "Temp=" with no extension.
        return (laserTemp > -1) ? String.format(Locale.US, "%s_%s_Temp=%d%s%s", standardName, dateFormat, laserTemp, CSV_EXT, GZIP_EXT) :
                String.format(Locale.US, "%s_%s_Temp=", standardName, dateFormat);
    }
}
