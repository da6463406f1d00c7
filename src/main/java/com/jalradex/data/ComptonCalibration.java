/*
 * Holds a list of ComptonCalibrationFactors; the setter and getter share the caller's list
 * reference, and the field reads null until set.
 */
package com.jalradex.data;

import com.jalradex.datastructures.ComptonCalibrationFactors;

import java.util.List;

public class ComptonCalibration{
    private List<ComptonCalibrationFactors> comptonCalibrationFactors;
    public void setComptonCalibrationFactors(List<ComptonCalibrationFactors> value) { this.comptonCalibrationFactors = value; }
    public List<ComptonCalibrationFactors> getComptonCalibrationFactors() { return this.comptonCalibrationFactors; }
}
