/*
 * Formats latitude and longitude as degrees, minutes and seconds with a hemisphere letter, and
 * prints full coordinates for logs only in debug mode. The three public DMS methods share one
 * private converter that works on the absolute value, while the sign becomes N/S or E/W.
 */
package com.jalradex.displayutils;

import java.util.Locale;

public class LocationUtils {
    public static final String OBFUSCATED_LOCATION = "***/***/***";

    public static String convertDegToDms(double lat, double lon) {
        String latitudeDMS = convertDecimalDegreesToDegreesMinutesAndSeconds(lat);
        String longitudeDMS = convertDecimalDegreesToDegreesMinutesAndSeconds(lon);

        // A value of exactly 0 is labelled N or E.
        return String.format(Locale.getDefault(), "%s%s / %s%s", latitudeDMS, lat >= 0 ? "N" : "S",
                                                                 longitudeDMS, lon >= 0 ? "E" : "W");
    }

    public static String convertLatitudeDegToDms(double lat) {
        String latitudeDMS = convertDecimalDegreesToDegreesMinutesAndSeconds(lat);

        return String.format(Locale.getDefault(), "%s%s", latitudeDMS, lat >= 0 ? "N" : "S");
    }

    public static String convertLongitudeDegToDms(double lon) {
        String longitudeDMS = convertDecimalDegreesToDegreesMinutesAndSeconds(lon);

        return String.format(Locale.getDefault(), "%s%s", longitudeDMS, lon >= 0 ? "E" : "W");
    }

    private static String convertDecimalDegreesToDegreesMinutesAndSeconds(double coordinate) {
        double coord = Math.abs(coordinate); //absolute value
        // Each part is truncated, not rounded: -33.8688 gives 33 degrees, then 0.8688*60=52.128
        // gives 52 minutes, then 0.128*60=7.68 gives 7 seconds.
        int degrees = (int) Math.floor(coord);
        double coordSeconds = (coord - degrees) * 60;
        int minutes = (int) Math.floor(coordSeconds);
        int seconds = (int) Math.floor((coordSeconds - minutes) * 60);
        return String.format(Locale.getDefault(), "%s\u00b0%s\'%s\'\'", degrees, minutes, seconds);
    }

    public static String formatLocationForLog(boolean isDebug, double lattitude, double longitude, double altitude) {
        // In debug mode each value prints with six decimals in the US locale, joined by slashes;
        // otherwise the fixed placeholder constant is returned and no position is written.
        if (isDebug) {
            String lat = String.format(Locale.US, "%.6f", lattitude);
            String longi = String.format(Locale.US, "%.6f", longitude);
            String alt = String.format(Locale.US, "%.6f", altitude);

            return String.format(Locale.US, "%s/%s/%s", lat, longi, alt);
        }

        return OBFUSCATED_LOCATION;
    }
}
