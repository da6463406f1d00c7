/*
 * Event pairing an action code with the object that raised it; the nine action constants run from
 * RESET (0) to RENAME_LIBRARY (8), and the constructor stores any int without checking it against
 * them.
 */
package com.jalradex.events;

public class DriftCorrectionEvent {
    public static final int RESET      = 0;
    public static final int GENERATE   = 1;
    public static final int ADD_LIBRARY = 2;
    public static final int DELETE_LIBRARY = 3;
    public static final int ADD_PARAM      = 4;
    public static final int DELETE_PARAM   = 5;
    public static final int IMPORT_LIBRARY = 6;
    public static final int EXPORT_LIBRARY = 7;
    public static final int RENAME_LIBRARY = 8;

    public Object mOriginator;
    public int    mAction;

    public DriftCorrectionEvent(int action, Object originator) {
        mOriginator = originator;
        mAction     = action;
    }
}
