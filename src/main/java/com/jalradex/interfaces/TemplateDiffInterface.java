/*
 * Declares operations that push a golden standard's data into template standards, and that find
 * and update standards shared across related application types. It extends no base interface,
 * unlike the controller interfaces beside it.
 */
package com.jalradex.interfaces;

import com.jalradex.ApplicationType;
import com.jalradex.ngdata.model.ICalibrationModel;
import com.jalradex.ngdata.model.IStandard;

import java.util.Collection;

public interface TemplateDiffInterface {

    void updateTemplateStandards(IStandard goldenStandard, Collection<IStandard> templateStandards);

    Collection<ApplicationType> getSharedTypes(ApplicationType appType);

    IStandard getSharedStandard(Collection<ApplicationType> appTypes, String standardName, String modelName);

    void updateAllSharedStandards(Collection<ApplicationType> appTypes, IStandard standard);

    void setParentCollection(IStandard standard, ICalibrationModel model);
}
