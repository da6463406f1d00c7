/*
 * Public fields carrying NIR acquisition settings, with no behavior of their own.
 */
package com.jalradex;

public class NIRAcquisitionSettingsParams {

	public boolean mInitialWhiteRef;
	public int mMeasurementTime;
	public String mFpLibraryName;
}
