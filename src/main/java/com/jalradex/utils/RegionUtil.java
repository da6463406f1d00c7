package com.jalradex.utils;

import com.jalradex.AtomicElement;
import com.jalradex.XRFLine;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.EmpiricalCurveRegion;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Range;

/**
 * Static factories for EmpiricalCurveRegion instances and for filling the numerator and
 * denominator of intensity ratio curves.
 */
public final class RegionUtil {

    /**
     * @return region that has intensity value as one. used for raw rate or raw counts depending on where it's placed in the ir ratio options
     */
    public static EmpiricalCurveRegion getOneRegion() {
        EmpiricalCurveRegion oneRegion = new EmpiricalCurveRegion();
        oneRegion.setRegionClass(EmpiricalCurveRegion.EmpiricalCurveRegionClass.ONE_INTENSITY_VALUE);
        oneRegion.setName(RegionUtils.getRegionAlgorithmDisplayName(oneRegion.getRegionClass()));
        return oneRegion;
    }

    /**
     * @return region that has intensity value that is the sum of all spectrum counts at sample rate for LIBS and as is for XRF
     */
    public static EmpiricalCurveRegion getTotalCountRateRegion() {
        EmpiricalCurveRegion totalCountRegion = new EmpiricalCurveRegion();
        totalCountRegion.setRegionClass(EmpiricalCurveRegion.EmpiricalCurveRegionClass.LOCAL_POWER_INTENSITY_VALUE);
        totalCountRegion.setName(RegionUtils.getRegionAlgorithmDisplayName(totalCountRegion.getRegionClass()));
        return totalCountRegion;
    }

    /**
     * @return simple intensity value region, used for deconvolution raw counts as it simply issues SGolay integration
     */
    public static EmpiricalCurveRegion getSimpleIntensityRegion() {
        EmpiricalCurveRegion oneRegion = new EmpiricalCurveRegion();
        oneRegion.setRegionClass(EmpiricalCurveRegion.EmpiricalCurveRegionClass.SIMPLE_INTENSITY_VALUE_V2);
        oneRegion.setName(RegionUtils.getRegionAlgorithmDisplayName(oneRegion.getRegionClass()));
        return oneRegion;
    }

    /**
     * @param element element to be used for deconvolution region
     * @return deconvolution region
     */
    public static EmpiricalCurveRegion getDeconvolutionRegion(AtomicElement element) {
        EmpiricalCurveRegion deconvolutionRegion = new EmpiricalCurveRegion();
        deconvolutionRegion.setRegionClass(EmpiricalCurveRegion.EmpiricalCurveRegionClass.DECONVOLUTION_INTENSITY_VALUE);
        deconvolutionRegion.setName(element.symbol + " Rate");
        return deconvolutionRegion;
    }

    /**
     * @param min min of the region
     * @param max max of the region
     * @return compton region with parameters that are needed for accurate integration
     */
    public static EmpiricalCurveRegion getComptonRegion(double min, double max) {
        EmpiricalCurveRegion comptonRegion = new EmpiricalCurveRegion();
        comptonRegion.setRegionClass(EmpiricalCurveRegion.EmpiricalCurveRegionClass.INTEGRATION_REGION_V2);
        // The name shows the centre of the bounds as passed in, before scaling. For example, min
        // 17 and max 18 give "Compton 17.50".
        comptonRegion.setName(String.format("%s %.4g", "Compton", (min + max) / 2.0));
        // Each bound below 1000 is multiplied by 1000, which matches the keV*1000 ranges built in
        // getMatchingRegion. For example, 17.5 becomes 17500 while 17500 stays as is.
        comptonRegion.setRange(Range.between(min < 1000 ? min * 1000 : min, max < 1000 ? max * 1000 : max));
        // Uses the same Savitzky-Golay parameters and sample rate as getMatchingRegion.
        comptonRegion.setSgolayParams(new int[]{3, 2, 0});
        comptonRegion.setSampleRate(0.2);
        comptonRegion.setBaselineSubtraction(false);
        return comptonRegion;
    }

    private static void setRegionType(List<EmpiricalCurveRegion> regions, boolean isNumerator) {
        for (EmpiricalCurveRegion region : regions) {
            region.setNumerator(isNumerator);
        }
    }

