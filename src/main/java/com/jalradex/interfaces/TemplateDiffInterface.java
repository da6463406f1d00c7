package com.jalradex.interfaces;

import com.jalradex.ApplicationType;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IStandard;

import java.util.Collection;

/**
 * Does not extend BaseControllerInterface, so none of the shared controller methods come with it.
 */
public interface TemplateDiffInterface {

    void updateTemplateStandards(IStandard template, Collection<IStandard> selectedRefs);

    Collection<ApplicationType> getSharedTypes(ApplicationType selectedDevType);

    IStandard getSharedStandard(Collection<ApplicationType> selectedTypes, String std, String categorySelected);

    /**
     * Applies one standard to every selected application type in a single call.
     */
    void updateAllSharedStandards(Collection<ApplicationType> selectedTypes, IStandard standard);

    void setParentCollection(IStandard standard, ICalibrationModel strings);
}
