/*
 * Chooses a display unit for a value held in its dimension's base unit, and turns values into
 * display strings with a unit suffix. getAutoDisplayUnit picks the unit,
 * getUncertaintyDisplayUnitType checks a user's choice against the dimension, and the formatValue
 * overloads convert through Unit.convertFromBaseUnit and pick the decimal count. The state is
 * static and shared: the precision overloads store settings that later calls to the shorter
 * overloads keep reading, and one Locale.US NumberFormat has its fraction digits reset on each
 * call.
 */
package com.jalradex.displayutils;

import com.jalradex.Dimension;
import com.jalradex.Unit;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class UnitTypeFormatter {

    public static final String KEY_DISPLAY_MODE = "display_mode";

    public static final String UNIT_PPM_DISPLAY_STRING = "ppm";
    public static final String UNIT_PPB_DISPLAY_STRING = "ppb";

    /**
     * Values for uiMode; only ALLOY_MODE is tested, so any other value takes the general branch.
     */
    public static final int ALLOY_MODE = 0;
    public static final int DEFAULT_MODE = 1;
    public static final int EMPIRICAL_MODE = 2;


    /*
     * This variable indicate that precision value is auto or not
     */
    private static boolean mIsPrecisionAuto = true;

    /*
     * This variable indicate that precision value if precision is not auto
     */
    private static int mPrecisionValue = 0;


    /**
     * @param value in Dimension Base Unit
     * @param dimension of measurement
     * @param displayUnitType set by user
     * @return Display UnitType
     */
    public static Unit getUncertaintyDisplayUnitType(double value,
                                                     Dimension dimension,
                                                     Unit displayUnitType){
        // The default threshold here is 0.001, tighter than the 0.1 used by the two-argument
        // getAutoDisplayUnit.
        return getUncertaintyDisplayUnitType(value, dimension, displayUnitType, 0.001);
    }

    public static Unit getUncertaintyDisplayUnitType(double value, Dimension dimension, Unit displayUnitType, double conversionThreshold){
        if(dimension == null){
            throw new RuntimeException("Unknown Dimension : " + dimension);
        }

        // A user-chosen unit must belong to the same Dimension instance, compared by reference; a
        // null choice falls through to automatic selection.
        if(displayUnitType != null && dimension != displayUnitType.getDimension()){
            throw new RuntimeException("Dimension " + dimension.mBaseUnit + " different than display unit type " + displayUnitType.getDimension());
        }

        return displayUnitType == null ? getAutoDisplayUnit(value, dimension, conversionThreshold) : displayUnitType;

    }

    /**
     * Locale.US fixes the decimal point, which the Double.parseDouble check in the alloy branch
     * relies on.
     */
    private static final NumberFormat BASE_FORMATER = DecimalFormat.getInstance(Locale.US);
    static{
        BASE_FORMATER.setGroupingUsed(false);
        BASE_FORMATER.setRoundingMode(RoundingMode.HALF_UP);
    }

    /*
     * Get display unit other value from base unit of a dimension
     */

    public static Unit getAutoDisplayUnit(double value, Dimension dimension){
        return getAutoDisplayUnit(value, dimension, 0.1);
    }

    public static Unit getAutoDisplayUnit(double value, Dimension dimension, double conversionThreshold){
        // Values at or above the threshold stay in the base unit; only smaller values go through
        // the search below.
        if (value >= conversionThreshold){
            //use base unit
            return dimension.mBaseUnit;
        }

        //grab all units for this dimension
        Set<Unit> units = new HashSet<Unit>();
        for(Unit u: dimension.mUnits){
            if (u.getDimension() == dimension){ //if matches this dimension
                units.add(u);
            }
        }

        //search for "best" unit
        Unit defaultUnit = dimension.mBaseUnit;
        Unit bestUnit = null;
        List<Unit> validUnits = new ArrayList<Unit>();

        //init default value
        bestUnit = defaultUnit;
        if (!units.isEmpty()){

            for(Unit u: units){
                // A unit qualifies when the converted value is strictly above the threshold; units
                // that fail compete for the largest conversion factor, starting from the base
                // unit. Example with threshold 0.1 and value 0.05: factor 10 gives 0.5 and
                // qualifies, while factor 1 gives 0.05 and does not.
                if (value * u.mConversionFactor > conversionThreshold){
                    //potential unit
                    validUnits.add(u);
                } else {
                    //try to find largest conversion threshold
                    if (u.mConversionFactor > defaultUnit.mConversionFactor) {
                        defaultUnit = u;
                    }
                }

            }
        }

        //check if any preferred units met the threshold
        if (0 != validUnits.size()) {
            // Qualifying units sort in Unit's enum declaration order and the first one wins; if
            // none qualify, the largest-factor fallback is returned.
            Collections.sort(validUnits);
            bestUnit = validUnits.get(0);
        } else {
            //otherwise use default unit
            bestUnit = defaultUnit;
        }

        return bestUnit;
    }




    public static String formatValueMaxPrecision(double valueInBaseUnit, Unit desiredUnit){
        String rtnValue;

        // PPM and PPB get two decimals and other units four; String.format with no Locale uses the
        // default locale's decimal separator.
        if ( desiredUnit.equals(Unit.PPM) || desiredUnit.equals(Unit.PPB)) {
            rtnValue = String.format("%.2f", desiredUnit.convertFromBaseUnit(valueInBaseUnit));
        } else {
            rtnValue = String.format("%.4f", desiredUnit.convertFromBaseUnit(valueInBaseUnit));
        }

        return rtnValue;
    }

    public static String formatValue(double valueInBaseUnit, Unit displayUnitType){
        // Negative values are clamped to 0.
        if(valueInBaseUnit < 0){
            valueInBaseUnit = 0;
        }


        // Passes uiMode 0, which is ALLOY_MODE, and uses whatever precision settings were stored
        // last.
        return formatValue(valueInBaseUnit, displayUnitType, true, 0, false);
    }


    public static String formatValue (double valueInBaseUnit, Unit displayUnitType, int uiMode){
        if(valueInBaseUnit < 0){
            valueInBaseUnit = 0;
        }
        return formatValue(valueInBaseUnit, displayUnitType, true, uiMode, false);
    }


    public static String formatValue(double valueInBaseUnit, Unit displayUnitType, int uiMode,
                                     int precision, boolean isPrecisionAuto) {
        return formatValue(valueInBaseUnit, displayUnitType, uiMode, precision,
                isPrecisionAuto, true, false);
    }

    public static String formatValue(double valueInBaseUnit, Unit displayUnitType, int uiMode,
                                     int precision, boolean isPrecisionAuto, boolean displayAtomicCompUnit,
                                     boolean forUncertainty) {
        // These static fields outlive this call, and every later overload without precision
        // arguments formats with them.
        mPrecisionValue = precision;
        mIsPrecisionAuto = isPrecisionAuto;

        return formatValue(valueInBaseUnit, displayUnitType, displayAtomicCompUnit, uiMode, forUncertainty);
    }

    public static String formatValue(double valueInBaseUnit, Unit displayUnitType, boolean displayAtomicCompUnit,
                                     int uiMode, boolean forUncertainty){
        if(displayUnitType == null){
            throw new RuntimeException("Display Unit Type " + displayUnitType + " format not defined! ");
        }

        int numDecimals = 0;
        boolean isForUncertainty = forUncertainty;

        //special handling for PPB, PPM
        double displayValue = displayUnitType.convertFromBaseUnit(valueInBaseUnit);

        // The formatter is shared, so its rounding mode is set again on each call.
        BASE_FORMATER.setRoundingMode(RoundingMode.HALF_UP);

        String displayPrefix = "";
        String displaySuffix = "";
        switch(displayUnitType){
            case PPB:
            case PPM:
                if(!isForUncertainty){
                    // Outside uncertainty output, a PPM or PPB value below 1 prints as "< 1".
                    // Otherwise values above 10 get no decimals and the rest get one, so with
                    // HALF_UP 5.26 gives 5.3 and 12.6 gives 13. For these units the precision
                    // settings and uiMode are ignored.
                    if(displayValue < 1){
                        displayPrefix = "< ";
                        numDecimals = 0;
                        displayValue = 1;
                    }else{
                        numDecimals = displayValue > 10 ?  0 : 1;
                    }
                }else{
                    numDecimals = displayValue > 10 ?  0 : 1;
                }

                BASE_FORMATER.setMaximumFractionDigits(numDecimals);
                BASE_FORMATER.setMinimumFractionDigits(numDecimals);

                //ppb, ppm should be lowercase
                displaySuffix = displayAtomicCompUnit ?
                        (" " + displayUnitType.mDisplayString.toLowerCase()) : "";


                return displayPrefix + BASE_FORMATER.format(displayValue) + displaySuffix;
            default:
        }

        if (ALLOY_MODE == uiMode) {

            if (!mIsPrecisionAuto){
                numDecimals = mPrecisionValue;
            } else {
                BASE_FORMATER.setMaximumFractionDigits(3);
                BASE_FORMATER.setMinimumFractionDigits(3);


                // The value is rounded to three decimals first, so 99.9996 formats as 100.000 and
                // shows as a whole 100.
                if(Double.parseDouble(BASE_FORMATER.format(displayValue)) == 100) {
                    numDecimals = 0;
                } else if (displayValue > 100 || displayValue < 1) {

                    // Values above 100 or below 1 get three decimals, so 0.4567 shows as 0.457;
                    // values from 1 to 100 get two.
                    numDecimals = 3;
                } else {
                    numDecimals = 2;
                }
            }

        } else {



            if(!mIsPrecisionAuto){
                numDecimals = mPrecisionValue;
            } else {
                // Larger values get fewer decimals: none above 1000, one above 100, otherwise two.
                if(displayValue > 1000){
                    numDecimals = 0;
                }
                else if(displayValue > 100){
                    numDecimals = 1;
                }
                else{
                    numDecimals = 2;
                }
            }

        }

        // A positive uncertainty smaller than one step at the chosen precision is raised to that
        // step so it never prints as zero; for example, 0.004 with two decimals prints 0.01.
        // Precisions above 4 get no floor.
        if(forUncertainty && displayValue > 0){
            if(numDecimals == 4 && displayValue < 0.0001){
                displayValue = 0.0001;
            }
            else if(numDecimals == 3 && displayValue < 0.001){
                displayValue = 0.001;
            }
            else if(numDecimals == 2 && displayValue < 0.01){
                displayValue = 0.01;
            }
            else if(numDecimals == 1 && displayValue < 0.1){
                displayValue = 0.1;
            }
            else if(numDecimals == 0 && displayValue < 1){
                displayValue = 1;
            }
        }

        BASE_FORMATER.setMaximumFractionDigits(numDecimals);
        BASE_FORMATER.setMinimumFractionDigits(numDecimals);
        // A percent suffix is attached directly, as 12.34%, while other units get a space before
        // their display string.
        displaySuffix = displayAtomicCompUnit ?
                (displayUnitType.mDisplayString.equals("%") ?
                        displayUnitType.mDisplayString :
                        " " + displayUnitType.mDisplayString) :
                "";

        return BASE_FORMATER.format(displayValue) + displaySuffix;
    }

}
