/*
 * Resolves per-beam test times for a calibration standard. The standard's own comma-separated
 * beam-time string is used first, then the beam times from its model's mode configuration, then
 * the fixed "30, 0". getBeamTestTime then parses the chosen string into an int array.
 */
package com.jalradex.utils;

import com.jalradex.StringUtils;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;

import java.util.List;

public class XCalStandardUtils {

    /**
     * Any piece that fails to parse gives null rather than a partial array, and so does a null
     * input, whose NullPointerException is caught. For example, "30, 0" gives {30, 0}, while ""
     * gives null because parseInt("") throws.
     */
    public static int[] getBeamTestTimeFromString(String timeString) {
        try {
            String[] values = timeString.split(",");
            int[] times = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                times[i] = Integer.parseInt(values[i].trim());
            }
            return times;
        } catch (Exception e) {
            return null;
        }

    }

    public static int[] getBeamTestTime(NGXStandard standard) {
        String timeString = getBeamTestTimeString(standard);
        return getBeamTestTimeFromString(timeString);
    }

    public static String getBeamTestTimeString(NGXStandard standard) {
        String beamTimes = standard.getBeamTimes();
        if (StringUtils.isEmptyString(beamTimes)) {
            // No beam times for standard so use the beam times from the
            // model mode configuration
            List<BeamSettings> beamSettings = ((NGXModel) standard.getModel()).getModeConfiguration().getBeamSettings();
            for (int i = 0; i < beamSettings.size(); i++) {
                int time = (int) beamSettings.get(i).getTime();
                if (i == 0) {
                    beamTimes = String.valueOf(time);
                } else {
                    beamTimes += ", " + time;
                }
            }
        }

        // If there are still no beam times, fall back to the defaults
        if (beamTimes == null || beamTimes.isEmpty()) {
            beamTimes = "30, 0";
        }

        return beamTimes;
    }

}
