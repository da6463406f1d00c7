package com.jalradex.ngdata;

/**
 * Items of an energy calibration result. The ordinal is stored as the result item's type, so the
 * order must stay as it is; new kinds go at the end.
 */
public enum CalibrationResultItemType {
    ECalOffset,
    ECalSlope,
    ECalCount,
    ECalFWHM,
    Error;

    /**
     * Returns null for an ordinal that no constant has.
     */
    public static CalibrationResultItemType fromOrdinal(int ordinal) {
        final CalibrationResultItemType[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }
}
