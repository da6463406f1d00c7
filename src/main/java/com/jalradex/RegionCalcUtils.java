/*
 * Builds region calculators from stored region settings. One entry point reads an
 * InverseMatrixParams record, whose params JSON Gson parses into RegionCalcParams. The other reads
 * an EmpiricalCurveRegion. Both pass their values to the general factory, which chooses the
 * calculator class from the region class.
 */
package com.jalradex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.InverseMatrixParams;

import org.apache.commons.lang3.Range;

public class RegionCalcUtils {

    /**
     * Gson fills these fields by name from the JSON. Keys that are absent keep their defaults, so
     * factor stays 1, sampleRate 0 and subtractBaseline false.
     */
    public static class RegionCalcParams {
        double sampleRate;
        double factor = 1;
        boolean subtractBaseline;
    }

    private static Gson GSON = new GsonBuilder().create();

    /**
     * This path passes no Savitzky-Golay parameters, so any filter-based region class built here
     * gets a null filter.
     */
    public static RegionCalc from(InverseMatrixParams params) {
        RegionCalcParams rcParams = GSON.fromJson(params.getParams(), RegionCalcParams.class);

        Range<Double> paramRange = Range.between(params.getRegionMin(), params.getRegionMax());

        return from(params.getRegionClass(), params.getElement(), paramRange, rcParams.sampleRate, rcParams.factor,
                null, rcParams.subtractBaseline);
    }

	public static RegionCalc from(EmpiricalCurveRegion region) {
	    return from(region.getRegionClass(), region.getCurve().getAtomicElement(), region.getRange(),
                region.getSampleRate(), region.getFactor(), region.getSgolayParams(), region.isBaselineSubtraction());
	}

	public static RegionCalc from(EmpiricalCurveRegion.EmpiricalCurveRegionClass regionClass, int atomicNum, Range<Double> range, double sampleRate, double factor, int[] sgolayParams, boolean subtractBaseline) {
		RegionCalc retval = null;
		// A null range gives bounds of 0 to 0 instead of failing.
		double min = range != null ? range.getMinimum() : 0;
		double max = range != null ? range.getMaximum() : 0;

		// Switching on a null regionClass throws NullPointerException.
		switch (regionClass) {
		case SIMPLE_INTENSITY_VALUE:   {
		    // Both simple intensity classes always pass a null filter and baseline subtraction set
		    // to true, and they ignore the subtractBaseline argument.
		    retval = new AreaIntegrationRegionCalc(min, max, sampleRate, null, true, factor);
		    break;
		}
		case SIMPLE_INTENSITY_VALUE_V2: {
		    retval = new AreaIntegrationRegionCalcV2(min, max, sampleRate, null, true, factor);
		    break;
		}
		// INTEGRATION_REGION and SGOLAY_BASELINE share this branch and build the same calculator.
		case INTEGRATION_REGION:
		case SGOLAY_BASELINE: {
		    // When present, sgolayParams must hold at least three entries. They are passed in
		    // order to createFilter with a spacing of 1/sampleRate, so a sampleRate of 10 gives
		    // 0.1. Null parameters mean no filter.
		    final SavitzkyGolayFilter sgFilter = sgolayParams != null ? SavitzkyGolayFilter.createFilter(sgolayParams[0],sgolayParams[1],sgolayParams[2], 1d/sampleRate) : null;
	        retval = new AreaIntegrationRegionCalc(min, max, sampleRate, sgFilter, subtractBaseline, factor);
	        break;
		}
        case INTEGRATION_REGION_V2: {
            final SavitzkyGolayFilter sgFilter = sgolayParams != null ? SavitzkyGolayFilter.createFilter(sgolayParams[0],sgolayParams[1],sgolayParams[2], 1d/sampleRate) : null;
            retval = new AreaIntegrationRegionCalcV2(min, max, sampleRate, sgFilter, subtractBaseline, factor);
            break;
        }
		case SGOLAY_INTENSITY:{
		    final SavitzkyGolayFilter sgFilter = sgolayParams != null ? SavitzkyGolayFilter.createFilter(sgolayParams[0],sgolayParams[1],sgolayParams[2], 1d/sampleRate) : null;
	        retval = new IntegrationRegionCalc(min, max, sampleRate, sgFilter);
	        break;
		}
        case ABS_INTEGRATION_REGION: {
            final SavitzkyGolayFilter sgFilter = sgolayParams != null ? SavitzkyGolayFilter.createFilter(sgolayParams[0],sgolayParams[1],sgolayParams[2], 1d/sampleRate) : null;
            retval = new AbsIntegrationRegionCalc(min, max, sampleRate, sgFilter);
            break;
        }
        // The local power and single-value calculators take no range, rate, factor or filter
        // settings.
        case LOCAL_POWER_INTENSITY_VALUE:
            retval = new SpectrumPowerRegionCalc();
        break;
        case ONE_INTENSITY_VALUE:
            retval = new OneRegionCalc();
        break;
        case UNUSED_PREPROCESSING_INTENSITY_VALUE:
        case UNUSED_FP_INTENSITY_VALUE:
        case UNUSED_COMPTON_INTENSITY_VALUE:
        case UNUSED_RAYLEIGH_INTENSITY_VALUE:
            // No region calculation for these; null is returned
        break;
        case DECONVOLUTION_INTENSITY_VALUE:
            // Deconvolution needs only the element, which is looked up from the atomic number.
            retval = new JalradexDeconvolutionRegionCalc(AtomicElement.getElementByAtomicNum(atomicNum));
        break;
        default:
            throw new RuntimeException("Unknown Region type: " + regionClass.name());
		}
		return retval;
	}
}
