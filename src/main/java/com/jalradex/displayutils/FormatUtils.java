/*
 * Number formatting helpers built on NumberFormat for the default locale.
 */
package com.jalradex.displayutils;

import java.text.NumberFormat;
import java.text.ParseException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormatUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FormatUtils.class.getSimpleName());

    public static String doubleToFormattedString(double val) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        // With grouping off, large values print as plain digits. The default instance still allows
        // at most three fraction digits, so in an English locale 1234.56789 becomes 1234.568.
        numberFormat.setGroupingUsed(false);

        return numberFormat.format(val);
    }

    public static String formatStringNumber(@Nonnull String valueToFormat){
        String formattedValue = valueToFormat;
        try {
            NumberFormat nf = NumberFormat.getInstance();
            Number num = nf.parse(valueToFormat);
            if(num != null){
                formattedValue = num.toString();
            }
        } catch (ParseException e) {
            LOGGER.error("Failed to format value: {} ", e.getMessage());
        }

        // If parsing fails, the input is returned unchanged.
        return formattedValue;
    }
}
