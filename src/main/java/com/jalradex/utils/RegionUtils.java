/*
 * Static helpers for EmpiricalCurveRegion objects. Two fixed tables map each algorithm class to a
 * shorthand and a display name. The naming methods build labels from the region's element or name
 * plus the midpoint of its range, which the code treats as electron-volts. getRegionParams and
 * setRegionParams turn a region's settings into a string map and back. That round trip depends on
 * shared conventions: the class travels as its display name, Min and Max as keV text with a dot
 * decimal point, and the SGolayParams array as bracketed text that Gson can parse.
 * doRegionsMeetRequirements checks a set of regions against the model before quant.
 */
package com.jalradex.utils;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalradex.AtomicElement;
import com.jalradex.EmissionLine;
import com.jalradex.MainFrame;
import com.jalradex.RegionCalc;
import com.jalradex.RegionCalcUtils;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.InverseMatrixParams;
import com.jalradex.ngdata.InverseMatrixSetup;
import com.jalradex.ngdata.NGXModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.measure.converter.UnitConverter;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.StringUtils;

public class RegionUtils {
    /**
     * Keys of the map built by getRegionParams and read by setRegionParams; both methods must use
     * the same strings for a setting to survive the round trip.
     */
    public static final String BASELINE_SUBTRACTION = "BaseLineSubtraction";
    public static final String REGION_FACTOR = "Factor";
    public static final String REGION_MIN = "Min";
    public static final String REGION_MAX = "Max";
    public static final String REGION_NAME = "Name";
    public static final String REGION_SAMPLE_RATE = "SampleRate";
    public static final String SGOLAY_PARAMS = "SGolayParams";
    public static final String REGION_ELEMENT = "Element";

    /**
     * Classes left out of getRegionAlgorithmDisplayNames. They remain in both name tables, so
     * their names can still be shown and getRegionAlgorithmActualName can still resolve them.
     */
    public static final Collection<EmpiricalCurveRegion.EmpiricalCurveRegionClass> UNUSED_ALGORITHMS =
        List.of(
            EmpiricalCurveRegion.EmpiricalCurveRegionClass.UNUSED_FP_INTENSITY_VALUE,
            EmpiricalCurveRegion.EmpiricalCurveRegionClass.UNUSED_COMPTON_INTENSITY_VALUE,
            EmpiricalCurveRegion.EmpiricalCurveRegionClass.UNUSED_RAYLEIGH_INTENSITY_VALUE,
            EmpiricalCurveRegion.EmpiricalCurveRegionClass.INTEGRATION_REGION,
            EmpiricalCurveRegion.EmpiricalCurveRegionClass.SIMPLE_INTENSITY_VALUE
        );

