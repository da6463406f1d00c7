/*
 * Classifies a value against the upper limits of a formula's pass and fail ranges, widening the
 * band between them by a guard of uncertainty times mNSigma. To pass, a value must fall below pass
 * minus the guard, and to fail it must reach fail plus the guard. An infinite maximum means that
 * level is not set. For LeadPaint formulas the pass comparison is strict, and with mNSigma of zero
 * the value is first rounded to one decimal place. Optional info logging traces the inputs and the
 * rounding.
 */
package com.jalradex.results;

import com.jalradex.ActionLevelResult;
import com.jalradex.ApplicationType;
import com.jalradex.ngdata.model.IFormula;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigmaPassFailEvaluator extends BasePassFailEvaluator
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SigmaPassFailEvaluator.class.getSimpleName());

    /**
     * Multiplier on the uncertainty; it is mutable through setNSigma, so later evaluations use the
     * new value.
     */
    private double mNSigma;
    private boolean mIsAdvancedLoggingEnabled;

    public SigmaPassFailEvaluator(IFormula formula, double nSigma)
    {
        this(formula, nSigma, false);
    }

    public SigmaPassFailEvaluator(IFormula formula, double nSigma, boolean isAdvancedLoggingEnabled)
    {
        super(formula);
        mNSigma = nSigma;
        mIsAdvancedLoggingEnabled = isAdvancedLoggingEnabled;
    }


    public void setNSigma(final double nSigma)
    {
        mNSigma = nSigma;
    }

    @Override
    public ActionLevelResult evaluate(double value, final double uncertainty)
    {
        ActionLevelResult retval;
        if (mFormula == null)
        {
            retval = ActionLevelResult.ConfigInvalid;
        }
        else
        {
            // Both criteria ranges must be present here, since their maximums are read without a
            // null check.
            final double pass = mFormula.getPassCriteria().getMaximum();
            final double fail = mFormula.getFailCriteria().getMaximum();
            if (mIsAdvancedLoggingEnabled)
            {
                LOGGER.info("pass = {}, fail = {}, value = {}, uncertainty = {}, nSigma = {}",
                        pass, fail, value, uncertainty, mNSigma);
            }

            final boolean areAllEmpty = Double.isInfinite(pass) && Double.isInfinite(fail);
            if (areAllEmpty)
            {
                retval = ActionLevelResult.Inactive;
                LOGGER.warn("pass and fail are empty");
            }
            else
            {
                // With uncertainty 0.25 and mNSigma 2 the guard is 0.5, so for pass 1.0 and fail
                // 2.0 the pass threshold is 0.5 and the fail threshold is 2.5.
                final double buffer = uncertainty * mNSigma;
                if (mFormula.getType() == ApplicationType.LeadPaint && mNSigma == 0)
                {
                    // new BigDecimal(double) keeps the exact binary value, so only exactly
                    // representable halves are ties under HALF_EVEN: 0.25 rounds to 0.2 and 0.75
                    // rounds to 0.8.
                    BigDecimal roundedValue = new BigDecimal(value);
                    roundedValue = roundedValue.setScale(1, BigDecimal.ROUND_HALF_EVEN);
                    if (mIsAdvancedLoggingEnabled)
                    {
                        LOGGER.info("LeadPaint Rounded pass = {}, fail = {}, value = {} ({}), uncertainty = {}, nSigma = {}",
                                pass, fail, roundedValue.doubleValue(), value, uncertainty, mNSigma);
                    }
                    value = roundedValue.doubleValue();
                }

                final boolean IsPassSpecified = !Double.isInfinite(pass);
                final boolean IsFailSpecified = !Double.isInfinite(fail);
                // Using the numbers above, a value of exactly 0.5 passes for other types but not
                // for LeadPaint.
                final boolean IsPassCriteriaAchieved = IsPassSpecified && ((mFormula.getType() == ApplicationType.LeadPaint)
                        ? (value < pass - buffer)
                        : (value <= pass - buffer)
                );

                if (IsPassCriteriaAchieved)
                {
                    // Pass = value <= pass - buffer
                    // Lead paint = value < pass - buffer
                    retval = ActionLevelResult.Pass;
                }
                else if (!IsFailSpecified && IsPassSpecified && value > pass - buffer)
                {
                    // (Pass Only) Inconclusive = value > pass - buffer
                    retval = ActionLevelResult.Inconclusive;
                }
                else if (IsFailSpecified && !IsPassSpecified && value < fail + buffer)
                {
                    // (Fail Only) Inconclusive = value < fail + buffer
                    retval = ActionLevelResult.Inconclusive;
                }
                else if (IsFailSpecified && IsPassSpecified && value > pass - buffer && value < fail + buffer)
                {
                    // (Both) Inconclusive = value > pass - buffer && value < fail + buffer
                    retval = ActionLevelResult.Inconclusive;
                }
                else if (IsFailSpecified && value >= fail + buffer)
                {
                    // Fail = value >= fail + buffer
                    retval = ActionLevelResult.Fail;
                }
                else
                {
                    // Reached when no branch above matches, for example a LeadPaint value exactly
                    // at pass minus the guard when the fail threshold is not reached.
                    LOGGER.warn("ActionLevelInactive, not one evaluation condition isn't matched");
                    retval = ActionLevelResult.Inactive;
                }
            }
        }
        return retval;
    }
}
