/*
 * Contract for a controller that lists regions per calibration model and reads or writes region
 * properties such as name, range, class, algorithm display name, factor, sample rate and sgolay
 * parameters. Regions and curves are untyped Object handles, so the compiler cannot check what is
 * passed.
 */
package com.jalradex.interfaces;

import com.jalradex.ApplicationType;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.uimodel.RegionCurveObj;
import com.jalradex.uimodel.RegionDetailObj;

import java.util.List;

import org.apache.commons.lang3.Range;

public interface RegionManagementControllerInterface extends BaseControllerInterface {
    String[] getRegionAlgorithmDisplayNames();

    String getConcentrationRangeString(Object irCurveObj);
    /**
     * getAtomicElement and getIrCurveAtomicElement both map an Object curve to an int element and
     * have identical parameter types.
     */
    int getAtomicElement(Object irCurveObj);
    List<ICalibrationModel> getModelsByApplicationType(ApplicationType appType);

    List<RegionDetailObj> loadRegionsForModel(ICalibrationModel model);

    List<RegionCurveObj> setElementSymbolsForModelByModelName(List<ICalibrationModel> allModels, String modelName);

    Object cloneRegion(Object region);

    int getIrCurveAtomicElement(Object irCurve);

    String getRegionName(Object region);

    /**
     * Returns a commons-lang3 Range<Double>, the same type as getRange in
     * CalCurvesControllerInterface.
     */
    Range<Double> getRegionRange(Object region);

    Object getRegionClass(Object region);

    String getRegionAlgorithmDisplayName(Object region);

    String getSgolayParamsString(Object region);

    double getFactor(Object region);

    boolean isBaselineSubtraction(Object region);

    double getSampleRate(Object region);

    void setSampleRate(Object region, double sampleRate);

    /**
     * The region class goes in as an untyped Object, in the same form that getRegionClass returns
     * it.
     */
    void setRegionClass(Object region, Object regionClass);

    String[] getColumnNames();
}
