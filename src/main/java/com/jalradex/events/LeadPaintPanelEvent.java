/*
 * Event with an action code plus one payload: the first constructor sets a directory path and
 * leaves the export format null, while the second sets the format and leaves the path null.
 */
package com.jalradex.events;

import com.jalradex.utils.ResultExportUtil;

public class LeadPaintPanelEvent {
    public static final int LEAD_PAINT_EXPORT_RESULTS = 0;
    public static final int LEAD_PAINT_EXPORT_FORMAT_CHANGED = 1;


    public int    mAction;
    public String mDirPath;
    public ResultExportUtil.ExportFormat mExportFormat;

    public LeadPaintPanelEvent(int action, String dirPath){
        mAction     = action;
        mDirPath    = dirPath;
    }

    public LeadPaintPanelEvent(int action, ResultExportUtil.ExportFormat exportFormat) {
        mAction         = action;
        mExportFormat   = exportFormat;
    }
}
