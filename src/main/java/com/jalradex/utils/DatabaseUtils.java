/*
 * Builds and copies calibration data objects and finds which calibration models use a given
 * standard. The builders give new objects defaults, and the clone methods start from those
 * defaults before copying fields across; the lookup goes through the SqliteDbObjLoader singleton,
 * which supplies the models for an application type and rereads a standard's own model.
 */
package com.jalradex.utils;

import com.jalradex.ApplicationType;
import com.jalradex.ngdata.DerivativeCalModel;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IStandard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class DatabaseUtils
{

    /**
     * Every array and list on the new model is set to an empty instance rather than left unset,
     * and the unit is read from the parent model, so model must be non-null.
     */
    public static DerivativeCalModel createDerivativeCalModel(NGXModel model, String calName) {
        DerivativeCalModel ret = new DerivativeCalModel();
        ret.setName(calName);
        ret.setModel(model);
        ret.setUnit(model.getUnit());
        ret.setAtomicNums(new int[] {});
        ret.setBeams(new int[] {});
        ret.setCoefficientSlopes(new double[] {});
        ret.setCoefficientOffsets(new double[] {});
        ret.setStandards(new ArrayList<>());
        ret.setMetadata(new ArrayList<>());
        return ret;
    }



    /**
     * New curves default to degree 1, automatic IR range and an empty list of excluded standards.
     */
    public static EmpiricalCurve getNewIRCurve() {
        EmpiricalCurve newCurve = new EmpiricalCurve();
        newCurve.setStandardsToExclude(new ArrayList<>());
        newCurve.setAutoIrRange(true);
        newCurve.setDegree(1);
        return newCurve;
    }

    /**
     * Only the listed fields are copied; the exclusion list stays the empty one from
     * getNewIRCurve. Coefficients get an explicit array clone so editing the copy's array leaves
     * the source's untouched, while the IR range goes across exactly as the getter returns it.
     */
    public static EmpiricalCurve cloneIRCurve(EmpiricalCurve curve) {
        EmpiricalCurve newCurve = getNewIRCurve();
        newCurve.setDegree(curve.getDegree());
        newCurve.setForceZero(curve.isForceZero());
        if (curve.getCoefficients() != null) {
            newCurve.setCoefficients(curve.getCoefficients().clone());
        }
        newCurve.setBeamIndex(curve.getBeamIndex());
        newCurve.setIrRange(curve.getIrRange());
        newCurve.setAutoIrRange(curve.isAutoIrRange());
        newCurve.setCalRangeFactor(curve.getCalRangeFactor());
        return newCurve;
    }

    public static EmpiricalCurveRegion getNewRegion() {
        EmpiricalCurveRegion newRegion = new EmpiricalCurveRegion();
        return newRegion;
    }

    /**
     * Copies each region property straight from getter to setter, with no explicit clone for the
     * sgolay parameters or coefficients.
     */
    public static EmpiricalCurveRegion cloneRegion(EmpiricalCurveRegion region) {
        EmpiricalCurveRegion newRegion = getNewRegion();
        newRegion.setName(region.getName());
        newRegion.setRange(region.getRange());
        newRegion.setDisabled(region.isDisabled());
        newRegion.setSgolayParams(region.getSgolayParams());
        newRegion.setSampleRate(region.getSampleRate());
        newRegion.setRegionClass(region.getRegionClass());
        newRegion.setSgolayCoefficients(region.getSgolayCoefficients());
        newRegion.setFactor(region.getFactor());
        newRegion.setNumerator(region.isNumerator());
        return newRegion;
    }

    public static List<ICalibrationModel> getModelsForStandard(NGXStandard standard) {
        List<ICalibrationModel> retval = new ArrayList<>();
        ApplicationType appType = standard.getType();
        // A shared standard can belong to several models, so every model for the application type,
        // plus derivative models when the type supports them, is checked for a standard with the
        // same name; the break adds each model at most once. Otherwise the result holds only the
        // standard's own model, reread by name for derivative models and by id for the rest.
        if (SqliteDbObjLoader.getInstance().isSharedStandard(standard.getId())) {
            // Copying into a new ArrayList means the addAll below never touches the collection the
            // loader returned.
            List<ICalibrationModel> modelList = new ArrayList<>( SqliteDbObjLoader.getInstance().getModelsForMode(appType) );
            if (appType.supportsDerivative()) {
                modelList.addAll(SqliteDbObjLoader.getInstance().getDerivativeCalModels(appType));
            }
            for (ICalibrationModel model: modelList) {
                Collection<? extends IStandard> ngxStandards = model.getStandards();
                for (IStandard ngxStandard : ngxStandards) {
                    if (ngxStandard.getName().equals(standard.getName())) {
                        retval.add(model);
                        break;
                    }
                }
            }
        } else {
            ICalibrationModel model = standard.getModel();
            if (model instanceof DerivativeCalModel) {
                retval.add(SqliteDbObjLoader.getInstance().readDerivativeCalModel(model.getName()));
            } else {
                retval.add(SqliteDbObjLoader.getInstance().getModel( model.getId()));
            }
        }
        return retval;
    }

}
