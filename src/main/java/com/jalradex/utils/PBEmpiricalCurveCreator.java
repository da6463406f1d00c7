/*
 * Builds polynomial or log empirical-curve creators through factories and turns standard samples
 * into regression data. For each sample or acquisition the shots are loaded and only the curve's
 * enabled numerator and denominator regions are kept. An IRValueEval then computes the
 * intensity-ratio statistics, and the standard's assay for the curve's element supplies the paired
 * value. StandardSample bundles the inputs for one standard, and TestDataPoint holds one result
 * for one acquisition.
 */
package com.jalradex.utils;

import com.jalradex.IRAnalysis;
import com.jalradex.InverseMatrixDeconvolution;
import com.jalradex.Spectrum;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PBEmpiricalCurveCreator extends EmpiricalCurveCreator {
    static Logger logger = LoggerFactory.getLogger(PBEmpiricalCurveCreator.class);
    /**
     * The constructor is private, so instances come only from the two factories, which set the
     * degree, zero-forcing, range factor and model function after construction.
     */
    private PBEmpiricalCurveCreator(){
        super(RegionUtils.NGX_INTENSITY_VALUE_LOADER);
    }

    public static class StandardSample {
        public InverseMatrixDeconvolution inverseMatrixDeconvolution = null;
        public NGXStandard ngxStandard;
        public NGXModel ngxModel;
        public EmpiricalCurve ngxCurve;
        public Collection<NGXAcquisition> ngxAcquisitions;
    }

    /**
     * One (x, y) pair per acquisition: x is the mean intensity ratio and y is the standard's assay
     * for the curve's element.
     */
    public static class TestDataPoint{
        public double x;
        public double y;
        public NGXStandard ngStandard;
        public NGXAcquisition ngxAcquisition;
    }

    public static PBEmpiricalCurveCreator buildPolynomialCreator(int degree, boolean forceThoughZero, double rangeFactor){
        PBEmpiricalCurveCreator empiricalCurveCreator = new PBEmpiricalCurveCreator();
        empiricalCurveCreator.mDegree = degree;
        empiricalCurveCreator.mForceThoughZero = forceThoughZero;
        empiricalCurveCreator.mRangeFactor = rangeFactor;
        empiricalCurveCreator.mModelFunction = EmpiricalCurveCreator.createPolynomialModelFunction(degree, forceThoughZero);
        return  empiricalCurveCreator;
    }

    public static PBEmpiricalCurveCreator buildLogCreator(boolean forceThoughZero, double rangeFactor){
        PBEmpiricalCurveCreator empiricalCurveCreator = new PBEmpiricalCurveCreator();
        // The log model function is built without a degree argument, so mDegree is set to 0.
        empiricalCurveCreator.mDegree = 0;
        empiricalCurveCreator.mForceThoughZero = forceThoughZero;
        empiricalCurveCreator.mRangeFactor = rangeFactor;
        empiricalCurveCreator.mModelFunction = EmpiricalCurveCreator.createLogModelFunction(forceThoughZero);
        return empiricalCurveCreator;
    }



    /**
     * @param modeConfig
     * @param intensityRatio - currently edited intensity ratio
     * @param samples - standard samples  @return x, y, standard deviation and standard error arrays of data values that are used for regression
     * WARNING - this method do not check intensity ratio validity in any way
     * all values are calculated each time you call this method
     */
    public double[][] getPoints(ModeConfiguration modeConfig, EmpiricalCurve intensityRatio, Collection<StandardSample> samples){
        // Four rows with one column per sample, in iteration order: row 0 holds the mean ratio,
        // row 1 the assay, row 2 the standard deviation and row 3 the standard error.
        double[][] retval = new double[4][samples.size()];
        int i = 0;
        for (StandardSample sample : samples) {
            Collection<Spectrum> shots = ShotDataUtils.getShotDataForCurve(modeConfig, sample);
            // A sample with no shots still takes its column, filled with zeros by the else branch,
            // so the columns stay aligned with the samples collection.
            if (!shots.isEmpty()) {
                IRAnalysis irAnalysis = new IRAnalysis();
                irAnalysis.addShots(shots);
                IRValueEval eval = new IRValueEval();
                eval.mLoader = mIntensityValueLoader;
                // Disabled regions are dropped before evaluation so they take no part in the
                // ratio; the curve's own region lists are not modified here.
                List<EmpiricalCurveRegion> enabledNumRegion = new ArrayList<>();
                for(EmpiricalCurveRegion region:intensityRatio.getNumerator())
                    if(!region.isDisabled())
                        enabledNumRegion.add(region);
                eval.numerators = enabledNumRegion;
                List<EmpiricalCurveRegion> enabledDenRegion = new ArrayList<>();
                for(EmpiricalCurveRegion region:intensityRatio.getDenominator())
                    if(!region.isDisabled())
                        enabledDenRegion.add(region);
                eval.denominators = enabledDenRegion;
                // All evaluator fields are set before calculate(), and results are read only
                // afterwards from mean and stdDiv.
                eval.numShots = irAnalysis.getNumShots();
                eval.mIrAnalysis = irAnalysis;
                eval.calculate();
                retval[0][i] = eval.mean.getResult();
                retval[1][i] = com.jalradex.ngdata.utils.StandardUtils.getAssayByAtomicNumber(sample.ngxStandard, intensityRatio.getAtomicElement());
                retval[2][i] = eval.stdDiv.getResult();
                // The standard error is the standard deviation divided by the square root of its
                // sample count; for example, 0.4 with N = 4 gives 0.2.
                retval[3][i] = eval.stdDiv.getResult()/Math.sqrt(eval.stdDiv.getN());
            } else {
                retval[0][i] = 0;
                retval[1][i] = 0;
                retval[2][i] = 0;
                retval[3][i] = 0;
            }
            ++i;
        }
        return  retval;
    }

    /**
     * Unlike getPoints, this yields one point per acquisition rather than one per sample. It has
     * no empty-shot check, so an acquisition without shots is still evaluated and added.
     */
    public Collection<TestDataPoint> getTestDataPointsForStandard(ModeConfiguration modeConfig, EmpiricalCurve curve, StandardSample sample){
        Collection<TestDataPoint> testDataPoints = new ArrayList<>();
        for (NGXAcquisition acquisition : sample.ngxAcquisitions) {
            IRAnalysis irAnalysis = new IRAnalysis();
            irAnalysis.addShots(ShotDataUtils.getShotDataForAcquisition(modeConfig, sample, acquisition));
            IRValueEval eval = new IRValueEval();
            eval.mLoader = mIntensityValueLoader;
            ArrayList enabledNumRegion = new ArrayList<>();
            for (EmpiricalCurveRegion region : curve.getNumerator()) {
                if (!region.isDisabled()) {
                    enabledNumRegion.add(region);
                }
            }
            eval.numerators = enabledNumRegion;
            ArrayList enabledDenRegion = new ArrayList<>();
            for (EmpiricalCurveRegion region : curve.getDenominator()) {
                if (!region.isDisabled()) {
                    enabledDenRegion.add(region);
                }
            }
            eval.denominators = enabledDenRegion;
            eval.numShots = irAnalysis.getNumShots();
            eval.mIrAnalysis = irAnalysis;
            eval.calculate();
            TestDataPoint testDataPoint = new TestDataPoint();
            testDataPoint.ngStandard = sample.ngxStandard;
            testDataPoint.ngxAcquisition = acquisition;
            testDataPoint.x = eval.mean.getResult();
            // y is the same for every point of this sample, since it depends only on the standard
            // and the curve's element.
            testDataPoint.y = com.jalradex.ngdata.utils.StandardUtils.getAssayByAtomicNumber(sample.ngxStandard, curve.getAtomicElement());
            testDataPoints.add(testDataPoint);
        }
        return  testDataPoints;
    }
}
