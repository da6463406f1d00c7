package com.jalradex.utils;

import com.google.gson.InstanceCreator;
import com.jalradex.ngdata.BeamSettings;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.InverseMatrixParams;
import com.jalradex.ngdata.InverseMatrixSetup;
import com.jalradex.utils.DiffUtils.BeamSettingsDiff;
import com.jalradex.utils.DiffUtils.CurveDiff;
import com.jalradex.utils.DiffUtils.DiffItem;
import com.jalradex.utils.DiffUtils.DiffType;
import com.jalradex.utils.DiffUtils.InverseMatrixParamsDiff;
import com.jalradex.utils.DiffUtils.InverseMatrixSetupsDiff;
import com.jalradex.utils.DiffUtils.RegionDiff;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.Range;

/**
 * Holds the helpers that build diff items for added or deleted curves, ranges, regions,
 * inverse matrix setups, and beam settings.
 */
public class TemplateComparisonUtil {
	/**
	 * Flattens one curve that exists on only one side into DiffItems. It covers scalar fields, the
	 * IR range, coefficients, fitting, region count, regions and excluded standards, all with the
	 * same diffType.
	 */
	private static void fillAddedOrDeletedCurveDetails(
			EmpiricalCurve curve, DiffType diffType, CurveDiff curveDiff) {
		
		// Deleted and Identical curves show their values in the first column; any other type, such
		// as Added, shows them in the second. The other column gets an empty string.
		boolean addedOrDeletedInFirst = diffType == DiffType.Deleted || diffType == DiffType.Identical;
		String value;
		
		value = String.valueOf(curve.getBeamIndex());
		curveDiff.mItems.add(new DiffItem("beamIndex",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		value = curve.getName();
		// Unlike the other fields, the name leaves its absent side null rather than empty, so
		// readers of this item must handle a null column.
		curveDiff.mItems.add(new DiffItem("name",
				addedOrDeletedInFirst ? value : null,
				addedOrDeletedInFirst ? null : value,
				diffType));
		
		value = String.valueOf(curve.getAtomicElement());
		curveDiff.mItems.add(new DiffItem("atomicElement",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		value = String.valueOf(curve.getDegree());
		curveDiff.mItems.add(new DiffItem("degree",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		value = String.valueOf(curve.isForceZero());
		curveDiff.mItems.add(new DiffItem("forceZero",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		value = String.valueOf(curve.isAutoIrRange());
		curveDiff.mItems.add(new DiffItem("autoIRRange",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		value = String.valueOf(curve.getCalRangeFactor());
		curveDiff.mItems.add(new DiffItem("calRangeFactor",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		// Without an IR range, mIrRange stays untouched and no minimum/maximum items appear.
		Range<Double> range = curve.getIrRange();
		if (range != null)
			fillAddedOrDeletedRange(range, diffType, curveDiff.mIrRange);
		
		if (curve.getCoefficients() != null) {
			value = String.valueOf(curve.getCoefficients().length);
			curveDiff.mItems.add(new DiffItem("coefficientsSize",
					addedOrDeletedInFirst ? value : "",
					addedOrDeletedInFirst ? "" : value,
					diffType));
			
			double[] coefficients = curve.getCoefficients();
			for (int i = 0, size = coefficients.length; i < size; ++i) {
				// Each coefficient is keyed by its index. Three coefficients give coefficientsSize
				// "3" plus coefficient0, coefficient1 and coefficient2.
				curveDiff.mCoefficients.add(new DiffItem("coefficient"+i,
						addedOrDeletedInFirst ? String.valueOf(coefficients[i]) : "",
						addedOrDeletedInFirst ? "" : String.valueOf(coefficients[i]),
						diffType));
			}
		}
		
		EmpiricalCurve.ModelFitting fitting = curve.getFitting();
	    if (fitting != null) {
	      value = fitting.mName;
	      
	      curveDiff.mItems.add(new DiffItem("fitting",
					addedOrDeletedInFirst ? value : "",
					addedOrDeletedInFirst ? "" : value,
					diffType));
	    }
		
		
	    // The region count is only reported when both lists exist. It is their sum, so 3 numerator
	    // and 2 denominator regions give "5".
	    if (curve.getNumerator() != null && curve.getDenominator() != null) {
	      value = String.valueOf(curve.getNumerator().size() + curve.getDenominator().size());
	      
	      curveDiff.mItems.add(new DiffItem("regionsNumber",
	    		  addedOrDeletedInFirst ? value : "",
	    		  addedOrDeletedInFirst ? "" : value,
					diffType));
	    }
	    
	    fillAddedOrDeletedRegions(curve, diffType, curveDiff);
		fillAddedOrDeletedExcludedStandards(curve, diffType, curveDiff);
	}

	/**
	 * Adds a "minimum" and a "maximum" item for a range. Both bounds are shown with
	 * String.valueOf, so a null bound becomes the text "null".
	 */
	private static void fillAddedOrDeletedRange(Range<Double> range, DiffType diffType, List<DiffItem> diffItems) {
		boolean addedOrDeletedInFirst = diffType == DiffType.Deleted || diffType == DiffType.Identical;
		String value;
		
		value = String.valueOf(range.getMinimum());
		diffItems.add(new DiffItem("minimum",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		value = String.valueOf(range.getMaximum());
		diffItems.add(new DiffItem("maximum",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
	}

	private static void fillAddedOrDeletedExcludedStandards(EmpiricalCurve curve, DiffType diffType, CurveDiff curveDiff) {
		boolean addedOrDeletedInFirst = diffType == DiffType.Deleted || diffType == DiffType.Identical;
		String value;
		
		Collection<String> curveExcludedStandards = curve.getExcludedStandardNames();
	    // The excluded-standards collection must be non-null. An empty one adds nothing at all,
	    // not even a size of "0".
	    if (!curveExcludedStandards.isEmpty()) {
	      value = String.valueOf(curveExcludedStandards.size());
	      
	      curveDiff.mItems.add(new DiffItem("excludedStandardsSize",
			      addedOrDeletedInFirst ? value : "",
			      addedOrDeletedInFirst ? "" : value,
					diffType));
	      
	      for (String standard : curveExcludedStandards) {
	    	  // Each excluded standard uses its own text as the item key, so repeated names give
	    	  // repeated keys.
	    	  curveDiff.mExcludedStandards.add(new DiffItem(standard,
	    			  addedOrDeletedInFirst ? standard : "",
	    			  addedOrDeletedInFirst ? "" : standard,
							diffType));
	      }
	      
	    }
		
	}

	private static void fillAddedOrDeletedRegions(EmpiricalCurve curve, DiffType diffType, CurveDiff curveDiff) {
		Collection<EmpiricalCurveRegion> curveNumerator = curve.getNumerator();
		Collection<EmpiricalCurveRegion> curveDenominator = curve.getDenominator();
		
		// Regions are taken from the numerator, the denominator, or both with numerator regions
		// first. When neither list exists, no RegionDiff is added.
		Collection<EmpiricalCurveRegion> curveRegions = null;
		if (curveNumerator != null && curveDenominator != null) {
			curveRegions = curveNumerator;
			curveRegions.addAll(curveDenominator);
		} else if (curveNumerator != null)
			curveRegions = curveNumerator;
		else if (curveDenominator != null)
			curveRegions = curveDenominator;
		
		if (curveRegions != null && !curveRegions.isEmpty()) {
			for (EmpiricalCurveRegion region : curveRegions) {
				RegionDiff regionDiff = new RegionDiff();
				regionDiff.mName = region.getName();
				regionDiff.mType = diffType;
				fillAddedOrDeletedRegionDetails(region, diffType, regionDiff);
				curveDiff.mRegions.add(regionDiff);
			}
		}
	}

	/**
	 * Flattens one region that exists on only one side. Range bounds go to mWaveLengthRange and
	 * sgolay values go to mSgolayParams; everything else goes to mItems.
	 */
	private static void fillAddedOrDeletedRegionDetails(EmpiricalCurveRegion region, DiffType diffType,
			RegionDiff regionDiff) {
		boolean addedOrDeletedInFirst = diffType == DiffType.Deleted || diffType == DiffType.Identical;
		String value;
		
		value = region.getName();
		regionDiff.mItems.add(new DiffItem("name",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		value = String.valueOf(region.isDisabled());
		regionDiff.mItems.add(new DiffItem("disabled",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		if (region.getRange() != null)
			fillAddedOrDeletedRange(region.getRange(), diffType, regionDiff.mWaveLengthRange);
		
		// The region class must be non-null here, because toString is called on it directly.
		value = region.getRegionClass().toString();
		regionDiff.mItems.add(new DiffItem("regionClass",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		value = String.valueOf(region.isNumerator());
		regionDiff.mItems.add(new DiffItem("numerator",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		value = String.valueOf(region.getSampleRate());
		regionDiff.mItems.add(new DiffItem("sampleRate",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		value = String.valueOf(region.getFactor());
		regionDiff.mItems.add(new DiffItem("factor",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		if (region.getSgolayParams() != null) {
			int[] sgolayParams = region.getSgolayParams();
			value = String.valueOf(sgolayParams.length);
			
			regionDiff.mItems.add(new DiffItem("sgolayParamsSize",
					addedOrDeletedInFirst ? value : "",
					addedOrDeletedInFirst ? "" : value,
					diffType));
			
			// Sgolay entries are keyed by index, like coefficients: two values give sgolayParam0
			// and sgolayParam1.
			for (int i = 0, size = sgolayParams.length; i < size; ++i) {
				regionDiff.mSgolayParams.add(new DiffItem("sgolayParam" + i,
						addedOrDeletedInFirst ? String.valueOf(sgolayParams[i])  : "",
						addedOrDeletedInFirst ? ""  : String.valueOf(sgolayParams[i]),
						diffType));
			}
		}
		
		value = String.valueOf(region.isBaselineSubtraction());
		regionDiff.mItems.add(new DiffItem("baselineSubtraction",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
	}

	/**
	 * Flattens one inverse matrix parameter into items for params, element, region bounds, region
	 * class and standard name.
	 */
	private static void fillAddedOrDeletedParamsDetails(InverseMatrixParams param, DiffType diffType,
			InverseMatrixParamsDiff inverseMatrixParamsDiff) {
		boolean addedOrDeletedInFirst = diffType == DiffType.Deleted || diffType == DiffType.Identical;
		String value;
		
		value = param.getParams();
		inverseMatrixParamsDiff.mItems.add(new DiffItem("params",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		int intValue = param.getElement();
		inverseMatrixParamsDiff.mItems.add(new DiffItem("element",
				addedOrDeletedInFirst ? String.valueOf(intValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(intValue),
				diffType));
		
		double doubleValue = param.getRegionMin();
		inverseMatrixParamsDiff.mItems.add(new DiffItem("regionMin",
				addedOrDeletedInFirst ? String.valueOf(doubleValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(doubleValue),
				diffType));
		
		doubleValue = param.getRegionMax();
		inverseMatrixParamsDiff.mItems.add(new DiffItem("regionMax",
				addedOrDeletedInFirst ? String.valueOf(doubleValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(doubleValue),
				diffType));
		
		// The region class must be non-null, since toString is called on it directly.
		value = param.getRegionClass().toString();
		inverseMatrixParamsDiff.mItems.add(new DiffItem("regionClass",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		value = param.getStandardName();
		inverseMatrixParamsDiff.mItems.add(new DiffItem("stdName",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
	}
	
	/**
	 * Flattens one inverse matrix setup. Nested params each get their own InverseMatrixParamsDiff,
	 * and matrix and air-rate values go to their own lists.
	 */
	private static void fillAddedOrDeletedInverseMatrixSetupDetails(InverseMatrixSetup inverseMatrixSetup, DiffType diffType,
			InverseMatrixSetupsDiff inverseMatrixSetupsDiff) {
		boolean addedOrDeletedInFirst = diffType == DiffType.Deleted || diffType == DiffType.Identical;
		
		int intValue = inverseMatrixSetup.getBeamIndex();
		inverseMatrixSetupsDiff.mItems.add(new DiffItem("beamIndex",
				addedOrDeletedInFirst ? String.valueOf(intValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(intValue),
				diffType));
		
		boolean booleanValue = inverseMatrixSetup.isV2();
		inverseMatrixSetupsDiff.mItems.add(new DiffItem("isV2",
				addedOrDeletedInFirst ? String.valueOf(booleanValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(booleanValue),
				diffType));
		
		Collection<InverseMatrixParams> params = inverseMatrixSetup.getParams();
		// The params collection must be non-null. When it is empty, paramsSize and the per-param
		// diffs are both skipped.
		if (!params.isEmpty()) {
			intValue = params.size();
			inverseMatrixSetupsDiff.mItems.add(new DiffItem("paramsSize",
					addedOrDeletedInFirst ? String.valueOf(intValue) : "",
					addedOrDeletedInFirst ? "" : String.valueOf(intValue),
					diffType));			
			
			for (InverseMatrixParams param : params) {
				InverseMatrixParamsDiff inverseMatrixParamsDiff = new InverseMatrixParamsDiff();
				// A param diff is named by its element number only, so two params for the same
				// element share a name.
				inverseMatrixParamsDiff.mName = String.valueOf(param.getElement());
				inverseMatrixParamsDiff.mType = diffType;
				fillAddedOrDeletedParamsDetails(param, diffType, inverseMatrixParamsDiff);
				inverseMatrixSetupsDiff.mInverseMatrixParams.add(inverseMatrixParamsDiff);
			}
		}
		
		double[] matrix = inverseMatrixSetup.getMatrix();
		if (matrix != null && matrix.length > 0) {
			for (int i = 0, size = matrix.length; i < size; ++i) {
				inverseMatrixSetupsDiff.mMatrix.add(new DiffItem("matrix" + i,
						addedOrDeletedInFirst ? String.valueOf(matrix[i]) : "",
						addedOrDeletedInFirst ? "" : String.valueOf(matrix[i]),
						diffType));
			}
		}
		// matrixSize is always added, unlike the elements. A null matrix reads "null", and an
		// empty one reads "0" with no matrix items.
		inverseMatrixSetupsDiff.mItems.add(new DiffItem("matrixSize",
				addedOrDeletedInFirst ? matrix != null ? String.valueOf(matrix.length) : "null" : "",
				addedOrDeletedInFirst ? "" : matrix  != null ? String.valueOf(matrix.length) : "null",
				diffType));
		
		double[] airRates = inverseMatrixSetup.getAirRates();
		if (airRates != null && airRates.length > 0) {
			for (int i = 0, size = airRates.length; i < size; ++i) {
				inverseMatrixSetupsDiff.mAirRates.add(new DiffItem("airRates" + i,
						addedOrDeletedInFirst ? String.valueOf(airRates[i]) : "",
						addedOrDeletedInFirst ? "" : String.valueOf(airRates[i]),
						diffType));
			}
		}
		// airRatesSize follows the same rule as matrixSize: it is "null" for a missing array and
		// "0" for an empty one, and it is always present.
		inverseMatrixSetupsDiff.mItems.add(new DiffItem("airRatesSize",
				addedOrDeletedInFirst ? airRates != null ? String.valueOf(airRates.length) : "null" : "",
				addedOrDeletedInFirst ? "" : airRates  != null ? String.valueOf(airRates.length) : "null",
				diffType));
	}
	
	/**
	 * Flattens one beam setting into a fixed set of nine items, with no nested lists.
	 */
	private static void fillAddedOrDeletedBeamSettingsDetails(BeamSettings beamSettings, DiffType diffType,
			BeamSettingsDiff beamSettingsDiff) {
		boolean addedOrDeletedInFirst = diffType == DiffType.Deleted || diffType == DiffType.Identical;
		String value;
		
		value = beamSettings.getName();
		beamSettingsDiff.mItems.add(new DiffItem("name",
				addedOrDeletedInFirst ? value : "",
				addedOrDeletedInFirst ? "" : value,
				diffType));
		
		int intValue = beamSettings.getFilterPosition();
		beamSettingsDiff.mItems.add(new DiffItem("filterPosition",
				addedOrDeletedInFirst ? String.valueOf(intValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(intValue),
				diffType));
		
		double doubleValue = beamSettings.getLowCountRate();
		beamSettingsDiff.mItems.add(new DiffItem("lowCountRate",
				addedOrDeletedInFirst ? String.valueOf(doubleValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(doubleValue),
				diffType));
		
		doubleValue = beamSettings.getMaxCountRate();
		beamSettingsDiff.mItems.add(new DiffItem("maxCountRate",
				addedOrDeletedInFirst ? String.valueOf(doubleValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(doubleValue),
				diffType));
		
		doubleValue = beamSettings.getSetCountRate();
		beamSettingsDiff.mItems.add(new DiffItem("setCountRate",
				addedOrDeletedInFirst ? String.valueOf(doubleValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(doubleValue),
				diffType));
		
		doubleValue = beamSettings.getTime();
		beamSettingsDiff.mItems.add(new DiffItem("time",
				addedOrDeletedInFirst ? String.valueOf(doubleValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(doubleValue),
				diffType));
		
		doubleValue = beamSettings.getVoltage();
		beamSettingsDiff.mItems.add(new DiffItem("voltage",
				addedOrDeletedInFirst ? String.valueOf(doubleValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(doubleValue),
				diffType));
		
		doubleValue = beamSettings.getCurrent();
		beamSettingsDiff.mItems.add(new DiffItem("current",
				addedOrDeletedInFirst ? String.valueOf(doubleValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(doubleValue),
				diffType));
		
		boolean booleanValue = beamSettings.getIsEnabled();
		beamSettingsDiff.mItems.add(new DiffItem("isEnabled",
				addedOrDeletedInFirst ? String.valueOf(booleanValue) : "",
				addedOrDeletedInFirst ? "" : String.valueOf(booleanValue),
				diffType));   
	}

	private static class RangeInstanceCreator implements InstanceCreator<Comparator<Double>> {
		@Override
		public Comparator<Double> createInstance(Type type) {
			return null;
		}
	}
}
