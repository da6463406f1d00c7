/*
 * Receives the current step count and the total number of steps.
 */
package com.jalradex;

public interface ProgressCallback {

    public void onProgress(int current, int total);
}
