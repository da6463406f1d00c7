/*
 * Event pairing one of five action codes, from LIBRARY_SELECTED (0) to UPDATE_TITLE (4), with the
 * originating object; the constructor does not validate the action value.
 */
package com.jalradex.events;

public class FingerprintLibraryEvent {
    public static final int LIBRARY_SELECTED      = 0;
    public static final int RESET                 = 1;
    public static final int FINGERPRINT_SELECTED  = 2;
    public static final int FINGERPRINT_DESELECTED= 3;
    public static final int UPDATE_TITLE          = 4;



    public Object mOriginator;
    public int    mAction;

    public FingerprintLibraryEvent(int action, Object originator) {
        mAction     = action;
        mOriginator = originator;
    }
}
