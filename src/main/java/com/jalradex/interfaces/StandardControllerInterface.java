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

/**
 * Standard operations for one application type or model at a time; acquisitions are typed as
 * Object, so callers pass back whatever these methods return.
 */
public interface StandardControllerInterface extends BaseControllerInterface
{
    IStandard createStandard();

    List<IStandard> getStandardsForMode(ApplicationType appType);

    void updateStandard(IStandard selectedItem);

    List<IStandard> getSharedStandardsList(IStandard selectedStandard);

    String getStandardBeamTimes(IStandard selectedStandard);

    void setStandardBeamTimes(IStandard standard, String beamTimes);

    IStandard getStandardByNameAndModel(Collection<IStandard> ss, String category, String name);

    boolean isSharedStandard(IStandard standard);

    String getGradeForStandard(IStandard std);

    List<Object> getAcquisitionsForStandard(IStandard standard);

    List<IStandard> getStandardsForAcquisition(Object acquisition);

    void unshareAcquisitionFromStandard(Object result, IStandard std);

    long getNumberOfAcquisitionsByStandard(IStandard std);

    /**
     * Overload for a whole application type: returns a map of Integer counts instead of the single
     * long total above.
     */
    Map<Integer, Integer> getNumberOfAcquisitionsByStandard(ApplicationType selectedAppType);

    IStandard cloneStandard(IStandard standard);

    /**
     * Full form of cloneStandard; callers choose the name, target model, data conversion and
     * whether acquisitions come along.
     */
    IStandard cloneStandard(IStandard standard, String name, ICalibrationModel model, boolean convertData, boolean includeAcquisitions);

    void updateStandards(ICalibrationModel model, List<IStandard> selectedRefs);

    void deleteStandards(List<IStandard> standards);

    boolean areStandardsEqual(IStandard standard, IStandard existing, String onAxis);

    ICalibrationModel getModelByName(ApplicationType mode, String existingModel);

    ICalibrationModel getModelById(int modelId);

    ICalibrationModel getModelByBaseName(ApplicationType appType, String baseName, String newModel, boolean countModes);

    List<IStandard> getStandardsModelExistingStandards(ICalibrationModel modes, ApplicationType appType, boolean allowDuplicates);

    void setStandardsModelAssaysBalance(ICalibrationModel checkedItem, IStandard std, int selectedBalance);

    void updateStandardsModelStandard(ICalibrationModel selectedItem, IStandard s_);

    boolean isStandardDataUnitTypeCompatible(IStandard standard, Dimension dimension);

    /**
     * Defaults to false, so implementations without derivative models need not override it.
     */
    default boolean isStandardModelDerivative(IStandard standard)
    {
        return false;
    }

    List<ICalibrationModel> getModelsByApplicationType(ApplicationType applicationType);

    /**
     * Defaults to a fresh empty list on every call, so callers may add to it without affecting
     * other callers.
     */
    default List<ICalibrationModel> getDerivativeCalModelsByApplicationType(ApplicationType applicationType)
    {
        return new ArrayList<>();
    }

    List<ICalibrationModel> getModelsByDimension(ApplicationType applicationType, ICalibrationModel models);

    List<ICalibrationModel> getModelsInModeConfigByStandard(IStandard standard);

    Set<AtomicElement> getElementSet(ICalibrationModel union);

    String getModelBeamTimes(Object category);

    void linkAcquisitionsToStandards(List<Integer> selectedAnalyses, List<Integer> selectedStandardIDs, List<IStandard> newStandards, boolean isTemplate);

    void updateModel(ICalibrationModel model);

    String[] getColumnNames();

    IStandard getStandardByName(String name, ApplicationType applicationType);

    void shareStandardsAndAcquisitions(IStandard standard, int newId);

    List<ITag> getAllTags(int id);

    List<Integer> getAllStandardsWithTag(int currentTagId);

    int findTagId(String tagName);

    List<Integer> getTagIdsForStandard(int stdId);

    /**
     * Overload taking the standard itself; the other form takes an id and the complete new list of
     * tag ids.
     */
    void updateTagIdsForStandard(IStandard std);

    void updateTagIdsForStandard(int id, List<Integer> newTagIds);

    List<IStandard> getStandardsForModel(ICalibrationModel m);

    void autoExcludeDriftCorrectionStandards(ICalibrationModel model);

    void linkTagsToStandards(List<Integer> selectedTagIDs, List<Integer> selectedStandardIDs);

    void updateSharedStandards(IStandard std);

    void setSharedStandardBeamTimes(IStandard std, String beamTimes);

    void createSharedStandards(IStandard standard, boolean b);

    /**
     * The category argument is part of the check, so the same name may be judged differently per
     * category.
     */
    boolean isStandardNameInUse(String std, ApplicationType applicationType, String existingCategory);
}
