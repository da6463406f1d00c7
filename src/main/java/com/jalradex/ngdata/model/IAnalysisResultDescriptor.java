/*
 * A lighter view of a result that carries only its id, date, type, model name and averaging flag.
 */
package com.jalradex.ngdata.model;

import com.jalradex.ApplicationType;

public interface IAnalysisResultDescriptor
{
    int getTestId();
    long getDate();
    ApplicationType getType();
    String getModelName();

    boolean isAverageResult();
}
