/*
 * Gives the region-management view access to calibration curves (EmpiricalCurve) and their regions
 * (EmpiricalCurveRegion) while the view holds them only as Object. Each accessor casts its
 * argument, so passing any other type throws ClassCastException. Models come from the
 * SqliteDbObjLoader singleton. loadRegionsForModel flattens a model into table rows, and
 * setElementSymbolsForModelByModelName builds per-curve rows for the model with a given name.
 * getColumnNames supplies the table header.
 */
package com.jalradex.controllers;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.RegionManagementControllerInterface;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.uimodel.RegionCurveObj;
import com.jalradex.uimodel.RegionDetailObj;
import com.jalradex.utils.DatabaseUtils;
import com.jalradex.utils.IRCurveUtils;
import com.jalradex.utils.RegionUtils;
import com.jalradex.utils.SqliteDbObjLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.Range;
import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;

public class RegionManagementController extends BaseController implements RegionManagementControllerInterface {

	@Override
	public void onActionEvent(BaseControllerInterface.ActionEvent actionEvent, Object data) {

	}

	@Override
	public String[] getRegionAlgorithmDisplayNames() {
		return RegionUtils.getRegionAlgorithmDisplayNames();
	}

	@Override
	public String getConcentrationRangeString(Object irCurveObj) {
		// Stays "" when the curve has no coefficients or no IR range.
		String retval = "";
		EmpiricalCurve irCurve = (EmpiricalCurve)irCurveObj;
		if (irCurve.getCoefficients()!= null && irCurve.getIrRange() != null) {
			// The coefficients are in increasing degree. The curve is evaluated at both ends of
			// the IR range: with coefficients {0, 2} and range [0.01, 0.5], min is 0.02 and max is
			// 1.0, giving "[0.02%-1.0%]".
			PolynomialFunction curve = new PolynomialFunction(irCurve.getCoefficients());
			double min = curve.value(irCurve.getIrRange().getMinimum());
			double max = curve.value(irCurve.getIrRange().getMaximum());
			retval = String.format("[%s-%s]", formatPercentValue(min), formatPercentValue(max));
		}
		return retval;
	}

	/**
	 * Values at or below 0 show as "0%". Values under 0.01 are shown in PPM, so 0.005 times 10,000
	 * gives "50 PPM". Values under 0.1 get two decimals ("0.02%"), and everything else gets one
	 * ("1.0%").
	 */
	private static String formatPercentValue(double percent) {
		if (percent <= 0) {
			return "0%";
		} else if (percent < 0.01) {
			return String.format("%.0f PPM", percent * 10_000);
		} else if (percent < 0.1) {
			return String.format("%.2f%%", percent);
		}
		return String.format("%.1f%%",percent);
	}

	@Override
	public int getAtomicElement(Object irCurveObj) {
		EmpiricalCurve irCurve = (EmpiricalCurve)irCurveObj;
		return irCurve.getAtomicElement();
	}

	@Override
	public List<ICalibrationModel> getModelsByApplicationType(ApplicationType appType) {
		// The caller gets its own list, but the model objects in it are shared.
		return new ArrayList<ICalibrationModel>(SqliteDbObjLoader.getInstance().getModelsForMode(appType));
	}

	@Override
	public List<RegionDetailObj> loadRegionsForModel(ICalibrationModel model) {
		NGXModel ngxModel = (NGXModel)model;
		List<RegionDetailObj> regions = new ArrayList<RegionDetailObj>();

		// Iterates a copy of the curve list. Each curve contributes its numerator rows first and
		// then its denominator rows.
		ArrayList<EmpiricalCurve> ircurves = new ArrayList<>(ngxModel.getEmpiricalCurves());
		for (EmpiricalCurve irCurve : ircurves) {
			AtomicElement element = AtomicElement.getElementByAtomicNum(irCurve.getAtomicElement());
			// A null list is replaced on the curve itself, so the model keeps an empty list from
			// then on.
			if (irCurve.getNumerator() == null) {
				irCurve.setNumerator(new ArrayList<>());
			}
			for (EmpiricalCurveRegion region : irCurve.getNumerator()) {
				// The "num"/"den" tag records which side of the curve the region belongs to.
				RegionDetailObj regionDetailObj = new RegionDetailObj(ngxModel, element, irCurve, irCurve.getBeamIndex(), region, "num");
				regions.add(regionDetailObj);
			}
			if (irCurve.getDenominator() == null) {
				irCurve.setDenominator(new ArrayList<>());
			}
			for (EmpiricalCurveRegion region : irCurve.getDenominator()) {
				RegionDetailObj regionDetailObj = new RegionDetailObj(ngxModel, element, irCurve, irCurve.getBeamIndex(), region, "den");
				regions.add(regionDetailObj);
			}
		}

		return regions;
	}

