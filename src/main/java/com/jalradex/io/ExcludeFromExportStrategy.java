/*
 * Gson exclusion strategy that skips every field annotated with ExcludeFromExport and never skips
 * whole classes.
 */
package com.jalradex.io;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class ExcludeFromExportStrategy implements ExclusionStrategy
{
    @Override
    public boolean shouldSkipField(FieldAttributes fa)
    {
        // This works only because the annotation has RUNTIME retention; with class retention
        // getAnnotation would return null and no field would be skipped.
        return fa.getAnnotation(ExcludeFromExport.class) != null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> type)
    {
        return false;
    }
}
