package com.jalradex.displayutils;

import java.text.DecimalFormat;

/**
 * Gold conversion/display utils.
 */
public class KaratUtils {

    /**
     * 24 karat is pure gold, so the percentage is multiplied by 24/100. For example, 75% gives 18
     * karat.
     */
    private static final double KARAT_MULTIPLIER = .24;
    public static final int DEFAULT_KARAT_PRECISION = 2;

    /**
     * Get gold karat value from concentration percentage.
     * @param concentration concentration as percentage
     * @param precision number of decimal places to show
     * @return formatted karat value
     */
    public static String getKaratValue(double concentration, int precision) {
        // Produces exactly precision decimals, e.g. 18 at precision 2 gives "18.00".
        return roundKaratValue(getKaratValue(concentration), precision);
    }

    /**
     * Get gold karat value from concentration percentage.
     * @param concentration concentration as percentage
     * @return double gold karat value
     */
    public static double getKaratValue(double concentration){
        return concentration * KARAT_MULTIPLIER;
    }

    /**
     * Round gold karat value to the given decimal point.
     * @param karatValue karat value to round
     * @param precision number of decimal places to show
     * @return formatted karat value
     */
    private static String roundKaratValue(double karatValue, int precision){
        // The default-locale DecimalFormat groups thousands and rounds half-even by default, so
        // separators depend on the device locale.
        DecimalFormat formatter = new DecimalFormat();
        formatter.setMinimumFractionDigits(precision);
        formatter.setMaximumFractionDigits(precision);
        return formatter.format(karatValue);
    }

}
