/*
 * Lists spectrometer types and maps each of the seven to the application types it supports; the
 * two static methods check a pairing and look up a type by name.
 */
package com.jalradex;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum SpectrometerTypes {
    A, Q, T, QA, KL, KLA, KLP;

    /**
     * Filled once at class load through an anonymous HashMap subclass; the lists from
     * Arrays.asList are fixed-size, but the map itself can still be changed.
     */
    public static final Map<SpectrometerTypes, List<ApplicationType>> AVAILABLE_APP_TYPE_PER_SPECTROMETER =
        new HashMap<SpectrometerTypes, List<ApplicationType>>() {{
            put(A, Arrays.asList(ApplicationType.CarbonSi, ApplicationType.Pipeline));
            put(Q, Arrays.asList(ApplicationType.Alloy, ApplicationType.AlloyAirburn));
            put(T, Arrays.asList(ApplicationType.Geochem));
            put(QA, Arrays.asList(ApplicationType.Alloy, ApplicationType.Carbon, ApplicationType.Pipeline));
            put(KL, Arrays.asList(ApplicationType.AlloyPlus, ApplicationType.AlloyAirburnPlus, ApplicationType.Geochem));
            put(KLA, Arrays.asList(ApplicationType.AlloyPlus, ApplicationType.CarbonPlus, ApplicationType.Pipeline));
            put(KLP, Arrays.asList(ApplicationType.Geochem));
        }};

    /**
     * Returns false when either argument is null or the type has no list or an empty one;
     * otherwise it tests list membership, so KL with Geochem gives true.
     */
    public static boolean doesSpectrometerTypeCorrespondToAppType(ApplicationType appType, SpectrometerTypes spectrometerType) {
        if (appType == null || spectrometerType == null) {
            return false;
        }

        List<ApplicationType> applicableTypes = AVAILABLE_APP_TYPE_PER_SPECTROMETER.get(spectrometerType);
        boolean doCorrespond = false;
        if (applicableTypes != null && !applicableTypes.isEmpty()) {
            doCorrespond = applicableTypes.contains(appType);
        }
        return doCorrespond;
    }

    /**
     * Matches ignoring case, so "kla" finds KLA; returns null when nothing matches, including for
     * a null name.
     */
    public static SpectrometerTypes getSpectrometerTypeByName(String name) {
        SpectrometerTypes resType = null;
        for (SpectrometerTypes type : SpectrometerTypes.values()) {
            if (type.name().equalsIgnoreCase(name)) {
                resType = type;
                break;
            }
        }
        return resType;
    }
}
