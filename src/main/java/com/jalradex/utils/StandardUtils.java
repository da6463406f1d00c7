/*
 * Helpers for naming, comparing, finding and saving standards and their calibration models through
 * the SQLite object loader. The update methods rebuild a model's standard list with the changed
 * standard and hand the model to updateModel. updateModel writes the model according to its
 * concrete type and, for derivative models when asked, flags the derivative calculator for a
 * refresh.
 */
package com.jalradex.utils;

import com.jalradex.ngdata.DerivativeCalModel;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.model.IAssay;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.view.calibrations.DerivativeCalCalculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandardUtils {
	/**
	 * Returns the part before the first underscore when that underscore is not the first
	 * character. "ABC_2_x" gives "ABC", while "_x" and "ABC" come back unchanged.
	 */
	public static String getBaseFromName(String name) {
		String retval = null;

		int i = name.indexOf("_");
		if (i >= 1) {
			retval = name.substring(0, i);
		} else {
			retval = name;
		}

		return retval;
	}

	/**
	 * Equal means the same name, standard1 belonging to modelName, the same number of assays, and
	 * every positive assay of standard2 matching standard1's value exactly as a double. Assays of
	 * standard2 at zero or below are not compared, and only standard1's model is checked.
	 */
	public static boolean isEqual(NGXStandard standard1, NGXStandard standard2, String modelName) {
		// Standard names not equal
		if (!standard1.getName().equals(standard2.getName())) {
			return false;
		}

		if (standard1.getModel() == null || !standard1.getModel().getName().equals(modelName)) {
			return false;
		}

		Collection<? extends IAssay> std1Assays = standard1.getAssays();
		Collection<? extends IAssay> std2Assays = standard2.getAssays();

		if (!(std1Assays.size() == std2Assays.size())) {
			return false;
		}

		for (IAssay assay : std2Assays) {
			int s2AtomicNum = assay.getAtomicNumber();
			double s2Assay = assay.getPercent();

			if (s2Assay > 0) {
				double s1Assay = com.jalradex.ngdata.utils.StandardUtils.getAssayByAtomicNumber(standard1, s2AtomicNum);
				if (s1Assay != s2Assay) return false;
			}
		}

		// Standards have the same name and assays
		return true;
	}

	/**
	 * Replaces the same-id entry of the model as stored now, keeping list order, and writes that
	 * model without a calculator refresh, so standards stored since the standard's own model object
	 * was read are kept.
	 */
	public static void updateStandard(NGXStandard newStandard) {
		ICalibrationModel model = newStandard.getModel();
		
		if (model != null) {
			// Derivative models are reread by name and all others by id.
			model = (model instanceof DerivativeCalModel ? SqliteDbObjLoader.getInstance().readDerivativeCalModel(model.getName()) : SqliteDbObjLoader.getInstance().getModel(model.getId()));
			Collection<? extends IStandard> standards = model.getStandards();
			List<IStandard> newStandardsList = new ArrayList<>();
			for (IStandard standard : standards) {
				if (standard.getId() == newStandard.getId()) {
					// Matched by id; if no entry has that id, the standard is not added and the
					// list is written back unchanged.
					newStandardsList.add(newStandard);
				} else {
					newStandardsList.add(standard);
				}
			}

			model.setStandards(newStandardsList);
			updateModel(model, false);
		}
	}

	/**
	 * Unlike updateStandard, this works on the standard's own model object and matches by name. It
	 * drops every entry with that name, appends the new standard at the end, then writes the model
	 * with a calculator refresh.
	 */
	public static void updateDerivativeStandard(IStandard newStandard) {
		DerivativeCalModel model = (DerivativeCalModel) newStandard.getModel();
		
		if (model != null) {
			List<IStandard> existingStandards = new ArrayList<>(model.getStandards());
			existingStandards.removeIf(s -> s.getName().equals(newStandard.getName()));

			existingStandards.add(newStandard);
			model.setStandards(existingStandards);
			updateModel(model, true);
		}
	}

	/**
	 * Models that are neither of these two types are not written.
	 */
	public static void updateModel(ICalibrationModel model, boolean isDccRefreshNeeded) {
		SqliteDbObjLoader sqliteDbObjLoader = SqliteDbObjLoader.getInstance();
		if (model instanceof NGXModel) {
			sqliteDbObjLoader.writeModel((NGXModel)model);
		} else if (model instanceof DerivativeCalModel) {
			sqliteDbObjLoader.writeDerivativeCalModel((DerivativeCalModel)model);
			if (isDccRefreshNeeded) {
				DerivativeCalCalculator dcc = (DerivativeCalCalculator) InstanceManager.getInstance().get(DerivativeCalCalculator.class);
				dcc.setNeedsRefresh();
			}
		}
	}

	/**
	 * Returns the first standard with exactly this name whose model name equals modelName. A
	 * standard without a model matches only an empty model name.
	 */
	public static NGXStandard getStandardByNameAndModel(List<NGXStandard> standards, String standardName, String modelName) {
		for (NGXStandard standard : standards) {
			if (standard.getName().equals(standardName)) {
				String standardModelName = (standard.getModel() != null ? standard.getModel().getName() : "");
				if (standardModelName.equals(modelName)) {
					return standard;
				}
			}
		}

		return null;
	}
	
	/**
	 * Searches names case-insensitively and returns the first match. Returns null when the name,
	 * the model or its standard collection is null, or when nothing matches.
	 */
	public static IStandard getMatchingStandard(NGXModel model, String name) {
        IStandard matchingStandard = null;

        if ((null != name) && (null != model)) {
            Collection<? extends IStandard> standards = model.getStandards();

            if (null != standards) {
                for (IStandard standard : standards) {
                    if (standard.getName().equalsIgnoreCase(name)) {
                        matchingStandard = standard;
                        break;
                    }
                }
            }
        }
        return matchingStandard;
    }
}
