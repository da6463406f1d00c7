/*
 * Listener that is told the current step and the total step count.
 */
package com.jalradex;

public interface ProgressListener {

	public void onProgress(int current, int total);
}
