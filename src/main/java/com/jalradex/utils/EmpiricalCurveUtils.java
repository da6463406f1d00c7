/*
 * Fits one empirical calibration curve of a model and packs the outcome into CurveFitResults.
 * fitCurve keeps only standards whose unit dimension matches the model's, then splits them by name
 * (ignoring case) against the curve's exclusion list. It checks that the model has the numerator
 * and denominator regions, then builds samples from the enabled standards with their enabled
 * acquisitions read through SqliteDbObjLoader. A polynomial or log PBEmpiricalCurveCreator built
 * from the curve's settings turns the samples into points and fits them. New coefficients and IR
 * range are written onto the curve, and the model is saved only if something changed. Points for
 * disabled standards and one-test-one-point samples can also be produced. Failures reach the
 * caller as text in errMsg or as null fields, not as exceptions.
 */
package com.jalradex.utils;

import com.google.common.math.DoubleMath;
import com.jalradex.AtomicElement;
import com.jalradex.Dimension;
import com.jalradex.EmpiricalModelFunction;
import com.jalradex.InverseMatrixDeconvolution;
import com.jalradex.Unit;
import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.EmpiricalCurve.ModelFitting;
import com.jalradex.ngdata.ModeConfiguration;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXModel;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.utils.PBEmpiricalCurveCreator.StandardSample;
import com.jalradex.utils.PBEmpiricalCurveCreator.TestDataPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.math.DoubleRange;
import org.apache.commons.lang3.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmpiricalCurveUtils
{
    private static Logger logger=LoggerFactory.getLogger(EmpiricalCurveUtils.class);

    /**
     * Fields that are never reached stay at their initial values; an early return leaves the
     * samples, points and model function null. errMsg can collect several newline-terminated
     * messages.
     */
    public static class CurveFitResults {
        public StringBuilder errMsg = new StringBuilder();
        public EmpiricalModelFunction empiricalModelFunction = null;
        public List<StandardSample> enabledSamples;
        public double[][] enabledPoints;

        public List<StandardSample> disabledSamples;
        public double[][] disabledPoints;

        public Set<String> disabledAcquisitions = new HashSet<String>();
        public Collection<TestDataPoint> testDataPoints = new ArrayList<TestDataPoint>();
        public List<StandardSample> oneTestOnePointSamples;
        public double rSquare = 0.0;

        public PBEmpiricalCurveCreator pbEmpiricalCurveCreator;
    }

    /**
     * One ulp of 1.0 (about 2.2e-16) used as an absolute tolerance, so values must match almost
     * exactly to count as unchanged.
     */
    private static final double COEFFICIENT_EQUAL_TOLERANCE = Math.ulp(1.0);

    /**
     * Unlike createSamplesForCurve, this method walks every standard of the model, falls back to
     * the standard's own model unit when the unit is null or empty, keeps disabled acquisitions
     * too, and leaves ngxModel and inverseMatrixDeconvolution unset. A database error skips only
     * that standard.
     */
    private static List<StandardSample> createSamplesForOneTestOnePoint(NGXModel model, EmpiricalCurve curve){
        final List<StandardSample> samples = new ArrayList<StandardSample>();
        final Dimension modelDimensionType = Dimension.getDimensionByName(model.getDimension());

        for (IStandard standard : model.getStandards()) {
            String standardUnitName = standard.getUnit();
            if (standardUnitName == null || standardUnitName.isEmpty()) {
                standardUnitName = standard.getModel().getUnit();
            }

            Unit standardUnitType = Unit.getUnitByName(standardUnitName);
            if (standardUnitType == null) {
                continue;
            }
            Dimension standardDimension = standardUnitType.getDimension();

            // If the model's dimension name does not resolve, equals(null) is false, so every
            // standard is skipped.
            if (!standardDimension.equals(modelDimensionType)){
                continue;
            }

            double elementValue = com.jalradex.ngdata.utils.StandardUtils.getAssayByAtomicNumber(standard, curve.getAtomicElement());
            if (elementValue == -1.0){ // standard has no assay for the curve's element
                continue;
            }

            StandardSample sample = new StandardSample();
            sample.ngxStandard = (NGXStandard)standard;
            sample.ngxAcquisitions = new ArrayList<NGXAcquisition>();
            sample.ngxCurve = curve;

            try {
                Collection<NGXAcquisition> acquisitions = SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(standard.getId());
                if (acquisitions != null){
                    for(NGXAcquisition acquisition : acquisitions) {
                        sample.ngxAcquisitions.add(acquisition);
                    }
                }
                if(!sample.ngxAcquisitions.isEmpty()) {
                    samples.add(sample);
                }
            } catch (Exception e) {
                logger.error("Database read error", e);
            }
        }

        return samples;
    }

    /**
     * The deconvolution template is fetched once per call for the curve's beam and shared by every
     * sample. Only enabled acquisitions are kept, and a standard left with none is dropped.
     */
    private static List<StandardSample> createSamplesForCurve(NGXModel model, EmpiricalCurve curve, Set<IStandard> standards){
        final List<StandardSample> samples = new ArrayList<StandardSample>();
        final Dimension modelDimensionType = Dimension.getDimensionByName(model.getDimension());
        // one instance shared by all samples
        final InverseMatrixDeconvolution inverseMatrixDeconvolution = ModelUtils.getV1InverseMatrixTemplate(model, curve.getBeamIndex());

        for (IStandard standard : standards) {
            // The model's unit is used only when the standard's own unit does not resolve.
            Unit standardUnitType = Unit.getUnitByName(standard.getUnit());
            if (standardUnitType == null) {
                standardUnitType = Unit.getUnitByName(model.getUnit());
            }
            if (standardUnitType == null) {
                continue;
            }

            Dimension standardDimension = standardUnitType.getDimension();

            if (!standardDimension.equals(modelDimensionType)){
                continue;
            }

            double elementValue = com.jalradex.ngdata.utils.StandardUtils.getAssayByAtomicNumber(standard, curve.getAtomicElement());
            if (elementValue == -1.0){ // standard has no assay for the curve's element
                continue;
            }

            StandardSample sample = new StandardSample();
            sample.ngxStandard = (NGXStandard)standard;
            sample.ngxModel = model;
            sample.inverseMatrixDeconvolution = inverseMatrixDeconvolution;
            sample.ngxCurve = curve;
            sample.ngxAcquisitions = new ArrayList<NGXAcquisition>();
            try {
                Collection<NGXAcquisition> acquisitions = SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(standard.getId());
                if (acquisitions != null){
                    for(NGXAcquisition acquisition : acquisitions) {
                        if (acquisition.isEnabled()){
                            sample.ngxAcquisitions.add(acquisition);
                        }
                    }
                }
                if(!sample.ngxAcquisitions.isEmpty()) {
                    samples.add(sample);
                }
            } catch (Exception e) {
                logger.error("Database read error", e);
            }
        }

        return samples;
    }

    /**
     * Matches by name, ignoring case. A null collection or standard counts as not contained.
     */
    private static boolean containsStandard(Collection<? extends IStandard> standards, IStandard standard){
        boolean contains = false;
        if (null == standards || null == standard)
            return contains;
        for(IStandard ngxStandard : standards){
            if (ngxStandard.getName().equalsIgnoreCase(standard.getName())){
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * fitDisabledStandard and fitOneTestOnePoint add extra point sets for display.
     * silenceNewCurveErrors hides fit failures from both the log and errMsg, but the coefficients
     * are still cleared.
     */
    public static CurveFitResults fitCurve(ModeConfiguration modeConfig, NGXModel model, EmpiricalCurve irCurve, boolean fitDisabledStandard, boolean fitOneTestOnePoint, boolean silenceNewCurveErrors) {
        CurveFitResults curveFitResults = new CurveFitResults();
        try {
            Set<IStandard> enabledStandards = new HashSet<IStandard>();
            Set<IStandard> disabledStandards = new HashSet<IStandard>();

            final Dimension modelDimensionType = Dimension.getDimensionByName(model.getDimension());

            // get Excluded Standards for IR
            Collection<? extends IStandard> excludedStds = irCurve.getStandardsToExclude();
            // put model's all standards to:
            //      enabledStandard - if not in excluded list
            //      disabledStandard - if in excluded list
            for (IStandard standard : model.getStandards()) {
                // This uses the same unit and dimension filter as createSamplesForCurve, so
                // excluded but incompatible standards appear in neither set.
                Unit standardUnitType = Unit.getUnitByName(standard.getUnit());
                if (standardUnitType == null) {
                    standardUnitType = Unit.getUnitByName(model.getUnit());
                }
                if (standardUnitType == null) {
                    continue;
                }

                Dimension standardDimension = standardUnitType.getDimension();

                if (!standardDimension.equals(modelDimensionType)) {
                    continue;
                }

                if (containsStandard(excludedStds, standard)){
                    disabledStandards.add(standard);
                }else {
                    enabledStandards.add(standard);
                }
            }

            // The model might not have the regions required by the curve
            if (!RegionUtils.doRegionsMeetRequirements(irCurve.getNumerator(),
                    model,
                    irCurve.getBeamIndex(),
                    curveFitResults.errMsg) ||
                    !RegionUtils.doRegionsMeetRequirements(irCurve.getDenominator(),
                            model,
                            irCurve.getBeamIndex(),
                            curveFitResults.errMsg)) {
                // The region checks have already appended their reasons to errMsg. Returning here
                // leaves the curve and the model untouched.
                logger.error("No intensity ratio found for {}.", irCurve.getName());
                return curveFitResults;
            }

            // This covers a model with no compatible standards as well as one whose compatible
            // standards are all excluded.
            if (enabledStandards.size() <= 0) {
                curveFitResults.errMsg.append("No compatible standard found.").append("\n");
                return curveFitResults;
            }

            curveFitResults.enabledSamples = createSamplesForCurve(model, irCurve, enabledStandards);

            // A missing fitting type is treated as polynomial. The default branch's exception is
            // caught by the outer catch, which replaces the results with the generic message.
            ModelFitting modelFitting = irCurve.getFitting();
            if (modelFitting == null){
                modelFitting = ModelFitting.POLYNOMIAL;
            }
            switch (modelFitting) {
                case POLYNOMIAL:
                    curveFitResults.pbEmpiricalCurveCreator = PBEmpiricalCurveCreator.buildPolynomialCreator(irCurve.getDegree(), irCurve.isForceZero(), irCurve.getCalRangeFactor());
                    break;
                case LOGARITHM:
                    curveFitResults.pbEmpiricalCurveCreator = PBEmpiricalCurveCreator.buildLogCreator(irCurve.isForceZero(), irCurve.getCalRangeFactor());
                    break;
                default:
                    String errorMsg = "Unsupported fitting model";
                    logger.error("ERROR", errorMsg);
                    throw new RuntimeException(errorMsg);
            }

            // get Points for Enabled StandardSamples
            curveFitResults.enabledPoints = curveFitResults.pbEmpiricalCurveCreator.getPoints(modeConfig, irCurve, curveFitResults.enabledSamples);
            // fit ModelFunction using Points
            try {
                // Rows 0 and 1 of the points array are passed as x and y. Any fit exception is
                // caught here, so the code below takes the null-function branch and clears the
                // coefficients.
                curveFitResults.empiricalModelFunction = curveFitResults.pbEmpiricalCurveCreator.createCurve(curveFitResults.enabledPoints[0], curveFitResults.enabledPoints[1]);
            } catch (Exception e) {
                if (!silenceNewCurveErrors) {
                    logger.error("", e);
                    curveFitResults.errMsg.append(e.getMessage()).append("\n");
                }
            }

            boolean isDirty = false;
            if (curveFitResults.empiricalModelFunction != null) {
                final double[] newCoefficients = curveFitResults.empiricalModelFunction.getCoefficients();
                // Coefficients are replaced only when none are stored or some differ by more than
                // the tolerance, which avoids a database write when nothing changed.
                if ((irCurve.getCoefficients() == null) ||
                        !Utils.fuzzArrayEquals(irCurve.getCoefficients(), newCoefficients, COEFFICIENT_EQUAL_TOLERANCE)) {
                    irCurve.setCoefficients(newCoefficients);
                    isDirty = true;
                }

                final DoubleRange newIRRange = curveFitResults.pbEmpiricalCurveCreator.getIRRange();
                final Range<Double> irCurveRange = irCurve.getIrRange();
                if (irCurveRange != null) {
                    // A stored range of exactly [0, 0] counts as unset and is replaced even when
                    // the auto IR range is off. Otherwise the range is replaced only in auto mode
                    // when either end moved; a manual [1, 5] stays. A null stored range is never
                    // filled.
                    if (irCurveRange.getMinimum() == 0.0 && irCurveRange.getMaximum() == 0.0) {
                        irCurve.setIrRange(Range.between(newIRRange.getMinimumDouble(), newIRRange.getMaximumDouble()));
                        isDirty = true;
                    } else if (irCurve.isAutoIrRange() && (!DoubleMath.fuzzyEquals(newIRRange.getMinimumDouble(), irCurveRange.getMinimum(), COEFFICIENT_EQUAL_TOLERANCE) || !DoubleMath.fuzzyEquals(newIRRange.getMaximumDouble(), irCurveRange.getMaximum(), COEFFICIENT_EQUAL_TOLERANCE))) {
                        irCurve.setIrRange(Range.between(newIRRange.getMinimumDouble(), newIRRange.getMaximumDouble()));
                        isDirty = true;
                    }
                }
            } else {
                // Marks the model dirty even if the coefficients were already null, so a failed
                // fit always writes the model.
                irCurve.setCoefficients(null);
                isDirty = true;
            }

            // Disabled points are built with the creator fitted on enabled points; they never take
            // part in the fit.
            if (fitDisabledStandard) {
                curveFitResults.disabledSamples = createSamplesForCurve(model, irCurve, disabledStandards);
                // get Points for Disabled StandardSamples
                curveFitResults.disabledPoints = curveFitResults.pbEmpiricalCurveCreator.getPoints(modeConfig, irCurve, curveFitResults.disabledSamples);
            }

            // Test points from every sample are added to one shared collection.
            if (fitOneTestOnePoint){
                curveFitResults.oneTestOnePointSamples = createSamplesForOneTestOnePoint(model, irCurve);
                // get Points for TestDataPoints
                for(StandardSample standardSample : curveFitResults.oneTestOnePointSamples) {
                    curveFitResults.testDataPoints.addAll(curveFitResults.pbEmpiricalCurveCreator.getTestDataPointsForStandard(modeConfig, irCurve, standardSample));
                }
            }
            curveFitResults.rSquare = curveFitResults.pbEmpiricalCurveCreator.getRSquared();

            if(isDirty) {
                // The write happens after all point generation. A write failure falls to the outer
                // catch, which discards every result computed so far.
                SqliteDbObjLoader.getInstance().writeModel(model);
            }
        } catch (Exception e) {
            // Builds the log message from the element symbol, then replaces the partial results
            // with a fresh object that holds only a generic message.
            logger.error(model.getName() + " " + AtomicElement.getElementByAtomicNum(irCurve.getAtomicElement()).symbol + " curve fit error.", e);
            curveFitResults = new CurveFitResults();
            curveFitResults.errMsg.append("Unexpected Error, see log for detail.");
        }
        return curveFitResults;
    }
}
