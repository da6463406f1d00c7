/*
 * A named, typed configuration that holds a collection of calibration models.
 * ICalibrationModel.getModeConfiguration points back to it, so the two refer to each other.
 */
package com.jalradex.ngdata.model;

import com.jalradex.ApplicationType;

import java.util.Collection;

public interface IModeConfiguration
{
    int getId();

    String getName();

    void setName(String name);

    ApplicationType getType();

    void setType(ApplicationType type);

    void setModels(Collection<? extends ICalibrationModel> models);

    Collection<? extends ICalibrationModel> getModels();
}
