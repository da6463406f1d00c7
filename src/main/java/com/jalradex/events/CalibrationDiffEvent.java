/*
 * Carries a single DiffUtils.TemplateDiff in a public final field.
 */
package com.jalradex.events;

import com.jalradex.utils.DiffUtils;

public class CalibrationDiffEvent {

    public final DiffUtils.TemplateDiff mDiff;

    public CalibrationDiffEvent(DiffUtils.TemplateDiff diff) {
        mDiff = diff;
    }

}
