package com.jalradex.view.calibrations;

import com.jalradex.AtomicElement;
import com.jalradex.Unit;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.DerivativeCalModel;
import com.jalradex.ngdata.DerivativeCalModelMetadata;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.NGXStandard;
import com.jalradex.ngdata.model.IChemInfo;
import com.jalradex.ngdata.model.IStandard;
import com.jalradex.ngdata.utils.StandardUtils;
import com.jalradex.optimization.OptimizationProblem;
import com.jalradex.optimization.models.LinearModel;
import com.jalradex.optimization.models.LinearThroughZeroModel;
import com.jalradex.utils.ModelUtils;
import com.jalradex.utils.SqliteDbObjLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates the values for the Derivative Cal curves. This is basically the middle-person for the UI to interact with the calculation stuff.
 *
 */
public final class DerivativeCalCalculator
{

    private static final Logger LOGGER = LoggerFactory.getLogger(DerivativeCalCalculator.class);
    /**
     * One entry per fitted atomic number, in model order. calculate rebuilds it and getDataIndex
     * searches it linearly.
     */
    private final List<DerivCalCalcData> mData = new ArrayList<>();
    private DerivativeCalModel mModel;
    /**
     * Cleared by calculate. needsRefresh also requires that a model has been calculated.
     */
    private boolean mNeedsRefresh = false;

    /**
     * Calculate the slope/offset for the atomic numbers in the model
     *
     * @param dcm Derivative cal model
     */
    public void calculate(DerivativeCalModel dcm)
    {
        // Old entries are dropped first so that lookups only see elements of the new model.
        mData.clear();
        // updateMetadata on an entry replaces mModel with a fresh read, so by the end of the loop
        // mModel may be a different object from dcm. The final write below uses mModel.
        mModel = dcm;
        
        // Parallel arrays indexed by element position. Slopes and offsets are edited in place and
        // then set back on the model.
        int[] atomicNums = mModel.getAtomicNums();
        int[] beams = mModel.getBeams();
        double[] slopes = mModel.getCoefficientSlopes();
        double[] offsets =  mModel.getCoefficientOffsets();
        
        double unitConversionFactor = getUnitConversionFactor();

        // With no atomic numbers nothing is fitted or written, and mData stays empty.
        if (atomicNums.length > 0)
        {
            for (int i = 0; i < atomicNums.length; i++)
            {
                // Only elements with beam 0 are fitted. Others, and those past the end of beams,
                // keep their stored coefficients and get no entry, so every per-element method
                // treats them as unknown.
                if (beams.length > i && beams[i] == 0)
                {
                    DerivCalCalcData dccd = new DerivCalCalcData(atomicNums[i]);
                    dccd.calculate();
                    
                    slopes[i] = dccd.mSlope;
                    // Stored offsets are divided by the unit factor. For example, a fitted offset
                    // of 2.0 with a factor of 100 is stored as 0.02. The slope is stored
                    // unchanged.
                    offsets[i] = dccd.mOffset / unitConversionFactor;
                    
                    mData.add(dccd);
                }
            }
            
            mModel.setCoefficientSlopes(slopes);
            mModel.setCoefficientOffsets(offsets);
            SqliteDbObjLoader.getInstance().writeDerivativeCalModel(mModel);
        }

        mNeedsRefresh = false;
    }

    /**
     * Refreshes the current model from the database and recalculates it.
     */
    public void calculateCurrentModel()
    {
        // Requires calculate to have run at least once, because mModel is null before that.
        SqliteDbObjLoader.getInstance().refreshDerivativeCalModel(mModel);
        calculate(mModel);
    }

    /**
     * Adds a disabled standard to the specified atomic number
     *
     * @param ae Element required
     * @param standard Standard to add
     */
    public void doAddDisabledStandard(AtomicElement ae, IStandard standard)
    {
        int arrayTableIndex = getDataIndex(ae);
        if (arrayTableIndex != -1)
        {
            DerivCalCalcData dccd = mData.get(arrayTableIndex);
            dccd.doAddDisabledStandard(standard);
            // calculate rebuilds the disabled set from model metadata, so the change must be in
            // metadata first or it is lost. Only the in-memory fit changes here; the model
            // coefficients are not rewritten.
            dccd.updateMetadata();
            dccd.calculate();
        }
    }

    public void setNeedsRefresh()
    {
        mNeedsRefresh = true;
    }

    public boolean needsRefresh()
    {
        return mNeedsRefresh && mModel != null;
    }

