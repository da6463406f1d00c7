/*
 * Event carrying one boolean that tells whether an analyzer is present.
 */
package com.jalradex.events;

public class BrineBoxAnalyzerPresentEvent {
    public boolean mAnalyzerPresent;

    public BrineBoxAnalyzerPresentEvent(boolean analyzerPresent) {
        mAnalyzerPresent = analyzerPresent;
    }
}
