/*
 * Gets a curve's concentration range text from the controller and returns null when no controller
 * is passed.
 */
package com.jalradex.utils;

import com.jalradex.interfaces.RegionManagementControllerInterface;

public class IRCurveUtils
{
	public static String getConcentrationRangeString(RegionManagementControllerInterface controller, Object irCurve)
	{
		if(controller == null) return null;
		return controller.getConcentrationRangeString(irCurve);
	}
}
