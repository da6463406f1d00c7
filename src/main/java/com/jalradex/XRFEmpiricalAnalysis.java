/*
 * Computes element percentages from a spectrum using empirical calibration curves, where each
 * curve turns an intensity ratio into a percent through a fitted function. The ratio is the sum of
 * the curve's numerator region values divided by the sum of its denominator region values. The
 * Builder collects curves, either from a model filtered by beam index or added directly, and keeps
 * one shared, de-duplicated list of regions that curves refer to by index. build() sorts curves by
 * atomic number, so all curves for one element sit next to each other. processSpectrum runs the
 * preprocessing steps in order, evaluates each region once, then walks the curves and writes the
 * ratio, percent, uncertainties and range flags to the result table.
 */
package com.jalradex;

import com.jalradex.ngdata.EmpiricalCurve;
import com.jalradex.ngdata.EmpiricalCurveRegion;
import com.jalradex.ngdata.InverseMatrixSetup;
import com.jalradex.ngdata.NGXModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XRFEmpiricalAnalysis {
    private static final Logger LOGGER = LoggerFactory.getLogger(XRFEmpiricalAnalysis.class.getSimpleName());

    /**
     * Column indices in mCurves: column 0 holds the int atomic number and column 1 holds the Curve
     * object.
     */
    private static final int COLUMN_ATOMICNUM = 0;
    private static final int COLUMN_CURVE = 1;

    /**
     * Rows are sorted ascending by atomic number in build(), so consecutive rows with the same
     * number are alternative curves for one element.
     */
    private ArrayTable mCurves;
    /**
     * Curves' mNumRegions and mDenomRegions are indices into this array, and computeRegionValues
     * produces one row per entry in the same order.
     */
    private RegionCalc[] mRegions;
    private List<PreProcessStep> mPreprocessSteps;
    /**
     * When true, an IR above a curve's maximum is not capped, so the curve function is evaluated
     * past its valid range.
     */
    private boolean mDisableMaxValidIr = false;

    public static class Curve {
        AtomicElement mElement;
        EmpiricalModelFunction mCurveFunction;
        /**
         * mCurveFunction stays null when the source curve has no coefficients; such a curve still
         * yields a result row, with percent and uncertainty left at 0.
         */
        double mMinValidIRRange;
        double mMaxValidIRRange;
        int[] mNumRegions;
        int[] mDenomRegions;
    }

    public interface PreProcessStep {
        /**
         * Each step receives the previous step's output, and the spectrum it returns replaces the
         * input for the next step.
         */
        public PixelSpectrum processSpectrum(XRFEmpiricalAnalysis analysis, PixelSpectrum spectrum);
    }

    private XRFEmpiricalAnalysis() {}
    
    public static class Builder {

        /**
         * Entries are de-duplicated by equals, and a region's position in this list is the index
         * that curves store.
         */
        List<RegionCalc> mRegions = new ArrayList<RegionCalc>();
        ArrayTable mCurves = ArrayTable.createWithColumnTypes(new Class[]{int.class, Curve.class});
        private List<PreProcessStep> mPreProcessSteps = new ArrayList<>();
        private boolean mDisableMaxValidIr = false;

        /**
         * Returns the first setup whose beam index matches, or null when the model is null, has no
         * setups or none match.
         */
        private static InverseMatrixSetup getIMSetupForBeam(NGXModel model, int beamModelIndex) {
            if(model != null) {
                if(model.getInverseMatrixSetups() != null) {
                    for(InverseMatrixSetup imSetup : model.getInverseMatrixSetups()) {
                        if(imSetup.getBeamIndex() == beamModelIndex) {
                            return imSetup;
                        }
                    }
                }
            }

            return null;
        }

        /**
         * toCurve runs before the beam check, so curves on other beams also add their regions to
         * the shared list. Any exception while converting a curve is logged and that curve is
         * skipped.
         */
        public Builder withEmpiricalModel(NGXModel model, int beamIndex) {
            for(EmpiricalCurve ircurve : model.getEmpiricalCurves()) {
                try {
                    Curve curve = toCurve(ircurve);
                    if(ircurve.getBeamIndex() == beamIndex) {
                        mCurves.addRow(curve.mElement.atomicNumber, curve);
                    }
                }catch(Exception e) {
                    LOGGER.error("error loading curve: " + ircurve, e);
                }
            }

            InverseMatrixSetup imSetup = getIMSetupForBeam(model, beamIndex);
            if(imSetup != null) {
                InverseMatrixDeconvolution inverseMatrix = InverseMatrixDeconvolution.fromIMSetup(imSetup);
                // Going through addPreprocessStep appends the deconvolution after any steps
                // already added, so it runs after them.
                addPreprocessStep(new InverseMatrixDeconvolvePreprocessStep(inverseMatrix));
            }

            return this;
        }

        public Builder addCurve(Curve curve) {
            mCurves.addRow(curve.mElement.atomicNumber, curve);
            return this;
        }

        public Builder addCurve(EmpiricalCurve curve) {
            addCurve(toCurve(curve));
            return this;
        }

        public Builder addPreprocessStep(PreProcessStep process) {
            if(process != null) {
                mPreProcessSteps.add(process);
            }
            return this;
        }

        /**
         * The curve table and step list are handed to the analysis by reference, so later calls on
         * this builder change the built analysis. Regions, by contrast, are copied into a new
         * array.
         */
        public XRFEmpiricalAnalysis build() {
            mCurves.sort(new ArrayTable.ChainedRowComparator.Builder(mCurves)
                                                            .byColumnAsc(COLUMN_ATOMICNUM)
                                                            .build());

            XRFEmpiricalAnalysis retval = new XRFEmpiricalAnalysis();
            retval.mRegions = mRegions.toArray(new RegionCalc[mRegions.size()]);
            retval.mCurves = mCurves;
            retval.mPreprocessSteps = mPreProcessSteps;
            retval.mDisableMaxValidIr = mDisableMaxValidIr;
            return retval;
        }

        /**
         * A missing fitting type defaults to polynomial, and null coefficients leave the function
         * null. Any other fitting type throws, which withEmpiricalModel catches and logs.
         */
        private Curve toCurve(EmpiricalCurve curve) {
            Curve retval = new Curve();
            retval.mElement = AtomicElement.getElementByAtomicNum(curve.getAtomicElement());
            retval.mMinValidIRRange = curve.getIrRange().getMinimum();
            retval.mMaxValidIRRange = curve.getIrRange().getMaximum();
            EmpiricalCurve.ModelFitting fittingModel = curve.getFitting() != null ? curve.getFitting() : EmpiricalCurve.ModelFitting.POLYNOMIAL;
            switch(fittingModel) {
                case POLYNOMIAL:
                    if(curve.getCoefficients() != null) {
                        retval.mCurveFunction = new PolynomialEmpiricalModelFunction(curve.getCoefficients());
                    }
                    break;
                case LOGARITHM:
                    if (curve.getCoefficients() != null) {
                        retval.mCurveFunction = new LogEmpiricalModelFunction(curve.getCoefficients());
                    }
                    break;
                default:
                    throw new RuntimeException("Unsupported fitting model type");
            }

            retval.mNumRegions = getRegionIndicies(curve.getNumerator());
            retval.mDenomRegions = getRegionIndicies(curve.getDenominator());

            return retval;
        }

        /**
         * Regions for which RegionCalcUtils.from returns null are skipped with a warning, so the
         * returned array can be shorter than the input and the ratio simply omits them.
         */
        public int[] getRegionIndicies(Collection<EmpiricalCurveRegion> regions) {
            List<RegionCalc> regionCalcList = new ArrayList<>();
            for(EmpiricalCurveRegion region : regions) {
                RegionCalc regionCalc = RegionCalcUtils.from(region);
                if(regionCalc != null) {
                    regionCalcList.add(regionCalc);
                }else{
                    LOGGER.warn("Skipping unsupported region with name: {}, type: {}", region.getName(), region.getRegionClass());
                }
            }
            return getRegionIndicies(regionCalcList.toArray(new RegionCalc[0]));
        }

        /**
         * Appends regions not yet known and returns each region's index in argument order. For
         * example, with [A, B] already stored, calling with (B, C) finds B at 1, appends C at 2
         * and returns [1, 2].
         */
        public int[] getRegionIndicies(RegionCalc... regions) {
            List<Integer> regionIndicies = new ArrayList<>();

            for(RegionCalc regionCalc : regions) {
                int i = getRegionCalcIndex(regionCalc);

                if(i < 0) {
                    i = mRegions.size();
                    mRegions.add(regionCalc);
                }

                regionIndicies.add(i);
            }

            int[] retval = new int[regionIndicies.size()];
            for(int i=0; i< retval.length; i++) {
                retval[i] = regionIndicies.get(i);
            }

            return retval;
        }

        private int getRegionCalcIndex(RegionCalc regionCalc) {
            // Linear search by equals; returns -1 when absent.
            for(int i=0; i < mRegions.size(); i++) {
                if(mRegions.get(i).equals(regionCalc)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * If true, will extrapolate the curves
         */
        public void setDisableMaxValidIr(boolean disableMaxValidIr) {
            mDisableMaxValidIr = disableMaxValidIr;
        }
    }

    /**
     * Steps run in insertion order.
     */
    private PixelSpectrum doSpectrumPreProcessing(PixelSpectrum input) {
        for(PreProcessStep step : mPreprocessSteps) {
            input = step.processSpectrum(this, input);
        }
        return input;
    }
    
    public EmpiricalResultTable processSpectrum(PixelSpectrum rawSpectrum) {
        return processSpectrum(rawSpectrum, null);
    }

    /**
     * The drift offset for an element is looked up by atomic number; if no entry matches, the
     * offset is 0.
     */
    public EmpiricalResultTable processSpectrum(PixelSpectrum rawSpectrum, DriftCorrection driftCorrection) {
        EmpiricalResultTable result = new EmpiricalResultTable();

        PixelSpectrum spectrum = doSpectrumPreProcessing(rawSpectrum);

        double[][] regionValues = computeRegionValues(spectrum);

        // computeResults returns the index of the last curve row it used, so the loop's i++
        // resumes after it.
        for(int i=0; i<mCurves.rows(); i++) {
            AtomicElement element = AtomicElement.getElementByAtomicNum(mCurves.getInt(i, COLUMN_ATOMICNUM));

            if (driftCorrection != null) {
                DriftCorrectionObject targetDriftCorrectionObject = getDriftCorrectionElementByElement(element, driftCorrection.elements);
                i = computeResults(i, element, result, regionValues, targetDriftCorrectionObject);
            } else {
                i = computeResults(i, element, result, regionValues);
            }
        }

        return result;
    }

    private DriftCorrectionObject getDriftCorrectionElementByElement(AtomicElement element, ArrayList<DriftCorrectionObject> elements) {
        for (DriftCorrectionObject driftCorrectionObject : elements) {
            if (driftCorrectionObject.mAtomicNumber == element.atomicNumber) {
                return driftCorrectionObject;
            }
        }

        return null;
    }

    private boolean hasAnotherCurve(int currentIndex, AtomicElement element) {
        int nextCurveIndex = currentIndex + 1;
        // Relies on the ascending sort, which places every curve for one element in adjacent rows.
        return nextCurveIndex < mCurves.rows() && mCurves.getInt(nextCurveIndex, COLUMN_ATOMICNUM) == element.atomicNumber;
    }

    private int computeResults(int curveIndex, AtomicElement element, EmpiricalResultTable result, double[][] regionValues) {
        return computeResults(curveIndex, element, result, regionValues, null);
    }

    private int computeResults(int curveIndex, AtomicElement element, EmpiricalResultTable result, double[][] regionValues, DriftCorrectionObject driftCorrectionObject) {
        int atomicNum = mCurves.getInt(curveIndex, COLUMN_ATOMICNUM);
        // Guard that returns the index unchanged when the row belongs to a different element.
        if(atomicNum != element.atomicNumber) {
            return curveIndex;
        }

        Curve curve = (Curve) mCurves.getObject(curveIndex, COLUMN_CURVE);
        // result type flags: 1 normal, 8 IR out of range, 0x20 below min, 0x40 above max
        int type = 1;
        double ir = computeIR(curve, regionValues);
        // For example, an IR below the minimum ends with type 1|8|0x20 = 0x29, and an IR above the
        // maximum ends with 0x49.
        if(ir < curve.mMinValidIRRange || ir > curve.mMaxValidIRRange) {
            type |= 8;
        }

        if(ir < curve.mMinValidIRRange){
            type |= 0x20;
        }else if(ir > curve.mMaxValidIRRange){
            type |= 0x40;

            //cap IR to max valid value to keep results from going off into lala land
            if(!mDisableMaxValidIr) {
                ir = curve.mMaxValidIRRange;
            }
        }

        double irStdUncertanty = computeIRUncertanty(curve, regionValues);
        double percent = 0.0;
        double stdUncertanty = 0.0;
        if(curve.mCurveFunction != null) {
            // The offset shifts only the percent, not its uncertainty.
            double offset = driftCorrectionObject != null ? driftCorrectionObject.mOffset : 0.0;
            percent = curve.mCurveFunction.value(ir) + offset;
            stdUncertanty = curve.mCurveFunction.getUncertainty(ir, irStdUncertanty);
        }
        if(LOGGER.isInfoEnabled()) {
            String msg = String.format("%3s IR: %8.8g [\u00b1 %8.8g] : %6.4g%% [\u00b1 %4.4g%%]", AtomicElement.getElementByAtomicNum(atomicNum).symbol, ir, irStdUncertanty, percent, stdUncertanty);
            LOGGER.info(msg);
        }

        // All four values are narrowed to float when stored.
        int row = result.set(element, (float) percent, (float) stdUncertanty, (float) ir, (float) irStdUncertanty);
        result.setType(row, type);

        // Falls through to the next curve for the same element only when the IR is below the
        // minimum. The recursive call passes no drift object, so fallback curves get offset 0. The
        // return value is the last curve index used.
        if(ir < curve.mMinValidIRRange && hasAnotherCurve(curveIndex, element)) {
            //check for another curve
            return computeResults(curveIndex+1, element, result, regionValues);
        }else{
            return curveIndex;
        }
    }

    public static double computeIR(Curve curve, double[][] regionValues) {
        double num = computeSum(curve.mNumRegions, regionValues, 0);
        double den = computeSum(curve.mDenomRegions, regionValues, 0);

        // Example: numerator regions valued 300 and 100 over a denominator region of 200 give an
        // IR of 2.0. A zero denominator sum gives infinity or NaN under IEEE double division.
        return num/den;
    }

    public static double computeIRUncertanty(Curve curve, double[][] regionValues) {
        // relative errors of numerator and denominator combined in quadrature
        double x = computeSum(curve.mNumRegions, regionValues, 0);
        // Each region's own uncertainty (column 1) is combined as the square root of the sum of
        // squares. For example, x=400, deltax=20, y=200 and deltay=10 give relative errors of 0.05
        // each, so 2.0 × sqrt(0.005) ≈ 0.141.
        double deltax = Math.sqrt(computeSumSq(curve.mNumRegions, regionValues, 1));
        double y = computeSum(curve.mDenomRegions, regionValues, 0);
        double deltay = Math.sqrt(computeSumSq(curve.mDenomRegions, regionValues, 1));
        double absIR = Math.abs(computeIR(curve, regionValues));
        double relativeErrorX = deltax / x;
        double relativeErrorY = deltay / y;
        return absIR * Math.sqrt(relativeErrorX*relativeErrorX + relativeErrorY*relativeErrorY);
    }
    
    /**
     * d selects the column: 0 is the value and 1 is the standard uncertainty.
     */
    private static double computeSum(int[] regionIndicies, double[][] regionValues, int d) {
        double sum = 0.0;
        for(int i=0; i<regionIndicies.length; i++) {
            int index = regionIndicies[i];
            sum += regionValues[index][d];
        }
        return sum;
    }
    
    private static double computeSumSq(int[] regionIndicies, double[][] regionValues, int d) {
        double sum = 0.0;
        for(int i=0; i<regionIndicies.length; i++) {
            int index = regionIndicies[i];
            sum += regionValues[index][d] * regionValues[index][d];
        }
        return sum;
    }
    
    private double[][] computeRegionValues(PixelSpectrum spectrum) {
        // One Result object is reused for all regions. Each output row is laid out as [value,
        // stdUncertanty].
        RegionCalc.Result result = new RegionCalc.Result();
        double[][] retval = new double[mRegions.length][2];
        for(int i=0; i<mRegions.length; i++) {
            result.clear(); //FIXME make sure all regionCalc set all result fields
            mRegions[i].calc(spectrum, result);
            LOGGER.info("Calculating region: {}, value: {}, err: {}", mRegions[i], result.value, result.stdUncertanty);
            retval[i][0] = result.value;
            retval[i][1] = result.stdUncertanty;
        }
        return retval;
    }
}
