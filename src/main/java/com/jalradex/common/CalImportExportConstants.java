/*
 * Keys and separator strings for calibration import/export: title, range and algorithm keys, and
 * separators between regions, between keys and values, within region data and between range ends.
 */
package com.jalradex.common;

public class CalImportExportConstants {
    public static final String KEY_TITLE = "title";
    public static final String KEY_RANGE = "range";
    public static final String KEY_ALGORITHM = "algorithm";

    public static final String REGION_SEPARATOR = ";";
    public static final String KEY_VALUE_SEPARATOR = "=";
    public static final String REGION_DATA_SEPARATOR = ":";
    public static final String RANGE_SEPARATOR = "-";
}
