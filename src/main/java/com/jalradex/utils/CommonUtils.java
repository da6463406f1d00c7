/*
 * Static helpers for reading numbers from text fields and from loosely typed values, using -1 to
 * mean invalid, plus a model unit lookup and an analyzer-type error message. The text-field checks
 * paint the field white on a pattern match and red on failure.
 */
package com.jalradex.utils;

import com.jalradex.BaseFrame;
import com.jalradex.StringUtils;
import com.jalradex.Unit;
import com.jalradex.http.InstrumentInfo;
import com.jalradex.ngdata.model.ICalibrationModel;

import java.awt.Color;
import java.util.regex.Pattern;

import javax.swing.JTextField;

public class CommonUtils {
    /**
     * Accepts unsigned decimals with at least one digit and at most one point, such as "5", ".5",
     * "5." and "12.30". It rejects "", ".", "-1", "1e3" and anything with spaces, so valid input
     * can never parse to -1.
     */
    private static final String POSITIVE_NUMBER = "(^\\d*\\.?\\d*[0-9]+\\d*$)|(^[0-9]+\\d*\\.\\d*$)";

    public static double validatePositiveNumber(JTextField txtField) {
        double value = validatePositiveNumberWithoutColoring(txtField);
        if (value == -1) {
            txtField.setBackground(Color.red);
            return -1;
        }
        return value;
    }

    /**
     * Both bounds are inclusive. For example, with min 1 and max 10, "10" returns 10.0, while
     * "10.5" turns the field red and returns -1.
     */
    public static double validatePositiveNumberInRange(JTextField txtField, int min, int max) {
        double value = validatePositiveNumberWithoutColoring(txtField);
        if (value == -1) {
            txtField.setBackground(Color.red);
            return -1;
        }
        if (value < min || value > max) {
            txtField.setBackground(Color.red);
            return -1;
        }
        return value;
    }

    /**
     * Sets the background only on a match; on a non-match it leaves the colour to the two callers
     * above, which paint it red.
     */
    public static double validatePositiveNumberWithoutColoring(JTextField txtField) {
        Pattern pattern = Pattern.compile(POSITIVE_NUMBER);
        if (pattern.matcher(txtField.getText()).matches()) {
            txtField.setBackground(Color.white);
            return getStringToDouble(txtField.getText());
        }
        return -1;
    }
    
    private static double getStringToDouble(String valStr) {
        try {
            return Double.parseDouble(valStr);
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    /**
     * Falls back to Percent when the model is null or has an empty unit name.
     */
    public static Unit getModelUnit(ICalibrationModel model) {
        return (model != null && !StringUtils.isEmptyString(model.getUnit())) ? Unit.getUnitByName(model.getUnit()) : Unit.Percent;
    }
    
    public static String getAnalyzerTypeErrorMessage(String serial) {
        return serial + " is not JalraDex " + InstrumentInfo.getInstrumentTypeString(BaseFrame.mAnalyzerType);
    }

    /**
     * A value that isn't an Integer is parsed from its text form. "3.5" returns -1, null becomes
     * "null" and returns -1, and "-1" also returns -1, so that result is ambiguous.
     */
    public static int getObjectAsInt(Object value) {
        if (value instanceof Integer) {
            return (Integer) value;
        } else {
            try {
                return Integer.parseInt(getObjectAsString(value));
            } catch (NumberFormatException nfe) {
                return -1;
            }
        }
    }

    /**
     * Non-Double values go through their text form, so Integer 3 gives 3.0. Text
     * Double.parseDouble can't read, including null as "null", gives -1.
     */
    public static double getObjectAsDouble(Object value) {
        if (value instanceof Double) {
            return (Double) value;
        } else {
            try {
                return Double.parseDouble(getObjectAsString(value));
            } catch (NumberFormatException nfe) {
                return -1;
            }
        }
    }

    /**
     * A null value becomes the four-character string "null", not an empty string.
     */
    public static String getObjectAsString(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        return String.valueOf(value);

    }
}
