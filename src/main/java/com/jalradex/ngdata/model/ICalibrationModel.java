/*
 * A named calibration model of one application type that holds a unit, a dimension and a
 * collection of standards, and refers to the mode configuration that lists it. Name, unit,
 * dimension and standards can be set; id and type cannot.
 */
package com.jalradex.ngdata.model;

import com.jalradex.ApplicationType;

import java.util.Collection;

public interface ICalibrationModel
{
    int getId();

    String getName();

    void setName(String name);

    ApplicationType getType();

    String getUnit();

    void setUnit(String unit);

    String getDimension();

    void setDimension(String dimension);

    Collection<? extends IStandard> getStandards();

    void setStandards(Collection<? extends IStandard> standards);

    IModeConfiguration getModeConfiguration();
}