    /**
     * Removes a disabled standard from the atomic number
     *
     * @param ae Atomic Element required
     * @param standard Standard to remove
     */
    public void doRemoveDisabledStandard(AtomicElement ae, IStandard standard)
    {
        int arrayTableIndex = getDataIndex(ae);
        if (arrayTableIndex != -1)
        {
            DerivCalCalcData dccd = mData.get(arrayTableIndex);
            dccd.doRemoveDisabledStandard(standard);
            dccd.updateMetadata();
            dccd.calculate();
        }
    }

    /**
     * Standards are matched by id here, while the disabled set matches them by name. Returns true
     * when the standard produced any point, enabled or disabled, for the element.
     */
    public boolean standardContainsAssays(AtomicElement ae, IStandard standard)
    {
        int arrayTableIndex = getDataIndex(ae);
        if (arrayTableIndex != -1)
        {
            DerivCalCalcData dccd = mData.get(arrayTableIndex);

            for (LabeledXYPoint enabledPoints : dccd.mEnabledDataPoints)
            {
                if (enabledPoints.standard.getId() == standard.getId())
                {
                    return true;
                }
            }
            for (LabeledXYPoint disabledPoints : dccd.mDisabledDataPoints)
            {
                if (disabledPoints.standard.getId() == standard.getId())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets the slope for the atomic element
     *
     * @param ae Element required
     * @return Slope. 0.0 if none exists
     */
    public double getSlope(AtomicElement ae)
    {
        int arrayTableIndex = getDataIndex(ae);
        if (arrayTableIndex != -1)
        {
            DerivCalCalcData dccd = mData.get(arrayTableIndex);
            return dccd.mSlope;
        }
        return 0.0;
    }

    /**
     * Gets the offset for the atomic element
     *
     * @param ae Element required
     * @return Offset. 0.0 if none exists
     */
    public double getOffset(AtomicElement ae)
    {
        int arrayTableIndex = getDataIndex(ae);
        if (arrayTableIndex != -1)
        {
            DerivCalCalcData dccd = mData.get(arrayTableIndex);
            // This is the in-memory offset, taken before calculate divides it by the unit factor.
            return dccd.mOffset;
        }
        return 0.0;
    }

    /**
     * Get the Disabled Standards used by the specified AtomicElement
     *
     * @param ae AtomicElement to get standards for
     * @return the disabled standards, or an empty set if there is no data for the element
     */
    public Set<IStandard> getDisabledStandards(AtomicElement ae)
    {
        int arrayTableIndex = getDataIndex(ae);
        if (arrayTableIndex != -1)
        {
            DerivCalCalcData dccd = mData.get(arrayTableIndex);
            // Returns the live set, which the next calculate clears and refills. The empty
            // fallback is immutable.
            return dccd.mDisabledStandards;
        }
        return Set.of();
    }

    public List<LabeledXYPoint> getEnabledPoints(AtomicElement ae)
    {
        int arrayTableIndex = getDataIndex(ae);
        if (arrayTableIndex != -1)
        {
            DerivCalCalcData dccd = mData.get(arrayTableIndex);
            // Returns the live list, which the next calculate clears. The fallback is a new empty
            // list.
            return dccd.mEnabledDataPoints;
        }
        return new ArrayList<>();
    }

    public List<LabeledXYPoint> getDisabledPoints(AtomicElement ae)
    {
        int arrayTableIndex = getDataIndex(ae);
        if (arrayTableIndex != -1)
        {
            DerivCalCalcData dccd = mData.get(arrayTableIndex);
            return dccd.mDisabledDataPoints;
        }
        return new ArrayList<>();
    }

    /**
     * Updates only the first entry matching the element, then writes the whole model. The values
     * are stored exactly as given.
     */
    private void refreshPolynomialValues(int element, double slope, double offset)
    {
        int[] elements = mModel.getAtomicNums();
        double[] slopes = mModel.getCoefficientSlopes();
        double[] offsets = mModel.getCoefficientOffsets();

        for (int i = 0; i < elements.length; i++)
        {
            if (elements[i] == element)
            {
                slopes[i] = slope;
                offsets[i] = offset;
                break;
            }
        }

        SqliteDbObjLoader.getInstance().writeDerivativeCalModel(mModel);
    }

    public void setForceThroughZero(AtomicElement ae, boolean forceThroughZero)
    {
        int arrayTableIndex = getDataIndex(ae);
        if (arrayTableIndex != -1)
        {
            DerivCalCalcData dccd = mData.get(arrayTableIndex);
            // The flag must be in metadata before calculate, because calculate resets it and reads
            // it back from there.
            dccd.setForceThroughZero(forceThroughZero);
            dccd.calculate();
            refreshPolynomialValues(dccd.mAtomicNumber, dccd.mSlope, dccd.mOffset / getUnitConversionFactor());
        }
    }

    // Offsets are stored converted by the model's unit factor; defaults to 1.0 if the unit is unknown
    private double getUnitConversionFactor()
    {
        Unit unit = Unit.getUnitByName(mModel.getUnit());
        return (unit != null) ? unit.mConversionFactor : 1.0;
    }

    public boolean isForceThroughZero(AtomicElement ae)
    {
        int arrayTableIndex = getDataIndex(ae);
        if (arrayTableIndex != -1)
        {
            DerivCalCalcData dccd = mData.get(arrayTableIndex);
            return dccd.mForceThroughZero;
        }
        return false;
    }

    /**
     * Container for an X|Y point with a label
     *
     */
    public static class LabeledXYPoint
    {

        /**
         * x is the result percent and y is the assay percent, both scaled by the model's display
         * unit factor.
         */
        public double x;
        public double y;
        public IStandard standard;
        public String label;

        LabeledXYPoint(double x, double y, IStandard standard, String label)
        {
            this.x = x;
            this.y = y;
            this.standard = standard;
            this.label = label;
        }
    }

    /**
     * Gets the index for the atomic number in the data array
     *
     * @param ae AtomicElement to get data for
     * @return -1 if there is no matching data
     */
    private int getDataIndex(AtomicElement ae)
    {
        for (int i = 0; i < mData.size(); i++)
        {
            DerivCalCalcData dccd = mData.get(i);
            if (dccd.mAtomicNumber == ae.atomicNumber)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Curve data and fit results for a single atomic number
     */
    private class DerivCalCalcData
    {

        private final List<LabeledXYPoint> mEnabledDataPoints = new ArrayList<>();
        private final List<LabeledXYPoint> mDisabledDataPoints = new ArrayList<>();
        private final Set<IStandard> mDisabledStandards = new HashSet<>();
        private final int mAtomicNumber;
        private double mSlope;
        private double mOffset;
        private boolean mForceThroughZero = false;

        public DerivCalCalcData(int atomicNumber)
        {
            mAtomicNumber = atomicNumber;
        }

        public void calculate()
        {
            // Force through zero and the disabled standards come back only from model metadata.
            // Slope 1 and offset 0 remain when nothing can be fitted.
            mForceThroughZero = false;
            mSlope = 1.0;
            mOffset = 0.0;
            mEnabledDataPoints.clear();
            mDisabledDataPoints.clear();
            mDisabledStandards.clear();
            performCalc();
        }

        private void performCalc()
        {
            List<String> disabledStandardNames = new ArrayList<>();
            Collection<DerivativeCalModelMetadata> modelMetadata = mModel.getMetadata();
            for (DerivativeCalModelMetadata metadata : modelMetadata)
            {
                // Only the first metadata entry for this element is used.
                if (metadata.getAtomicElement() != mAtomicNumber)
                {
                    continue;
                }

                Collection<NGXStandard> disabledStandards = metadata.getDisabledStds();
                if (disabledStandards != null)
                {
                    for (NGXStandard standard : metadata.getDisabledStds())
                    {
                        disabledStandardNames.add(standard.getName());
                    }
                }

                mForceThroughZero = metadata.isForceThroughZero();
                break;
            }

            // Could probably get all the results once and pass them along. We get all
            // the results each pass.

            Collection<? extends IStandard> standards = mModel.getStandards();
            // Without standards the defaults set by calculate are kept.
            if (standards != null && !standards.isEmpty())
            {
                for (IStandard standard : standards)
                {
                    Collection<NGXAcquisition> acquisitions = SqliteDbObjLoader.getInstance().getAcquisitionsForStandard(standard.getId());
                    for (NGXAcquisition acquisition : acquisitions)
                    {
                        AnalysisResult result = SqliteDbObjLoader.getInstance().getResultForAcquisition(acquisition);
                        if (result != null)
                        {
                            List<IChemInfo> chemistry = SqliteDbObjLoader.getInstance().getResultForAcquisition(acquisition).getChemistry();

                            Double resultXPoint = null;
                            for (IChemInfo chemInfo : chemistry)
                            {
                                // The first chemistry entry with this atomic number supplies x.
                                if (chemInfo.getAtomicNumber() == mAtomicNumber)
                                {
                                    resultXPoint = chemInfo.getPercent();
                                    break;
                                }
                            }

                            double standardYPoint = StandardUtils.getAssayByAtomicNumber(standard, mAtomicNumber);

                            // A negative assay value is skipped in the same way as a missing
                            // result.
                            if (resultXPoint != null && standardYPoint >= 0)
                            { // Data points must have both an x and y value.
                                
                                double conversionFactor = ModelUtils.getDisplayUnitType(mModel).mConversionFactor;
                                
                                // Disabled standards are matched by name, so every standard that
                                // shares a disabled name goes to the disabled list.
                                if (disabledStandardNames.contains(standard.getName()))
                                {
                                    mDisabledDataPoints.add(new LabeledXYPoint(resultXPoint * conversionFactor,
                                            standardYPoint * conversionFactor, standard, standard.getName()));
                                    mDisabledStandards.add(standard);
                                } else
                                {
                                    mEnabledDataPoints.add(new LabeledXYPoint(resultXPoint * conversionFactor,
                                            standardYPoint * conversionFactor, standard, standard.getName()));
                                }
                            }
                        }
                    }
                }

                int numPoints = mEnabledDataPoints.size();

                // Disabled points alone never produce a fit.
                if (numPoints == 0)
                {
                    return; // Can do no more with zero points
                } else if (numPoints == 1 && !mForceThroughZero)
                { // Force though zero for a single point
                    // Persisted through updateMetadata, so the flag stays on in metadata for later
                    // fits, even after more points are enabled.
                    mForceThroughZero = true;
                    updateMetadata();
                }

                double[] resultXPoints = new double[numPoints];
                double[] standardYPoints = new double[numPoints];

                for (int i = 0; i < numPoints; i++)
                {
                    LabeledXYPoint lxyp = mEnabledDataPoints.get(i);
                    resultXPoints[i] = lxyp.x;
                    standardYPoints[i] = lxyp.y;
                }

                // Generate the curve
                OptimizationProblem optimizationProblem = new OptimizationProblem();
                optimizationProblem.init(mForceThroughZero ? new LinearThroughZeroModel() : new LinearModel(), numPoints);
                double[] optimizedParams = optimizationProblem.solve(10, 1.0, resultXPoints, standardYPoints);

                // Linear curve will have two coefficients, slope and intercept.
                mSlope = optimizedParams[mForceThroughZero ? 0 : 1];
                // Through zero, the only parameter is the slope and the offset is fixed at 0.
                // Otherwise index 0 is the intercept and index 1 is the slope.
                mOffset = mForceThroughZero ? 0.0 : optimizedParams[0];

            }
        }

        /**
         * Adds a disabled standard to list Does nothing if standard already exists in list
         *
         * @param standard Standard
         */
        public void doAddDisabledStandard(IStandard standard)
        {
            // Duplicates are detected by name, not by the set's own equality.
            boolean isStandardEnabled = true;
            for (IStandard disabledStandard : mDisabledStandards)
            {
                if (disabledStandard.getName().equals(standard.getName()))
                {
                    isStandardEnabled = false;
                    break;
                }
            }
            if (isStandardEnabled)
            {
                mDisabledStandards.add(standard);
                updateMetadata();
            }
        }

        /**
         * Removes a disabled standard from the list. Does nothing if the standard is not in the list
         *
         * @param standard Standard
         */
        public void doRemoveDisabledStandard(IStandard standard)
        {
            // Removal also matches by name, so the stored instance is removed even if it is a
            // different object from the argument.
            IStandard standardToRemove = null;
            for (IStandard disabledStandard : mDisabledStandards)
            {
                if (disabledStandard.getName().equals(standard.getName()))
                {
                    standardToRemove = disabledStandard;
                    break;
                }
            }
            if (standardToRemove != null)
            {
                mDisabledStandards.remove(standardToRemove);
                updateMetadata();
            }
        }

        public void setForceThroughZero(boolean forceThroughZero)
        {
            mForceThroughZero = forceThroughZero;
            updateMetadata();
        }

        private void updateMetadata()
        {
            Collection<DerivativeCalModelMetadata> modelMetadata = mModel.getMetadata();
            for (DerivativeCalModelMetadata metadata : modelMetadata)
            {
                if (metadata.getAtomicElement() != mAtomicNumber)
                {
                    continue;
                }

                List<NGXStandard> disabledStds = new ArrayList<>();
                for (IStandard standard : mDisabledStandards)
                {
                    // Every disabled standard must be an NGXStandard, or this cast throws.
                    disabledStds.add((NGXStandard) standard);
                }

                metadata.setDisabledStds(disabledStds);
                metadata.setForceThroughZero(mForceThroughZero);

                // Only the first metadata entry for the element is updated and saved. If there is
                // no entry, nothing is written.
                mModel.setMetadata(modelMetadata);
                SqliteDbObjLoader.getInstance().writeDerivativeCalModel(mModel);
                break;
            }

            // Runs even when nothing was written, and replaces the calculator's mModel with a
            // fresh read by name.
            mModel = SqliteDbObjLoader.getInstance().readDerivativeCalModel(mModel.getName());
        }
    }
}
