/*
 * Mutable slope and offset pair; the constructor overwrites both field defaults.
 */
package com.jalradex.common;

public class SlopeOffsetObj
{
	public double slope = 1d;
	public double offset = 0;
	
	public SlopeOffsetObj(double s, double o)
	{
		this.slope = s;
		this.offset = o;
	}
}
