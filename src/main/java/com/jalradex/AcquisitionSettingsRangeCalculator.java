/*
 * Works out the allowed range of one acquisition setting from laser pulse limits and raster size.
 * Callers set the inputs through the setters, which only store values, then call getSettingRange.
 * The upper bound of each setting is capped by how many laser pulses remain once the other
 * settings are reserved at every raster position.
 */
package com.jalradex;

import org.apache.commons.lang3.Range;

public class AcquisitionSettingsRangeCalculator {

    private static final int RASTER_LOCATIONS_RANGE_LOWER = 1;
    private static final int CLEANING_PULSES_RANGE_LOWER = 0;
    private static final int CLEANING_PULSES_RANGE_UPPER = 100;
    private static final int DATA_PULSES_RANGE_LOWER = 1;
    private static final int DATA_PULSES_RANGE_UPPER = 1024;
    private static final int DATA_PULSES_RANGE_UPPER_10HZ = 5000;

    public enum Setting {

        CLEANING_PULSES,
        DATA_PULSES,
        NUMBER_RASTER_POSITIONS

    }

    private boolean mLaserPulseRateGreaterThan10Hz;
    private int mMaxLaserPulses;

    private int mRasterRows;
    private int mRasterCols;

    private int mNumRasterPos;
    private int mNumDataPulses;
    private int mNumCleaningPulses;
    private int mNumPreBurnPulses;

    public void setLaserPulseRateGreaterThan10Hz(boolean pulseRateGt10Hz) {
        mLaserPulseRateGreaterThan10Hz = pulseRateGt10Hz;
    }

    public void setMaxLaserPulses(int maxLaserPulses) {
        mMaxLaserPulses = maxLaserPulses;
    }

    public void setRasterRows(int rasterRows) {
        mRasterRows = rasterRows;
    }

    public void setRasterCols(int rasterCols) {
        mRasterCols = rasterCols;
    }

    public void setNumRasterPos(int numRasterPos) {
        mNumRasterPos = numRasterPos;
    }

    public void setNumDataPulses(int numDataPulses) {
        mNumDataPulses = numDataPulses;
    }

    public void setNumCleaningPulses(int numCleaningPulses) {
        mNumCleaningPulses = numCleaningPulses;
    }

    public void setNumPreBurnPulses(int numPreBurnPulses) {
        mNumPreBurnPulses = numPreBurnPulses;
    }

    /**
     * Gives the pulses left per raster position after reserving pre-burn plus reservedPulses at
     * each one, floored at zero. E.g. max 1000, 4 positions, pre-burn 5, reserved 20: 4*25 = 100
     * reserved, 900 left, 225 per position. mNumRasterPos must be nonzero or the division throws
     * ArithmeticException.
     */
    private int calcNumAvailablePulses(int reservedPulses) {

        int numAvailPulses = 0;

        int numReservedPulses = mNumRasterPos * (mNumPreBurnPulses + reservedPulses);
        if (numReservedPulses < mMaxLaserPulses) {
            numAvailPulses = mMaxLaserPulses - numReservedPulses;
        }

        return (numAvailPulses / mNumRasterPos);
    }

    public Range<Integer> getSettingRange(Setting setting) {

        Range<Integer> settingRange = null;

        switch (setting) {
            case CLEANING_PULSES: {
                int numAvailCleaningPulses = calcNumAvailablePulses(mNumDataPulses);

                // if numAvailCleaningPulses is less that the max, set to that value instead...
                int maxCleaningPulses = Math.min(numAvailCleaningPulses, CLEANING_PULSES_RANGE_UPPER);

                // With the example above the range is 0..100, since the 100-pulse cap is below the
                // 225 pulses available.
                settingRange = Range.between(CLEANING_PULSES_RANGE_LOWER, maxCleaningPulses);
            } break;

            case DATA_PULSES: {
                int numAvailDataPulses = calcNumAvailablePulses(mNumCleaningPulses);

                // Uses 1024 as the cap when the pulse rate is above 10 Hz and 5000 otherwise.
                int dataPulsesUpper = mLaserPulseRateGreaterThan10Hz ? DATA_PULSES_RANGE_UPPER : DATA_PULSES_RANGE_UPPER_10HZ;
                int maxDataPulses = Math.min(numAvailDataPulses, dataPulsesUpper);

                settingRange = Range.between(DATA_PULSES_RANGE_LOWER, maxDataPulses);
            } break;

            case NUMBER_RASTER_POSITIONS: {
                int maxRasterPositions = mRasterCols * mRasterRows;
                int numTotalPulses = maxRasterPositions * (mNumPreBurnPulses + mNumCleaningPulses + mNumDataPulses);

                // Computed even when it is not used, so the pulse sum per position must be
                // nonzero. E.g. a 3x4 raster with 5+10+20 pulses needs 12*35 = 420, which fits in
                // 1000, so the upper is 12; with a 300-pulse limit it is 300/35 = 8.
                int numAvailRasterLocations = mMaxLaserPulses / (mNumPreBurnPulses + mNumCleaningPulses + mNumDataPulses);

                int numRasterLocationsUpper = numTotalPulses <= mMaxLaserPulses ? maxRasterPositions : numAvailRasterLocations;
                settingRange = Range.between(RASTER_LOCATIONS_RANGE_LOWER, numRasterLocationsUpper);
            } break;
        }

        return settingRange;
    }
}
