/*
 * Fits one fixed-centre Gaussian peak plus a linear baseline to spectrum data, and converts
 * between a Gaussian's sigma and its full width at half maximum. Both peak methods build the same
 * shape: a FixedMeanGaussianModel and a LinearModel joined in a ConcatModel. The solver therefore
 * sees the parameter vector as amplitude, sigma, offset, slope. They pass the data arrays to
 * OptimizationProblem.solve and return the Gaussian model itself, whose fields carry the
 * parameters from its latest value() call.
 */
package com.jalradex.optimization;

import com.jalradex.optimization.models.ConcatModel;
import com.jalradex.optimization.models.GaussianModel;
import com.jalradex.optimization.models.LinearModel;
import com.jalradex.optimization.models.OptimizationProblemModel;

import java.util.ArrayList;

public class OptimizationSpectraHelper {

    /**
     * Starts the Gaussian at amplitude 9050, centre 6400 and sigma 63.1, with the centre held
     * fixed, so only amplitude and sigma are free in the peak term.
     */
    public static GaussianModel.FixedMeanGaussianModel gaussianFeKa316SteelPeakAnalysis(double[] wavelengthList, double[] intensityList) {
        OptimizationProblem problem = new OptimizationProblem();
        GaussianModel.FixedMeanGaussianModel gaussianModel = new GaussianModel.FixedMeanGaussianModel(
                9050.0, 6400.0, 63.1);
        // The baseline starts at offset 50 and slope 0, because LinearModel.initializeParams
        // copies these fields into the parameter array.
        LinearModel offsetModel = new LinearModel(50); // how to bound?

        OptimizationProblem offsetProblem = new OptimizationProblem();
        offsetProblem.init(offsetModel, wavelengthList.length);

        // Order matters: the Gaussian comes first, so it owns indices 0 and 1 and the baseline
        // owns indices 2 and 3.
        ArrayList<OptimizationProblemModel> models = new ArrayList<>();
        models.add(gaussianModel);
        models.add(offsetModel);

        ConcatModel concatModel = new ConcatModel(models);
        problem.init(concatModel, intensityList.length);

        problem.solve(30, 1.0, wavelengthList, intensityList);
        // The mean field is final and never fitted, so only the amplitude and sigma of the
        // returned model reflect the fit.
        return gaussianModel;
    }

    /**
     * Same pipeline as the method above; only the starting amplitude, fixed centre and sigma
     * differ.
     */
    public static GaussianModel.FixedMeanGaussianModel gaussianMnKa316SteelPeakAnalysis(double[] wavelengthList, double[] intensityList) {

        OptimizationProblem problem = new OptimizationProblem();
        GaussianModel.FixedMeanGaussianModel gaussianModel = new GaussianModel.FixedMeanGaussianModel(
                789.0, 5925.57, 68.904);
        LinearModel offsetModel = new LinearModel(50); // how to bound?

        OptimizationProblem offsetProblem = new OptimizationProblem();
        offsetProblem.init(offsetModel, wavelengthList.length);

        ArrayList<OptimizationProblemModel> models = new ArrayList<>();
        models.add(gaussianModel);
        models.add(offsetModel);

        ConcatModel concatModel = new ConcatModel(models);
        problem.init(concatModel, intensityList.length);

        problem.solve(30, 1.0, wavelengthList, intensityList);

        return gaussianModel;
    }

    /**
     * Scales keV by 1000 to match measuredFWHMEnergy, adjusts the squared measured width by the
     * named constants times the energy difference, then divides the root by 1000. Example with
     * FWHM 150 measured at 5900 and keV 6.4: the product of the constants is 0.41268, the radicand
     * is 22500 + 0.41268·500 ≈ 22706.3, the root is ≈ 150.69 and the result is ≈ 0.1507. A
     * negative radicand gives NaN.
     */
    public static double getGaussianWidthAtEnergy(float keV, double measuredFWHM, double measuredFWHMEnergy) {
        final double FANO_SI = 0.114;
        final double ENERGY_PER_EHPAIRSI = 3.62;// eV
        double sigma = Math.sqrt(measuredFWHM*measuredFWHM - FANO_SI*ENERGY_PER_EHPAIRSI*measuredFWHMEnergy + FANO_SI*ENERGY_PER_EHPAIRSI*keV*1000);
        return sigma/1000;
    }

    /**
     * Multiplies by 2·sqrt(2·ln 2) ≈ 2.3548; for example, sigma 63.1 gives a FWHM of about 148.6.
     */
    public static double getFWHM(double sigma) {
        return sigma * 2 * Math.sqrt(2 * Math.log(2));
    }

    /**
     * Exact inverse of getFWHM, so a FWHM of 148.6 gives back a sigma of about 63.1.
     */
    public static double getSigma(double fwhm) {
        return fwhm / (2 * Math.sqrt(2 * Math.log(2)));
    }
}
