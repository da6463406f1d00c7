/*
 * Declares the operations a standards controller offers over standards, calibration models,
 * acquisitions, tags and beam times, on top of BaseControllerInterface. Acquisitions, and the
 * model passed to getModelBeamTimes, are typed as Object, so implementations choose their concrete
 * types. Only two methods have bodies. Both are defaults that report no derivative models, so an
 * implementation that supports derivative calibration models needs to override both, or callers
 * will find none.
 */
package com.jalradex.interfaces;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.Dimension;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.ngdata.model.ITag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface StandardControllerInterface extends BaseControllerInterface
{
    IStandard createStandard();

    List<IStandard> getStandardsForMode(ApplicationType applicationType);

    void updateStandard(IStandard standard);

    List<IStandard> getSharedStandardsList(IStandard standard);

    String getStandardBeamTimes(IStandard standard);

    void setStandardBeamTimes(IStandard standard, String beamTimes);

    IStandard getStandardByNameAndModel(Collection<IStandard> standards, String standardName, String modelName);

    boolean isSharedStandard(IStandard standard);

    String getGradeForStandard(IStandard standard);

    List<Object> getAcquisitionsForStandard(IStandard standard);

    List<IStandard> getStandardsForAcquisition(Object acquisition);

    void unshareAcquisitionFromStandard(Object acquisition, IStandard standard);

    /**
     * Per-standard count returned as a long; the overload below takes an application type instead
     * and returns a map with Integer keys and Integer values covering that type.
     */
    long getNumberOfAcquisitionsByStandard(IStandard standard);

    Map<Integer, Integer> getNumberOfAcquisitionsByStandard(ApplicationType appType);

    /**
     * Short form of cloning; the name, target model and acquisition handling it uses are left to
     * the implementation, unlike the five-argument overload.
     */
    IStandard cloneStandard(IStandard standard);

    /**
     * Full form of cloneStandard; callers choose the name, target model and whether acquisitions
     * are cloned or shared.
     */
    IStandard cloneStandard(IStandard standard, String newStandardName, ICalibrationModel model, boolean cloneAcquisition, boolean shareAcquisition);

    void updateStandards(ICalibrationModel model, List<IStandard> standards);

    void deleteStandards(List<IStandard> standards);

    boolean areStandardsEqual(IStandard existingStandard, IStandard standard, String modelName);

    ICalibrationModel getModelByName(ApplicationType applicationType, String modelName);

    ICalibrationModel getModelById(int modelId);

    ICalibrationModel getModelByBaseName(ApplicationType applicationType, String modeConfigName, String baseName, boolean isDerivative);

    List<IStandard> getStandardsModelExistingStandards(ICalibrationModel model, ApplicationType applicationType, boolean isDerivative);

    void setStandardsModelAssaysBalance(ICalibrationModel model, IStandard standard, int atomicNumber);

    void updateStandardsModelStandard(ICalibrationModel model, IStandard standard);

    boolean isStandardDataUnitTypeCompatible(IStandard standard, Dimension dimension);

    /**
     * The default answers false for every standard, so without an override no standard is treated
     * as belonging to a derivative model.
     */
    default boolean isStandardModelDerivative(IStandard standard)
    {
        return false;
    }

    List<ICalibrationModel> getModelsByApplicationType(ApplicationType appType);

    /**
     * The default builds a new empty ArrayList on each call, so a caller may add to the result
     * without affecting other callers.
     */
    default List<ICalibrationModel> getDerivativeCalModelsByApplicationType(ApplicationType applicationType)
    {
        return new ArrayList<>();
    }

    List<ICalibrationModel> getModelsByDimension(ApplicationType applicationType, ICalibrationModel model);

    List<ICalibrationModel> getModelsInModeConfigByStandard(IStandard standard);

    Set<AtomicElement> getElementSet(ICalibrationModel model);

    String getModelBeamTimes(Object model);

    void linkAcquisitionsToStandards(List<Integer> oldIds, List<Integer> newIds, List<IStandard> existingStandards, boolean addAsCopy);

    void updateModel(ICalibrationModel model);

    String[] getColumnNames();

    IStandard getStandardByName(String name, ApplicationType appType);

    void shareStandardsAndAcquisitions(IStandard newStandard, int oldStandardId);

    List<ITag> getAllTags(int modeConfigId);

    List<Integer> getAllStandardsWithTag(int tagId);

    int findTagId(String tagName);

    List<Integer> getTagIdsForStandard(int stdId);

    /**
     * Two overloads: this one takes the whole standard, while the next takes a standard id and an
     * explicit list of tag ids.
     */
    void updateTagIdsForStandard(IStandard standard);

    void updateTagIdsForStandard(int standardId, List<Integer> tagIds);

    List<IStandard> getStandardsForModel(ICalibrationModel model);

    void autoExcludeDriftCorrectionStandards(ICalibrationModel model);

    void linkTagsToStandards(List<Integer> oldIds, List<Integer> newIds);

    void updateSharedStandards(IStandard standard);

    void setSharedStandardBeamTimes(IStandard standard, String newBeamTimesStr);

    void createSharedStandards(IStandard standard, boolean shareAcquisitions);

    /**
     * The model name argument is part of the check, so the same name may be judged differently per
     * model.
     */
    boolean isStandardNameInUse(String name, ApplicationType appType, String modelName);
}
