/*
 * Holds per-element drift offsets and the selected standard's name.
 */
package com.jalradex;

import java.util.ArrayList;

public class DriftCorrection {
	public ArrayList<DriftCorrectionObject> elements = new ArrayList<DriftCorrectionObject>();
	public String selectedStandard = "";
}