	@Override
	public List<RegionCurveObj> setElementSymbolsForModelByModelName(List<ICalibrationModel> allModels, String modelName) {
		List<RegionCurveObj> curveObjs = new ArrayList<>();

		for (ICalibrationModel model : allModels) {
			// Only the first model with exactly this name is used; the break below stops the loop
			// after it. If no name matches, the result is an empty list.
			if (model.getName().compareTo(modelName) != 0) {
				continue;
			}
			for (EmpiricalCurve curve : ((NGXModel)model).getEmpiricalCurves()) {
				// The beam index is shown 1-based, so beam 0 shows as 1.
				curveObjs.add(new RegionCurveObj(curve, curve.getAtomicElement(),  AtomicElement.getElementByAtomicNum(curve.getAtomicElement()).symbol, (curve.getBeamIndex()+1), IRCurveUtils.getConcentrationRangeString(this, curve)));
			}
			break;
		}
		return curveObjs;
	}

	@Override
	public Object cloneRegion(Object region) {
		return DatabaseUtils.cloneRegion((EmpiricalCurveRegion)region);
	}

	@Override
	public int getIrCurveAtomicElement(Object irCurve) {
		return ((EmpiricalCurve)irCurve).getAtomicElement();
	}

	@Override
	public String getRegionName(Object region) {
		return ((EmpiricalCurveRegion)region).getName();
	}

	@Override
	public Range<Double> getRegionRange(Object region) {
		return ((EmpiricalCurveRegion)region).getRange();
	}

	@Override
	public Object getRegionClass(Object region) {
		return ((EmpiricalCurveRegion)region).getRegionClass();
	}

	@Override
	public String getRegionAlgorithmDisplayName(Object region) {
		return RegionUtils.getRegionAlgorithmDisplayName(((EmpiricalCurveRegion)region).getRegionClass());
	}

	@Override
	public String getSgolayParamsString(Object region) {
		String res = "";
		int[] params = ((EmpiricalCurveRegion)region).getSgolayParams();
		// A region without parameters shows "", and {5, 2} shows as "[5, 2]".
		if (params != null) {
			res = Arrays.toString(params);
		}
		return res;
	}

	@Override
	public double getFactor(Object region) {
		return ((EmpiricalCurveRegion)region).getFactor();
	}

	@Override
	public boolean isBaselineSubtraction(Object region) {
		return ((EmpiricalCurveRegion)region).isBaselineSubtraction();
	}

	@Override
	public double getSampleRate(Object region) {
		return ((EmpiricalCurveRegion)region).getSampleRate();
	}

	@Override
	public void setSampleRate(Object region, double sampleRate) {
		((EmpiricalCurveRegion)region).setSampleRate(sampleRate);
	}

	@Override
	public void setRegionClass(Object region, Object regionClass) {
		((EmpiricalCurveRegion)region).setRegionClass((EmpiricalCurveRegion.EmpiricalCurveRegionClass)regionClass);
	}

	@Override
	public String[] getColumnNames() {
        // Eleven column headers for the region table.
        return new String[]{"Calibration", "Curve", "Num/Den", "Name", "Min", "Max", "Algorithm", "Sgolay Params", "Factor", "Baseline Subtraction", "Sample Rate"};
	}
}
