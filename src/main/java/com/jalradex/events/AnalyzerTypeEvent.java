/*
 * Event object holding one public int type value set at construction.
 */
package com.jalradex.events;

public class AnalyzerTypeEvent {
    public int mType;

    public AnalyzerTypeEvent(int type) {
        mType = type;
    }
}