    /**
     * Guava's ImmutableMap keeps insertion order and rejects a duplicate key when build() runs.
     * getDetailedName appends these short tags to its labels.
     */
    public static final Map<EmpiricalCurveRegion.EmpiricalCurveRegionClass, String> ALGORITHM_SHORTHAND_NAME_MAP
            = new ImmutableMap.Builder<EmpiricalCurveRegion.EmpiricalCurveRegionClass, String>()
                    .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.SIMPLE_INTENSITY_VALUE, "PA-B")
                    .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.SIMPLE_INTENSITY_VALUE_V2, "PA-B-V2")
                    .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.SGOLAY_INTENSITY, "SG")
                    .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.SGOLAY_BASELINE, "SG-B")
                    .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.ONE_INTENSITY_VALUE, "One")
                    .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.LOCAL_POWER_INTENSITY_VALUE, "Total Count Rate")
                    .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.DECONVOLUTION_INTENSITY_VALUE, "Deconvolved")
                    .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.INTEGRATION_REGION, "IntegrationRegion")
                    .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.INTEGRATION_REGION_V2, "IntegrationRegionV2")
                    .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.ABS_INTEGRATION_REGION, "Abs IntegrationRegion")
                    .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.UNUSED_FP_INTENSITY_VALUE, "FP")
                    .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.UNUSED_COMPTON_INTENSITY_VALUE, "Compton")
                    .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.UNUSED_RAYLEIGH_INTENSITY_VALUE, "Rayleigh")
                    .build();

    /**
     * Iteration follows the put order. That order sets the order of getRegionAlgorithmDisplayNames
     * and which key getRegionAlgorithmActualName finds first. Values must stay unique for the
     * reverse lookup to be one-to-one.
     */
    public static final Map<EmpiricalCurveRegion.EmpiricalCurveRegionClass, String> ALGORITHM_DISPLAY_NAME_MAP
            = new ImmutableMap.Builder<EmpiricalCurveRegion.EmpiricalCurveRegionClass,String>()
            .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.SIMPLE_INTENSITY_VALUE,"Peak Area minus Baseline")
            .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.SIMPLE_INTENSITY_VALUE_V2,"Peak Area minus Baseline - Version 2")
            .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.SGOLAY_INTENSITY,"SGOLAY with absolute values")
            .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.SGOLAY_BASELINE,"SGOLAY minus Baseline")
            .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.ONE_INTENSITY_VALUE,"One")
            .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.LOCAL_POWER_INTENSITY_VALUE,"Total Count Rate")
            .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.DECONVOLUTION_INTENSITY_VALUE,"Deconvolution")
            .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.INTEGRATION_REGION,"IntegrationRegion")
            .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.INTEGRATION_REGION_V2,"IntegrationRegion - Version 2")
            .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.ABS_INTEGRATION_REGION,"Absolute IntegrationRegion")
            .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.UNUSED_FP_INTENSITY_VALUE,"FP")
            .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.UNUSED_COMPTON_INTENSITY_VALUE,"Compton")
            .put(EmpiricalCurveRegion.EmpiricalCurveRegionClass.UNUSED_RAYLEIGH_INTENSITY_VALUE,"Rayleigh")
            .build();

    /**
     * Any exception from parsing, for example a name that is not an emission line, becomes null.
     * Callers then fall back to using the region's own name text.
     */
    public static final AtomicElement getElement(String regionName) {
        try {
            EmissionLine line = EmissionLine.parse(regionName);
            return line.element;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each call builds a new RegionCalc from the region and hands back a fresh RegionCalcWrapper
     * around it; no calculation is shared between calls.
     */
    public static final IRValueEval.IntensityValueLoader NGX_INTENSITY_VALUE_LOADER = (region) -> {
       final RegionCalc calc = RegionCalcUtils.from(region);
       return new RegionCalcWrapper(calc);
    };

    /**
     * The One and Total Count Rate classes get fixed labels and never touch the range. Every other
     * class needs a non-null range, because the midpoint is read before any other check.
     */
    public static String getShortName(EmpiricalCurveRegion region) {
        final EmpiricalCurveRegion.EmpiricalCurveRegionClass algorithm = region.getRegionClass();
        if (algorithm == EmpiricalCurveRegion.EmpiricalCurveRegionClass.ONE_INTENSITY_VALUE) {
            return "One";
        }
        if (algorithm == EmpiricalCurveRegion.EmpiricalCurveRegionClass.LOCAL_POWER_INTENSITY_VALUE) {
            return "Total Count Rate";
        }
        final Unit unit = SI.KILO(NonSI.ELECTRON_VOLT);
        final UnitConverter unitConverter = NonSI.ELECTRON_VOLT.getConverterTo(unit);
        // The midpoint in eV is converted to keV. Example: a range of 6300 to 6500 gives 6400 eV,
        // which becomes 6.4.
        final double midValue = unitConverter.convert((region.getRange().getMinimum() + region.getRange().getMaximum()) / 2);

        // For integration regions, the first word of a multi-word name becomes the prefix, so "Rh
        // Compton" with a 20.1 keV midpoint gives "Rh 20.1". A single-word or empty name falls
        // back to "Compton 20.1".
        if (algorithm == EmpiricalCurveRegion.EmpiricalCurveRegionClass.INTEGRATION_REGION
         || algorithm == EmpiricalCurveRegion.EmpiricalCurveRegionClass.INTEGRATION_REGION_V2) {
            final String existingName = region.getName();
            final boolean containsSpace = !StringUtils.isEmpty(existingName) && existingName.contains(" ");
            if (containsSpace) {
                // String.format uses the default locale here, so the decimal separator can be a
                // comma on some systems.
                return String.format("%s %.1f", existingName.split(" ")[0], midValue);
            }
            return String.format("Compton %.1f", midValue);
        }

        final String name;
        // An element parsed from the name takes priority, giving for example "Fe 6.4". Otherwise
        // the name itself must be non-null, because it is split without a check.
        final AtomicElement element = getElement(region.getName());
        if (element != null) {
            name = String.format("%s %.1f", element.symbol, midValue);
        } else {
            final String[] nameString = region.getName().split(" ");
            if (nameString.length >= 2) {
                name = String.format("%s %.1f", nameString[0], midValue);
            } else {
                name = String.format("%.1f", midValue);
            }
        }

        // Trimming matters when the name starts with a space. Splitting " x" gives an empty first
        // word, so the format yields " 6.4", which trims to "6.4".
        return name.trim();
    }

    /**
     * Unlike getShortName, no unit conversion happens here. A Fe region over 6300 to 6500 with
     * class SGOLAY_INTENSITY gives "Fe 6400.0 SG". Any exception, such as a null range, returns an
     * empty string.
     */
    public static String getDetailedName(EmpiricalCurveRegion region){
        try {
            if (region.getRegionClass() == EmpiricalCurveRegion.EmpiricalCurveRegionClass.ONE_INTENSITY_VALUE){
                return "One";
            }
            final double midValue = (region.getRange().getMinimum() + region.getRange().getMaximum()) / 2;
            final String algorithmShortHand = ALGORITHM_SHORTHAND_NAME_MAP.get(region.getRegionClass());
            final String name;
            final AtomicElement element = getElement(region.getName());
            if (element != null) {
                name = String.format("%s %.1f %s", element.symbol, midValue, algorithmShortHand);
            } else {
                name = String.format("%.1f %s", midValue, algorithmShortHand);
            }
            return name.trim();
        } catch(Exception ex){
            return "";
        }
    }

    /**
     * Matching is by exact, case-sensitive name and stops at the first hit. Each existing region's
     * name must be non-null. The dialog appears only when displayMessage is true; the result is
     * the same either way.
     */
    public static boolean isNewRegionDuplicate(Collection<EmpiricalCurveRegion> regions, EmpiricalCurveRegion newRegion, boolean displayMessage) {
        for (EmpiricalCurveRegion r : regions) {
            if (r.getName().equals(newRegion.getName())) {
                if (displayMessage) {
                    JOptionPane.showMessageDialog(MainFrame.mLayeredPane, "A region of the same name already exists.");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The collection passed in is changed in place, and that same instance is returned.
     * Collection.remove drops at most one element equal to the region.
     */
    public static Collection<EmpiricalCurveRegion> getRegionRemovedList(Collection<EmpiricalCurveRegion> regions, EmpiricalCurveRegion region) {
        regions.remove(region);
        return regions;
    }

    /**
     * A LinkedHashMap keeps the keys in insertion order. A null region gives an empty map, and a
     * null range or curve just omits those keys.
     */
    public static Map<String, String> getRegionParams(EmpiricalCurveRegion region) {
        Map<String, String> params = new LinkedHashMap<>();
        if (region == null){
            return params;
        }
        final String algorithmName = RegionUtils.getRegionAlgorithmDisplayName(region.getRegionClass());
        // The Name entry holds the algorithm's display name, not the region's own name;
        // setRegionParams maps it back to the class.
        params.put(RegionUtils.REGION_NAME, algorithmName);
        if (region.getRange() != null) {
            // Locale.ROOT forces a dot decimal point so Double.parseDouble in setRegionParams can
            // read the text back. For example, 6400 eV is written as "6.40".
            params.put(RegionUtils.REGION_MIN, String.format(Locale.ROOT, "%.2f", region.getRange().getMinimum() / 1000));
            params.put(RegionUtils.REGION_MAX, String.format(Locale.ROOT, "%.2f", region.getRange().getMaximum() / 1000));
        }
        params.put(RegionUtils.REGION_FACTOR, String.valueOf(region.getFactor()));
        params.put(RegionUtils.BASELINE_SUBTRACTION, String.valueOf(region.isBaselineSubtraction()));
        params.put(RegionUtils.REGION_SAMPLE_RATE, String.valueOf(region.getSampleRate()));
        if (region.getCurve() != null) {
            // The curve stores an atomic number, and the map carries the element symbol for it.
            params.put(RegionUtils.REGION_ELEMENT, AtomicElement.getElementByAtomicNum(region.getCurve().getAtomicElement()).symbol);
        }
        final int[] sgolayParams = region.getSgolayParams();
        if (sgolayParams != null) {
            // Arrays.toString yields text like "[5, 2]", which is also a valid JSON array for the
            // Gson read in setRegionParams.
            params.put(RegionUtils.SGOLAY_PARAMS, Arrays.toString(sgolayParams));
        }

        return params;
    }

    /**
     * Only keys present in the map are applied; every other setting is left as it was. Bad numbers
     * throw NumberFormatException, and an unknown Name throws RuntimeException. Steps already
     * applied before a failure stay applied.
     */
    public static void setRegionParams(EmpiricalCurveRegion region, Map<String, String> params) {
        if (region == null || params == null) {
            return;
        }
        if (params.containsKey(RegionUtils.REGION_NAME)) {
            EmpiricalCurveRegion.EmpiricalCurveRegionClass regionClass = getRegionAlgorithmActualName(params.get(RegionUtils.REGION_NAME));
            region.setRegionClass(regionClass);
        }
        // Both keys must be present for the range to change. If either value is null, the range is
        // cleared.
        if (params.containsKey(RegionUtils.REGION_MIN) && params.containsKey(RegionUtils.REGION_MAX)) {
            final String regionMin = params.get(RegionUtils.REGION_MIN);
            final String regionMax = params.get(RegionUtils.REGION_MAX);
            if (regionMin != null && regionMax != null) {
                double min = Double.parseDouble(regionMin);
                double max = Double.parseDouble(regionMax);
                // values below 1000 are taken as keV and scaled to eV
                Range<Double> regionRange = Range.between(min < 1000 ? min * 1000 : min, max < 1000 ? max * 1000 : max);
                region.setRange(regionRange);
            } else {
                region.setRange(null);
            }
        }
        if (params.containsKey(REGION_SAMPLE_RATE)) {
            region.setSampleRate(Double.parseDouble(params.get(REGION_SAMPLE_RATE)));
        }
        if (params.containsKey(REGION_FACTOR)) {
            region.setFactor(Double.parseDouble(params.get(REGION_FACTOR)));
        }
        if (params.containsKey(RegionUtils.BASELINE_SUBTRACTION)) {
            region.setBaselineSubtraction(Boolean.parseBoolean(params.get(RegionUtils.BASELINE_SUBTRACTION)));
        }
        if (params.containsKey(REGION_ELEMENT)) {
            // The region must already have a curve, and the symbol must resolve to an element.
            region.getCurve().setAtomicElement(AtomicElement.getElementBySymbol(params.get(REGION_ELEMENT)).atomicNumber);
        }
        if (params.containsKey(RegionUtils.SGOLAY_PARAMS)) {
            final String value = params.get(RegionUtils.SGOLAY_PARAMS);
            final Gson gson = new GsonBuilder().create();
            // Gson parses the bracketed text, for example "[5, 2]", into a two-element int array.
            final int[] sgolayParams = gson.fromJson(value, int[].class);
            region.setSgolayParams(sgolayParams);
        }
    }

    /**
     * A class missing from the table yields null.
     */
    public static String getRegionAlgorithmDisplayName(EmpiricalCurveRegion.EmpiricalCurveRegionClass algorithm) {
        return ALGORITHM_DISPLAY_NAME_MAP.get(algorithm);
    }

    /**
     * This does a linear search over the display values in put order. A null or unknown name
     * matches nothing and throws.
     */
    public static EmpiricalCurveRegion.EmpiricalCurveRegionClass getRegionAlgorithmActualName(final String displayName) {
        for (Map.Entry<EmpiricalCurveRegion.EmpiricalCurveRegionClass, String> entry : ALGORITHM_DISPLAY_NAME_MAP.entrySet()) {
            if (entry.getValue().equals(displayName)) {
                return entry.getKey();
            }
        }
        throw new RuntimeException("Could not find regionClass with displayName: " + displayName);
    }

    /**
     * Only classes outside UNUSED_ALGORITHMS are listed. With the current tables that is eight of
     * the thirteen names, in table order.
     */
    public static String[] getRegionAlgorithmDisplayNames() {
        final List<String> displayNames = new ArrayList<>();
        for (Map.Entry<EmpiricalCurveRegion.EmpiricalCurveRegionClass,String> entry: ALGORITHM_DISPLAY_NAME_MAP.entrySet()) {
            if (!UNUSED_ALGORITHMS.contains(entry.getKey())) {
                displayNames.add(entry.getValue());
            }
        }
        return displayNames.toArray(new String[0]);
    }

    /**
     * Only deconvolution regions need an inverse matrix setup for the current beam.
     */
    public static boolean regionRequiresImSetup(EmpiricalCurveRegion.EmpiricalCurveRegionClass regionClass) {
        return regionClass == EmpiricalCurveRegion.EmpiricalCurveRegionClass.DECONVOLUTION_INTENSITY_VALUE;
    }

    /**
     * Seven classes need a range; the remaining classes are checked only for an inverse matrix
     * setup, or not at all.
     */
    public static boolean regionRequiresRange(EmpiricalCurveRegion.EmpiricalCurveRegionClass regionClass) {
        return regionClass == EmpiricalCurveRegion.EmpiricalCurveRegionClass.ABS_INTEGRATION_REGION
            || regionClass == EmpiricalCurveRegion.EmpiricalCurveRegionClass.SGOLAY_INTENSITY
            || regionClass == EmpiricalCurveRegion.EmpiricalCurveRegionClass.INTEGRATION_REGION_V2
            || regionClass == EmpiricalCurveRegion.EmpiricalCurveRegionClass.INTEGRATION_REGION
            || regionClass == EmpiricalCurveRegion.EmpiricalCurveRegionClass.SGOLAY_BASELINE
            || regionClass == EmpiricalCurveRegion.EmpiricalCurveRegionClass.SIMPLE_INTENSITY_VALUE_V2
            || regionClass == EmpiricalCurveRegion.EmpiricalCurveRegionClass.SIMPLE_INTENSITY_VALUE;
    }
    /**
     * check for valid range params and valid inverse matrix setup params.
     * @return true if at least one region is enabled and that all of the regions meet the requirements to do quant.
     */
    public static boolean doRegionsMeetRequirements(Collection<EmpiricalCurveRegion> regions, NGXModel model, int curveIndex, StringBuilder sb) {
        // A null or empty collection fails without adding any message to sb.
        if (regions == null || regions.size() == 0) {
            return false;
        }

        // The setup is looked up at the first enabled deconvolution region and reused for later
        // ones. If no setup matched, the search repeats for each later deconvolution region.
        InverseMatrixSetup inverseMatrixSetup = null;
        boolean isOneRegionEnabled = false;
        for (EmpiricalCurveRegion region : regions) {
            // Disabled regions are skipped entirely and never cause a failure.
            if (!region.isDisabled()) {
                isOneRegionEnabled = true;
                if (regionRequiresRange(region.getRegionClass())) {
                    Range<Double> regionRange = region.getRange();
                    // A range whose minimum is greater than or equal to its maximum fails, for
                    // example 6400 to 6400.
                    if (regionRange == null || regionRange.getMinimum() >= regionRange.getMaximum()) {
                        sb.append("Region ").append(region.getName()).append(" range is invalid ");
                        return false; // if range is required and is null or invalid return always.
                    }
                } else if (regionRequiresImSetup(region.getRegionClass())) {
                    boolean paramFound = false;
                    if (inverseMatrixSetup == null) {
                        final Collection<InverseMatrixSetup> setups = model.getInverseMatrixSetups();
                        // The loop does not stop at a match, so the last setup whose beam index
                        // equals curveIndex wins.
                        for (InverseMatrixSetup setup : setups) {
                            if (setup.getBeamIndex() == curveIndex) {
                                inverseMatrixSetup = setup;
                            }
                        }

                    }
                    if (inverseMatrixSetup != null) {
                        final Collection<InverseMatrixParams> params = inverseMatrixSetup.getParams();
                        if (params != null) {
                            for (InverseMatrixParams param : params) {
                                // The match compares the param's element with the region's curve
                                // atomic number, so every deconvolution region needs a curve.
                                if (param.getElement() == region.getCurve().getAtomicElement()) {
                                    paramFound = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!paramFound) {
                        sb.append("Region ").append(region.getName()).append(" does not have an inverse matrix param ");
                        return false;
                    }
                }
            }
        }

        // This is reached only when no enabled region failed. It is still false when every region
        // is disabled, and in that case sb stays untouched.
        return isOneRegionEnabled;
    }
}
