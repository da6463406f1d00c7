/*
 * Public field carrying one NIR display setting, with no behavior.
 */
package com.jalradex;

public class NIRDisplaySettingsParams {

	public int mSpectraToDisplay;
}
