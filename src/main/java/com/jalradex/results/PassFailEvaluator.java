/*
 * Classifies a measured value as Pass, Fail, Inconclusive, Inactive or ConfigInvalid by comparing
 * it with the pass and fail ranges of the formula held by the base class, where an infinite bound
 * means that side has no limit. evaluate checks the configuration first, handles the lower side of
 * the pass range itself, and hands the upper side to processPassRightThresholdFlow. A value inside
 * the pass range passes. Outside it, a value still within the fail range's bound on that side is
 * Inconclusive, and anything beyond that bound fails.
 */
package com.jalradex.results;

import com.jalradex.ActionLevelResult;
import com.jalradex.ngdata.model.IFormula;

import org.apache.commons.lang3.Range;

public class PassFailEvaluator extends BasePassFailEvaluator
{
    /**
     * Package-private, so only code in com.jalradex.results can construct it; a null formula is
     * accepted and later reported as ConfigInvalid.
     */
    PassFailEvaluator(final IFormula formula)
    {
        super(formula);
    }

    @Override
    public ActionLevelResult evaluate(final double value, final double uncertainty)
    {
        ActionLevelResult retval;
        if (mFormula == null)
        {
            retval = ActionLevelResult.ConfigInvalid;
        }
        else
        {
            final Range<Double> passCriteria = mFormula.getPassCriteria();
            final Range<Double> failCriteria = mFormula.getFailCriteria();
            if ((passCriteria == null) && (failCriteria == null))
            {
                retval = ActionLevelResult.Inactive;
            }
            else if ((passCriteria != null) &&
                    (!Double.isInfinite(passCriteria.getMinimum()) || !Double.isInfinite(passCriteria.getMaximum())) &&
                    ((failCriteria == null) || !Double.isInfinite(failCriteria.getMaximum()) || !Double.isInfinite(failCriteria.getMinimum())))
            {
                // Reached only with a pass range that has at least one finite bound and a fail
                // range that is absent or has at least one finite bound; a fail range alone, or a
                // pass range unbounded on both sides, falls to ConfigInvalid below.
                double passLeftThreshold = passCriteria.getMinimum();
                if (!Double.isInfinite(passLeftThreshold))
                {
                    if (value >= passLeftThreshold)
                    {
                        retval = processPassRightThresholdFlow(value, passCriteria.getMaximum(), failCriteria);
                    }
                    else
                    {
                        if (failCriteria != null)
                        {
                            Double failLeftThreshold = failCriteria.getMinimum();
                            if (!Double.isInfinite(failLeftThreshold))
                            {
                                // The fail minimum is exclusive: with pass [10, 20] and fail [5,
                                // 25], a value of 7 is Inconclusive while 5 or below is Fail; with
                                // no fail range or an unbounded fail minimum, anything below the
                                // pass minimum fails.
                                if (value > failLeftThreshold)
                                {
                                    retval = ActionLevelResult.Inconclusive;
                                }
                                else
                                {
                                    retval = ActionLevelResult.Fail;
                                }
                            }
                            else
                            {
                                retval = ActionLevelResult.Fail;
                            }
                        }
                        else
                        {
                            retval = ActionLevelResult.Fail;
                        }
                    }
                }
                else
                {
                    // There is no lower pass limit, so every value goes straight to the upper
                    // check.
                    retval = processPassRightThresholdFlow(value, passCriteria.getMaximum(), failCriteria);
                }
            }
            else
            {
                retval = ActionLevelResult.ConfigInvalid;
            }
        }
        return retval;
    }

    private ActionLevelResult processPassRightThresholdFlow(final double value, final Double passRightThreshold, final Range<Double> failCriteria)
    {
        ActionLevelResult retval;
        // A null maximum counts as no upper limit, so the value passes.
        if (passRightThreshold != null)
        {
            // The pass maximum is inclusive: with pass [10, 20] and fail [5, 25], 20 passes, 22
            // and 25 are Inconclusive and 26 fails; an infinite pass maximum makes every value
            // pass here.
            if (value <= passRightThreshold)
            {
                retval = ActionLevelResult.Pass;
            }
            else
            {
                if (failCriteria != null)
                {
                    Double failRightThreshold = failCriteria.getMaximum();
                    if (!Double.isInfinite(failRightThreshold))
                    {
                        if (value > failRightThreshold)
                        {
                            retval = ActionLevelResult.Fail;
                        }
                        else
                        {
                            retval = ActionLevelResult.Inconclusive;
                        }
                    }
                    else
                    {
                        retval = ActionLevelResult.Fail;
                    }
                }
                else
                {
                    retval = ActionLevelResult.Fail;
                }
            }
        }
        else
        {
            retval = ActionLevelResult.Pass;
        }
        return retval;
    }
}
