/*
 * Holds the settings for one X-ray acquisition: voltage, current, filter position, count-rate
 * limits, test time, two file names and two element-number arrays. An instance starts with the
 * defaults below or is filled from a BeamSettings. Every field is public and is also reached
 * through getters and setters that only read or assign it, so both paths share the same state.
 */
package com.jalradex.params;

import com.jalradex.ngdata.BeamSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XRFAcquisitionParams {
	private static final Logger logger = LoggerFactory.getLogger(XRFAcquisitionParams.class);
	public static final String ACQUISITION_PARAMS_DEFAULT_NAME = "Custom"; 
	public String name = "";
	public float keV = 40;
	public float uA = 60;
	public int filterPos = 0;
	public float lowCountRate = 600;
	public float maxCountRate = 500000;
	public float setCountRate = 400000;
	public float testTime = 5;
	public String tfrFile = "";
	public String iniFile = "";
	/**
	 * Both arrays start empty rather than null, so callers can loop over them before any setter
	 * runs.
	 */
	public int[] highPerformanceElements = new int[0];
	public int[] availableElements  = new int[0];

	public XRFAcquisitionParams() {
	}

	
	/**
	 * Copies eight beam values and casts the numeric ones to float. The TFR and INI names and both
	 * element arrays keep their defaults, so callers needing them must set them afterwards.
	 */
	public XRFAcquisitionParams(BeamSettings beamSettings) {
			setName(beamSettings.getName());
			setVoltage((float) beamSettings.getVoltage());
			setCurrent((float) beamSettings.getCurrent());
			setFilterPos(beamSettings.getFilterPosition());
			setLowCountRate((float) beamSettings.getLowCountRate());
			setMaxCountRate((float) beamSettings.getMaxCountRate());
			setSetCountRate((float) beamSettings.getSetCountRate());
			setTestTime((float) beamSettings.getTime());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getVoltage() {
		return keV;
	}

	public void setVoltage(float voltage) {
		this.keV = voltage;
	}

	public float getCurrent() {
		return uA;
	}

	public void setCurrent(float uA) {
		this.uA = uA;
	}

	public int getFilterPos() {
		return filterPos;
	}

	public void setFilterPos(int filterPos) {
		this.filterPos = filterPos;
	}

	public float getTestTime() {
		return testTime;
	}

	public void setTestTime(float second) {
		this.testTime = second;
	}

	public float getLowCountRate() {
		return lowCountRate;
	}

	public void setLowCountRate(float lowCountRate) {
		this.lowCountRate = lowCountRate;
	}

	public float getMaxCountRate() {
		return maxCountRate;
	}

	public void setMaxCountRate(float maxCountRate) {
		this.maxCountRate = maxCountRate;
	}

	public float getSetCountRate() {
		return setCountRate;
	}

	public void setSetCountRate(float setCountRate) {
		this.setCountRate = setCountRate;
	}

	public String getTFR() {
		return tfrFile;
	}

	public void setTFR(String tfr) {
		this.tfrFile = tfr;
	}

	public String getINI() {
		return iniFile;
	}

	public void setINI(String ini) {
		this.iniFile = ini;
	}
	
	public int[] getHighPerformanceElements() {
    return highPerformanceElements;
  }

  public void setHighPerformanceElements(int[] elems)
  {
    // Keeps the caller's array itself without copying, so later edits to that array show up here;
    // the getter above hands out the same reference.
    this.highPerformanceElements = elems;
  }

  public int[] getAvailableElements() {
    return availableElements;
  }

  public void setAvailableElements(int[] elems)
  {
    this.availableElements = elems;
  }


	@Override
	public String toString() {
		// Gives the name, so a list of these shows each entry by name; a null name yields null.
		return getName();
	}

}
