/*
 * Common instrument status fields sent over HTTP; analyzerType selects which subtype the JSON is
 * decoded into.
 */
package com.jalradex.http;

public class InstrumentInfo {

    public static final int LIBZ = 0;
    public static final int XRF = 1;
    public static final int NIR = 2;

    public int analyzerType = LIBZ;
    public String analyzerModel;
    public String instrumentID;
    public boolean analyzerArmed;
    public int apiVersion = 2;
    public boolean analyzerCoolingOn;
    public int schemaVersion;
    public int batteryLevel = -1;
    public boolean isNGX = false;
    public int calDbSchemaVersion;
    public int userDbSchemaVersion;

    /**
     * Maps a type constant to its display label; LIBZ yields "LIBS", and any other unknown value
     * yields null.
     */
    public static String getInstrumentTypeString(int instrType) {
        switch (instrType) {
            case LIBZ:
                return "LIBS";
            case XRF:
                return "XRF";
            case NIR:
                return "NIR";
            default:
                return null;
        }
    }
}
