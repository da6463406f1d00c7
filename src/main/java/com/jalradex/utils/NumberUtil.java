package com.jalradex.utils;

/**
 * Running minimum and maximum that start from NaN, meaning "no value yet".
 */
public final class NumberUtil {

    /** value when current is NaN, otherwise the smaller of the two. */
    public static double expandMinIfNecessary(double current, double value) {
        return Double.isNaN(current) || value < current ? value : current;
    }

    /** value when current is NaN, otherwise the larger of the two. */
    public static double expandMaxIfNecessary(double current, double value) {
        return Double.isNaN(current) || value > current ? value : current;
    }

    private NumberUtil() {}
}
