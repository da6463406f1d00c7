/*
 * Holds inverse-matrix settings as mutable public fields: lists of matrix file names for each of
 * three beams, detector and two-pulse time resolutions, and two-element arrays of sum-peak
 * energies, energy shifts and FWHM shifts.
 */
package com.jalradex.common;

import java.util.ArrayList;
import java.util.List;

public class GenericIMConfig
{
    public List<String> inverse_matrix_file_beam1 = new ArrayList<>();
    public List<String> inverse_matrix_file_beam2 = new ArrayList<>();
    public List<String> inverse_matrix_file_beam3 = new ArrayList<>();
    public float detector_resolution_eV;
    public float twopulse_time_resolution_ns;
    public float[] sumpeak_energy_values = new float[2];
    public float[] sumpeak_energy_shifts = new float[2];
    public float[] sumpeak_fwhm_shifts = new float[2];
}
