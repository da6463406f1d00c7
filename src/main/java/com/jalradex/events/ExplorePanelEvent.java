/*
 * Event pairing an action code with its originating object; the ten action constants run without
 * gaps from RESET (0) to EXPORT_RESULTS (9), and the constructor accepts any int without checking
 * it against them.
 */
package com.jalradex.events;

public class ExplorePanelEvent {
    public static final int RESET                = 0;
    public static final int ACQUISITION_SETTING  = 1;
    public static final int PEAK_FINDER          = 2;
    public static final int EMISSION_LINES       = 3;
    public static final int NORMALIZE_SPECTRA    = 4;
    public static final int ELEMENT_PRO          = 5;
    public static final int ANALYZE_SETTING      =6;
    public static final int BACKGROUND_REMOVAL   = 7;
    public static final int NORMALIZE_SETTING    = 8;
    public static final int EXPORT_RESULTS       = 9;
    public Object mOriginator;
    public int    mAction;

    public ExplorePanelEvent(int action, Object originator) {
        mAction     = action;
        mOriginator = originator;
    }
}
