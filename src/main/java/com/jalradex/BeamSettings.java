/*
 * Plain mutable holder for one named beam configuration's voltage, current, filter, count-rate and
 * timing values.
 */
package com.jalradex;

public class BeamSettings {

	public String name;
	public double voltage;
	public double current;	
	public int filterPosition;
	public double setCountRate;
	public double lowCountRate;
	public double maxCountRate;
	public double beamTimeMs;
	public boolean enabled;
}
