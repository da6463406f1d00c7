/*
 * Per-beam acquisition settings of one test: live and real time, voltage, current and filter
 * position.
 */
package com.jalradex.ngdata.model;

public interface IBeamMetadata

{
    int getTestId();

    String getBeamName();

    double getLiveTime();

    double getRealTime();

    double getVoltage();

    double getCurrent();
    
    int getFilterPosition();
}
