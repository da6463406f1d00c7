/*
 * Produces display labels for a Unit, either as an HTML string for components that render HTML or
 * as an AttributedString with font and superscript for direct text drawing. Both paths
 * special-case only mg/cm2 and ug/cm2 to raise their final 2; every other unit uses its display
 * string unchanged.
 */
package com.jalradex.utils;

import com.jalradex.Dimension;
import com.jalradex.Unit;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedString;

public class DataUnitTypeUtils
{
	public static String getFormattedDataTypeName(final Unit dataUnitType)
	{
		if(dataUnitType.equals(Unit.MgPerCmSq))
			return "<HTML>mg/cm<sup>2</sup></HTML>";
		else if(dataUnitType.equals(Unit.UgPerCmSq))
			return "<HTML>ug/cm<sup>2</sup></HTML>";
		else
			return dataUnitType.mDisplayString;
	}
	
	public static AttributedString getAttributedString(Unit dataUnitType, Font font)
	{
		int startSupIndex;
		int endSupIndex;
		final String tempStr;
		
		startSupIndex = -1;
		endSupIndex = -1;
		if(dataUnitType.equals(Unit.UgPerCmSq)) {
			tempStr = "ug/cm2";
			startSupIndex = 5;
			endSupIndex = 6;
		} else if(dataUnitType.equals(Unit.MgPerCmSq)) {
			tempStr = "mg/cm2";
			startSupIndex = 5;
			endSupIndex = 6;
		} else {
			tempStr = dataUnitType.mDisplayString;
		}
		
		String newStr = dataUnitType.getDimension().name() + " (" + tempStr + ")";
		if (dataUnitType.getDimension() == Dimension.Length) {
			newStr = "Thickness (" + tempStr + ")";
		}
		// offset is where the unit text starts inside the label, since the label always ends with
		// tempStr followed by one ")". For "Thickness (mg/cm2)" (length 18) offset is 18-6-1=11,
		// so unit indices 5..6 become 16..17, exactly the "2".
		final int offset= newStr.length() - tempStr.length() - 1;
		AttributedString attributedString = new AttributedString(newStr);
		if (font == null)
		{
			font = new Font("Monospaced", Font.BOLD, 14);
		}
		attributedString.addAttributes(font.getAttributes(), 0, newStr.length());
		if (startSupIndex >= 0)
		{
			attributedString.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER,
					offset + startSupIndex, offset + endSupIndex);
		}
		return attributedString;

	}
}