    /**
     * @param irRatio intensity ratio
     * @param min     min of the compton region
     * @param max     of the compton region
     *                method setups regions for xrf compton normalized ir ratio curve
     */
    public static void setComptonRegions(EmpiricalCurve irRatio, double min, double max) {
        //using deconvolution for the numerator
        ArrayList<EmpiricalCurveRegion> numeratorRegions = new ArrayList<>();
        // The numerator is the deconvolution rate of the curve's own element.
        numeratorRegions.add(getDeconvolutionRegion(AtomicElement.getElementByAtomicNum(irRatio.getAtomicElement())));

        ArrayList<EmpiricalCurveRegion> denominatorRegions = new ArrayList<>();
        denominatorRegions.add(getComptonRegion(min, max));

        //setting region types and setting results
        setRegionType(numeratorRegions, true);
        setRegionType(denominatorRegions, false);

        irRatio.setNumerator(numeratorRegions);
        irRatio.setDenominator(denominatorRegions);
    }

    /**
     * Only the first matching line is used. With no match, the region comes back with a null name,
     * which callers test for.
     */
    private static EmpiricalCurveRegion getMatchingRegion(XRFLine[] xrfLines, String lineType, int atomicNumber) {
        EmpiricalCurveRegion region = new EmpiricalCurveRegion();
        for (XRFLine line : xrfLines) {
            if (line.element.atomicNumber == atomicNumber && line.lineType.equalsIgnoreCase(lineType)) {
                // Window of ±0.25 keV around the line, stored as keV*1000. For example, an 8.03
                // keV line gives 7780 to 8280.
                final double min = line.keV - 0.25;
                final double max = line.keV + 0.25;
                region.setName(String.format("%s(%s) %.4g", line.element.symbol, line.lineType, line.keV));
                region.setRange(Range.between(min * 1000, max * 1000));
                region.setRegionClass(EmpiricalCurveRegion.EmpiricalCurveRegionClass.INTEGRATION_REGION_V2);
                region.setFactor(1.0);
                region.setSgolayParams(new int[]{3, 2, 0});
                region.setSampleRate(0.2);
                break;
            }
        }
        return region;
    }

    /**
     * @param irRatio  intensity ratio
     * @param xrfLines lines to have rate for
     *                 calculates rate for one particular line for xrf, i.e K alpha 2 for Cu
     */
    public static void setRawRateWithNoNormalization(EmpiricalCurve irRatio, XRFLine[] xrfLines) {
        // Null arguments leave the curve untouched.
        if (irRatio == null || xrfLines == null) {
            return;
        }
        int atomicNumber = irRatio.getAtomicElement();
        ArrayList<EmpiricalCurveRegion> numeratorRegions = new ArrayList<>();
        // Atomic numbers below 61 use the Ka2 line; 61 and above use Lb1.
        EmpiricalCurveRegion matchingRegion = getMatchingRegion(xrfLines, atomicNumber < 61 ? "Ka2" : "Lb1", atomicNumber);
        // With no matching line, the existing numerator is kept, while the denominator below is
        // still replaced.
        if (matchingRegion.getName() != null) {
            numeratorRegions.add(matchingRegion);
            setRegionType(numeratorRegions, true);
            irRatio.setNumerator(numeratorRegions);
        }

        ArrayList<EmpiricalCurveRegion> denominatorRegions = new ArrayList<>();
        // A denominator of one makes the ratio equal to the raw numerator rate.
        denominatorRegions.add(getOneRegion());
        setRegionType(denominatorRegions, false);
        irRatio.setDenominator(denominatorRegions);
    }

    /**
     * @param irRatio intensity ratio
     *                calculates deconvoled rate for LIBS
     */
    public static void setDeconvoledRateWithNoNormalization(EmpiricalCurve irRatio) {
        // A null curve is left untouched.
        if (irRatio == null) {
            return;
        }
        ArrayList<EmpiricalCurveRegion> numeratorRegions = new ArrayList<>();
        numeratorRegions.add(getDeconvolutionRegion(AtomicElement.getElementByAtomicNum(irRatio.getAtomicElement())));
        setRegionType(numeratorRegions, true);
        irRatio.setNumerator(numeratorRegions);

        ArrayList<EmpiricalCurveRegion> denominatorRegions = new ArrayList<>();
        // A denominator of one leaves the deconvolved rate unnormalized.
        denominatorRegions.add(getOneRegion());
        setRegionType(denominatorRegions, false);
        irRatio.setDenominator(denominatorRegions);
    }
}
