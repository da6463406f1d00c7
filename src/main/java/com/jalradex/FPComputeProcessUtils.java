/*
 * Static helpers for quantifying elements from an X-ray spectrum: they adjust deconvolved line
 * rates and the percent results built from them. Rate-level steps pick an inverse-matrix ID from
 * relative element rates, correct Cr in Ti-rich samples, replace inverse-matrix rates with
 * Compton- or trapezoid-baseline-subtracted rates for elements configured on the current beam, and
 * turn rates into percents through Compton factors. Table-level steps classify the alloy base,
 * push overlapped light elements down to 1 ppm, lump light elements into one Hydrogen row and
 * rescale percents to 100%. Other helpers map element type bits between two bit layouts and pair
 * beam names.
 */
package com.jalradex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalradex.datastructures.ComptonBaseLineSubtractionLERates;
import com.jalradex.datastructures.ComptonCalibrationFactors;
import com.jalradex.ngdata.ChemInfo;
import com.jalradex.ngdata.model.IChemInfo;
import com.jalradex.xrfnative.XRFDeconvolutionAtomicElement;
import com.jalradex.xrfnative.XRFFunk;
import com.jalradex.xrfnative.XRFQuantResult;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has only static members and a private constructor, so it is never instantiated; no call here
 * keeps state between calls except the public static field MINING_XRFFUNK_LE_Z.
 */
public final class FPComputeProcessUtils
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FPComputeProcessUtils.class.getSimpleName());

    /**
     * Base names compared case-insensitively in suppressSomeLightElements; getBaseType returns
     * these exact strings or its own literals.
     */
    public static final String FE_BASE = "Fe";
    public static final String STAINLESS_BASE = "Stainless";
    public static final String NI_BASE = "Ni";
    public static final String AUHIGH_BASE = "Au-High";
    public static final String AU_BASE = "Au";

    /**
     * Fractions of the summed positive deconvolved rate used by
     * selectAppropriateInverseMatrixForRohsAlloy: Fe+Co+Ni must exceed 0.4 and Br must stay below
     * 0.05 of the total.
     */
    private static final Float FE_RATE_FRACTION_CUT = 0.4F;
    private static final Float BR_RATE_FRACTION_CUT = 0.05F;

    //Atomic number whose deconvolved rate is used as the LE rate in Compton normalization
    public static int MINING_XRFFUNK_LE_Z = 8;

    private FPComputeProcessUtils()
    {
    }

    /**
     * Returns -1 when the element has no row, so every "greater than" test in getBaseType fails
     * for an absent element. In the sums it takes part in, an absent element subtracts one: Pb 51
     * with no Sn row gives 50, which fails the Pb-Sn test.
     */
    private static float getPercent(AtomicElement element, EmpiricalResultTable result)
    {
        int row = result.getRow(element);
        if (row >= 0)
            return result.getPercent(row);
        return -1;
    }

    /**
     * The first matching branch wins, so the order is part of the rule. Fe 70 with Cr 18 gives
     * Stainless. Fe 60, Co 8, Ni 20 gives NiFeCo. Because Cu is tested before Au, Cu 47 with Au 12
     * gives Cu. The Au 60, Cu 30 case gives Au, since 60 is not above 65. When no branch matches,
     * the result is "other".
     */
    public static String getBaseType(EmpiricalResultTable quantResults)
    {
        String retval = "other";
        if (getPercent(AtomicElement.Iron, quantResults) > 50)
        {
            if (getPercent(AtomicElement.Chromium, quantResults) > 10)
            {
                retval = STAINLESS_BASE;
            }
            else if ((getPercent(AtomicElement.Cobalt, quantResults) > 6) && (getPercent(AtomicElement.Nickel, quantResults) > 15))
            {
                retval = "NiFeCo";
            }
            else
            {
                retval = FE_BASE;
            }
        }
        else if (getPercent(AtomicElement.Aluminum, quantResults) > 50)
        {
            retval = "Al";
        }
        else if (getPercent(AtomicElement.Titanium, quantResults) > 50)
        {
            retval = "Ti";
        }
        else if ((getPercent(AtomicElement.Copper, quantResults) > 45) && (getPercent(AtomicElement.Gold, quantResults) > 10) || (getPercent(AtomicElement.Copper, quantResults) > 50))
        {
            retval = "Cu";
        }
        else if (getPercent(AtomicElement.Nickel, quantResults) > 25)
        {
            retval = "Ni";
        }
        else if (getPercent(AtomicElement.Cobalt, quantResults) > 30)
        {
            retval = "Co";
        }
        else if (getPercent(AtomicElement.Lead, quantResults) > 90)
        {
            retval = "Pb";
        }
        else if ((getPercent(AtomicElement.Tin, quantResults) > 85) || ((getPercent(AtomicElement.Tin, quantResults) + getPercent(AtomicElement.Antimony, quantResults) > 85) && (getPercent(AtomicElement.Antimony, quantResults) < 50)))
        {
            retval = "Sn";
        }
        else if ((getPercent(AtomicElement.Lead, quantResults) + getPercent(AtomicElement.Tin, quantResults)) > 50)
        {
            retval = "Pb-Sn";
        }
        else if (getPercent(AtomicElement.Zirconium, quantResults) > 50)
        {
            retval = "Zr";
        }
        else if (getPercent(AtomicElement.Tungsten, quantResults) > 50)
        {
            retval = "W";
        }
        else if (getPercent(AtomicElement.Molybdenum, quantResults) > 50)
        {
            retval = "Mo";
        }
        else if (getPercent(AtomicElement.Niobium, quantResults) > 50)
        {
            retval = "Nb";
        }
        else if (getPercent(AtomicElement.Zinc, quantResults) > 50)
        {
            retval = "Zn";
        }
        else if (getPercent(AtomicElement.Gold, quantResults) > 65)
        {
            retval = AUHIGH_BASE;
        }
        else if (getPercent(AtomicElement.Gold, quantResults) > 20)
        {
            retval = AU_BASE;
        }
        else if (getPercent(AtomicElement.Platinum, quantResults) > 20)
        {
            retval = "Pt";
        }
        else if (getPercent(AtomicElement.Palladium, quantResults) > 20)
        {
            retval = "Pd";
        }
        else if (getPercent(AtomicElement.Silver, quantResults) > 20)
        {
            retval = "Ag";
        }
        else if (getPercent(AtomicElement.Rhodium, quantResults) > 20)
        {
            retval = "Rh";
        }
        else if (getPercent(AtomicElement.Iridium, quantResults) > 20)
        {
            retval = "Ir";
        }
        else if (getPercent(AtomicElement.Cadmium, quantResults) > 20)
        {
            retval = "Cd";
        }
        else if (getPercent(AtomicElement.Chromium, quantResults) > 20)
        {
            retval = "Cr";
        }
        else if (getPercent(AtomicElement.Manganese, quantResults) > 20)
        {
            retval = "Mn";
        }
        else if (getPercent(AtomicElement.Hafnium, quantResults) > 20)
        {
            retval = "Hf";
        }
        else if (getPercent(AtomicElement.Vanadium, quantResults) > 20)
        {
            retval = "V";
        }
        else if (getPercent(AtomicElement.Bismuth, quantResults) > 20)
        {
            retval = "Bi";
        }
        else if (getPercent(AtomicElement.Antimony, quantResults) > 20)
        {
            retval = "Sb";
        }
        else if (getPercent(AtomicElement.Tantalum, quantResults) > 20)
        {
            retval = "Ta";
        }
        else if (getPercent(AtomicElement.Magnesium, quantResults) > 50)
        {
            retval = "Mg";
        }

        return retval;
    }

    /**
     * Scales every row whose type lacks flag 2 so that those rows add up to 100%. Rows with flag 2
     * are left out of both the sum and the scaling. Example: the counted rows sum to 80, so scale
     * = 1.25, a 40% ± 0.4 row becomes 50% ± 0.5, and other rows scale by the same factor.
     */
    public static void renormalize(EmpiricalResultTable quantResults, boolean isAdvancedLoggingEnabled)
    {
        float sum = 0;
        for (int i = 0; i < quantResults.size(); i++)
        {
            if (!FlagUtil.isFlagSet(quantResults.getType(i), 2))
                sum += quantResults.getPercent(i);
        }
        // An empty table or a zero sum makes scale infinite, and the check below then skips all
        // writes. A scale within 1e-4 of 1 is also skipped, which avoids rewriting rows that
        // already sum to 100.
        float scale = 100.f / sum;

        if (!Float.isInfinite(scale) && !Float.isNaN(scale) && Math.abs(scale - 1.0f) > 1.0e-4f)
        {
            for (int i = 0; i < quantResults.size(); i++)
            {
                if (!FlagUtil.isFlagSet(quantResults.getType(i), 2))
                {
                    AtomicElement element = quantResults.getElement(i);
                    if (LOGGER.isInfoEnabled() && isAdvancedLoggingEnabled)
                    {
                        LOGGER.info(String.format("renormalize %s %g%% +-%g ==> %g%% +-%g",
                                element.symbol,
                                quantResults.getPercent(i),
                                quantResults.getStdUncertaninty(i),
                                quantResults.getPercent(i) * scale,
                                quantResults.getStdUncertaninty(i) * scale));
                    }

                    // The new value is read from the current row before set() is called by
                    // element, so each row is scaled exactly once.
                    float newPercent = quantResults.getPercent(i) * scale;
                    float newUncertainty = quantResults.getStdUncertaninty(i) * scale;
                    quantResults.set(element, newPercent, newUncertainty);
                }
            }
        }

    }

    /**
     * Rescales only the rows with flag 16 so that, together with all other rows, the table reaches
     * 100%. Flag-2 rows are counted among the non-LE rows here, unlike in renormalize.
     * createLEBasket marks its Hydrogen row with bit 0x10, which is the same value 16.
     */
    public static void renormalizeLE(EmpiricalResultTable quantResults, boolean isAdvancedLoggingEnabled)
    {
        float leSum = 0;
        float nonLESum = 0;
        boolean lEElementFound = false;

        for (int i = 0; i < quantResults.size(); i++)
        {
            if (FlagUtil.isFlagSet(quantResults.getType(i), 16))
            {
                leSum += quantResults.getPercent(i);
                lEElementFound = true;
            }
            else
            {
                nonLESum += quantResults.getPercent(i);

            }
        }

        // With no LE row there is nothing to scale. When the non-LE rows already reach 100%, no
        // non-negative LE total could close the gap. In both cases the whole table is rescaled
        // instead, and the method returns so that LE scaling is not applied on top.
        if (!lEElementFound || nonLESum >= 100f)
        {
            if (LOGGER.isInfoEnabled())
                LOGGER.info("Non LE sum is greater or equal to 100%, using normalize instead of normalizeLE");
            renormalize(quantResults, isAdvancedLoggingEnabled);
            return;
        }

        // Example: non-LE rows sum to 90 and LE rows to 20, so newLESum = 10 and scale = 0.5. An
        // LE row at 12% ± 1 becomes 6% ± 0.5.
        float newLESum = Math.max(0, 100f - nonLESum);
        // When leSum is 0 (LE rows present but all at zero), scale becomes infinite or NaN and the
        // guard below leaves the table unchanged.
        float scale = newLESum / leSum;

        if (!Float.isInfinite(scale) && !Float.isNaN(scale) && Math.abs(scale - 1.0f) > 1.0e-4f)
        {
            if (LOGGER.isInfoEnabled() && isAdvancedLoggingEnabled)
            {
                LOGGER.info("LE Normalization Scaling factor: {} / {} -> {}", newLESum, leSum, scale);
            }

            for (int i = 0; i < quantResults.size(); i++)
            {
                if (FlagUtil.isFlagSet(quantResults.getType(i), 16))
                {
                    AtomicElement element = quantResults.getElement(i);
                    float currentPercentVal = quantResults.getPercent(i);
                    float currentUncertainty = quantResults.getStdUncertaninty(i);
                    float newPercent = currentPercentVal * scale;
                    float newUncertainty = currentUncertainty * scale;
                    if (LOGGER.isInfoEnabled() && isAdvancedLoggingEnabled)
                    {
                        LOGGER.info(String.format(Locale.getDefault(), "LE normalization %s %g%% +-%g ==> %g%% +-%g",
                                element.symbol,
                                currentPercentVal,
                                currentUncertainty,
                                newPercent,
                                newUncertainty
                        ));
                    }
                    quantResults.set(element, newPercent, newUncertainty);
                }
            }
        }
    }


    /**
     * Returns defaultVal for a null config, a missing key or a non-primitive value (object or
     * array). Gson's getAsDouble throws NumberFormatException for a primitive string that is not
     * numeric.
     */
    private static double getDoubleConfigParam(JsonObject fpComputeCfg, String key, double defaultVal)
    {
        double retval = defaultVal;
        JsonElement element = (fpComputeCfg != null) ? fpComputeCfg.get(key) : null;
        if ((element != null) && (element.isJsonPrimitive()))
        {
            retval = element.getAsDouble();
        }
        return retval;
    }

    /**
     * Detects heavy-element lines that overlap Si, P or S, and sets each overlapped light element
     * to 1 ppm while keeping its uncertainty. Returns true when any of the three was changed.
     * baseType must be non-null because it is compared directly. A null or empty table leaves
     * every value at 0, so nothing is suppressed or written.
     */
    public static boolean suppressSomeLightElements(FPConfigFile fpConfig, EmpiricalResultTable quantResults, String stdName, String baseType, boolean isPCorrectionEnabled)
    {
        double Si = 0;
        double P = 0;
        double S = 0;
        double Nb = 0;
        double Mo = 0;
        double W = 0;
        double Pb = 0;
        float Si_uncert = 0;
        float P_uncert = 0;
        float S_uncert = 0;
        // 1.0e-4 percent equals 1 ppm, because 1% is 10,000 ppm.
        final float ONE_PPM = 1.0e-4f;

        double W_Si_threshold = fpConfig.getLightElementThreshold("W_Si_Threshold");
        double W_P_Threshold = fpConfig.getLightElementThreshold("W_P_Threshold");
        double Pb_S_threshold = fpConfig.getLightElementThreshold("Pb_S_Threshold");
        double Mo_S_threshold = fpConfig.getLightElementThreshold("Mo_S_Threshold");
        double Mo_S_FeBaseThreshold = fpConfig.getLightElementThreshold("Mo_S_FeBaseThreshold");
        double Mo_S_SSBaseThreshold = fpConfig.getLightElementThreshold("Mo_S_SSBaseThreshold");
        double Nb_P_threshold = fpConfig.getLightElementThreshold("Nb_P_Threshold");
        double Mo_P_threshold = fpConfig.getLightElementThreshold("Mo_P_Threshold");
        double Nb_S_Threshold = fpConfig.getLightElementThreshold("Nb_S_Threshold");

        int numQuantResults = (quantResults != null) ? quantResults.size() : 0;
        for (int i = 0; i < numQuantResults; i++)
        {
            AtomicElement element = quantResults.getElement(i);
            float percent = quantResults.getPercent(i);
            float uncertainty = quantResults.getStdUncertaninty(i);

            // Heavy elements count only when their percent exceeds three standard uncertainties;
            // otherwise they stay 0 and cannot trigger suppression. Si, P and S are taken below
            // whatever their significance.
            if (percent > 3.0 * uncertainty)
            {
                if (element == AtomicElement.Niobium)
                    Nb = percent;
                else if (element == AtomicElement.Molybdenum)
                    Mo = percent;
                else if (element == AtomicElement.Tungsten)
                    W = percent;
                else if (element == AtomicElement.Lead)
                    Pb = percent;
            }

            if (element == AtomicElement.Silicon)
            {
                Si = percent;
                Si_uncert = uncertainty;
            }
            else if (element == AtomicElement.Phosphorus)
            {
                P = percent;
                P_uncert = uncertainty;
            }
            else if (element == AtomicElement.Sulfur)
            {
                S = percent;
                S_uncert = uncertainty;
            }
        }

        // Log lines read "base/std" when a standard name is given, otherwise only the base.
        final String logPrefix = (!StringUtils.isEmptyString(stdName)) ? String.format("%s/%s", baseType, stdName) : baseType;
        boolean suppressSi = false;
        boolean suppressP = false;
        boolean suppressS = false;
        // Each rule also needs the light element to be non-zero, so an absent light element is
        // never set to 1 ppm and no new row is created for it.
        if (W > W_Si_threshold && Si != 0)
        {
            suppressSi = true;
            LOGGER.info("{} - W: {} Si: {} W/Si Threshold: {} Suppress Si", logPrefix, W, Si, W_Si_threshold);
        }
        if (W > W_P_Threshold && P != 0)
        {
            suppressP = true;
            LOGGER.info("{} - W: {} P: {} W/P Threshold: {} Suppress P", logPrefix, W, P, W_P_Threshold);
        }

        if (Pb > Pb_S_threshold && S != 0)
        {
            suppressS = true;
            LOGGER.info("{} - Pb: {} S: {} Pb/S Threshold: {} Suppress S", logPrefix, Pb, S, Pb_S_threshold);
        }

        //Mo overlaps with S; non Fe and non stainless bases use the general Mo/S threshold
        if ((Mo > Mo_S_threshold) && !baseType.equalsIgnoreCase(STAINLESS_BASE) && !baseType.equalsIgnoreCase(FE_BASE) && S != 0)
        {
            suppressS = true;
            LOGGER.info("{} - Mo: {} S: {} Mo/S Threshold: {} Suppress S", logPrefix, Mo, S, Mo_S_threshold);
        }

        //Fe base specific Mo/S threshold
        if ((Mo > Mo_S_FeBaseThreshold) && baseType.equalsIgnoreCase(FE_BASE) && S != 0)
        {
            suppressS = true;
            LOGGER.info("{} - Mo: {} S: {} Mo/S FeBaseThreshold: {} Suppress S", logPrefix, Mo, S, Mo_S_FeBaseThreshold);
        }

        //Stainless base specific Mo/S threshold
        if ((Mo > Mo_S_SSBaseThreshold) && baseType.equalsIgnoreCase(STAINLESS_BASE) && S != 0)
        {
            suppressS = true;
            LOGGER.info("{} - Mo: {} S: {} Mo/S SSBaseThreshold: {} Suppress S", logPrefix, Mo, S, Mo_S_SSBaseThreshold);
        }

        if (Mo > Mo_P_threshold && P != 0)
        {
            suppressP = true;
            LOGGER.info("{} - Mo: {} P: {} Mo/P Threshold: {} Suppress P", logPrefix, Mo, P, Mo_P_threshold);
        }

        // With P correction disabled, Nb/P suppression applies on every base. With it enabled, the
        // rule applies only when the base is not Stainless, Fe or Ni.
        if (Nb > Nb_P_threshold && P != 0 && ((!baseType.equalsIgnoreCase(STAINLESS_BASE) && !baseType.equalsIgnoreCase(FE_BASE) && !baseType.equalsIgnoreCase(NI_BASE) && isPCorrectionEnabled) ||
                !isPCorrectionEnabled))
        {
            suppressP = true;
            LOGGER.info("{} - Nb: {} P: {} Nb/P Threshold: {} Suppress P", logPrefix, Nb, P, Nb_P_threshold);
        }

        if (Nb > Nb_S_Threshold && S != 0)
        {
            suppressS = true;
            LOGGER.info("{} - Nb: {} P: {} Nb/S Threshold: {} Suppress S", logPrefix, Nb, S, Nb_S_Threshold);
        }

        // Writes happen after all rules have run, so several rules hitting the same element still
        // cause a single write.
        if (suppressSi)
        {
            quantResults.set(AtomicElement.Silicon, ONE_PPM, Si_uncert);
        }
        if (suppressP)
        {
            quantResults.set(AtomicElement.Phosphorus, ONE_PPM, P_uncert);
        }
        if (suppressS)
        {
            quantResults.set(AtomicElement.Sulfur, ONE_PPM, S_uncert);
        }
        return (suppressSi || suppressP || suppressS);
    }

    /**
     * Returns currentRohsBeamCode * 3 plus 1 or 2, so each beam code owns a block of three IDs.
     * The offset is 2 when Fe is present and Fe+Co+Ni dominate without much Br, otherwise 1.
     * Example: beam code 1 with Fe+Co+Ni at 0.6 and Br at 0.01 of the total gives 3 + 2 = 5. The
     * result is -1 when there are no atomic numbers.
     */
    public static int selectAppropriateInverseMatrixForRohsAlloy(int currentRohsBeamCode, XRFQuantResult quantResult)
    {
        int totalNumMatrices = 3;

        float sumRates = 0.0f;
        float FeRate = 0.0f;
        float CoRate = 0.0f;
        float NiRate = 0.0f;
        float BrRate = 0.0f;

        int numElems = (quantResult.atomicNums != null) ? quantResult.atomicNums.length : 0;

        if (numElems == 0)
        {
            return -1;
        }

        for (int j = 0; j < numElems; j++)
        {
            int z = quantResult.atomicNums[j];
            float rate = quantResult.deconvolveIntensities[j];

            // Negative rates are left out of the total and never stored, so they cannot lower the
            // denominator of the fractions.
            if (rate < 0) continue;

            sumRates += rate;

            if (z == AtomicElement.Iron.atomicNumber)
            {
                FeRate = rate;
            }
            else if (z == AtomicElement.Cobalt.atomicNumber)
            {
                CoRate = rate;
            }
            else if (z == AtomicElement.Nickel.atomicNumber)
            {
                NiRate = rate;
            }
            else if (z == AtomicElement.Bromine.atomicNumber)
            {
                BrRate = rate;
            }
        }

        LOGGER.info("Fe: {}, Co: {}, Ni: {}, Fe+Co+Ni: {}, Br: {}",
                FeRate / sumRates,
                CoRate / sumRates,
                NiRate / sumRates,
                (FeRate + CoRate + NiRate) / sumRates,
                BrRate / sumRates
        );

        // FeRate > 0 implies sumRates > 0, so the divisions taken here never use a zero total.
        boolean switchToLaLine = (FeRate > 0 && sumRates > 0 && ((FeRate + CoRate + NiRate) / sumRates) > FE_RATE_FRACTION_CUT && BrRate / sumRates < BR_RATE_FRACTION_CUT);
        int switchToLaLineInt = (switchToLaLine ? 2 : 1);

        return (currentRohsBeamCode * totalNumMatrices) + switchToLaLineInt;
    }

    /*
    * select appropriate inverse matrix for each plugged in alloy element.
    *
    * @param quantResult  The result from serial deconvolution
    */
    public static int selectAppropriateInverseMatrixForAlloy(XRFQuantResult quantResult)
    {
        int inverseMatrixID = -1;
        float sumRates = 0.0f;

        float TiRate = 0.0f;
        float CrRate = 0.0f;
        float FeRate = 0.0f;
        float CoRate = 0.0f;
        float NiRate = 0.0f;
        float CuRate = 0.0f;

        float ZnRate = 0.0f;
        float ZrRate = 0.0f;
        float NbRate = 0.0f;
        float HfRate = 0.0f;
        float TaRate = 0.0f;

        float WRate = 0.0f;
        float ReRate = 0.0f;

        for (int j = 0; j < quantResult.atomicNums.length; j++)
        {
            sumRates += quantResult.deconvolveIntensities[j] > 0 ? quantResult.deconvolveIntensities[j] : 0;
        }

        for (int j = 0; j < quantResult.atomicNums.length; j++)
        {
            int z = quantResult.atomicNums[j];
            float rate = quantResult.deconvolveIntensities[j] / sumRates;

            if (rate < 0) continue;

            if (z == AtomicElement.Titanium.atomicNumber)
            {
                TiRate = rate;
            }
            else if (z == AtomicElement.Chromium.atomicNumber)
            {
                CrRate = rate;
            }
            else if (z == AtomicElement.Iron.atomicNumber)
            {
                FeRate = rate;
            }
            else if (z == AtomicElement.Cobalt.atomicNumber)
            {
                CoRate = rate;
            }
            else if (z == AtomicElement.Nickel.atomicNumber)
            {
                NiRate = rate;
            }
            else if (z == AtomicElement.Copper.atomicNumber)
            {
                CuRate = rate;
            }
            else if (z == AtomicElement.Zinc.atomicNumber)
            {
                ZnRate = rate;
            }
            else if (z == AtomicElement.Zirconium.atomicNumber)
            {
                ZrRate = rate;
            }
            else if (z == AtomicElement.Niobium.atomicNumber)
            {
                NbRate = rate;
            }
            else if (z == AtomicElement.Tantalum.atomicNumber)
            {
                TaRate = rate;
            }
            else if (z == AtomicElement.Hafnium.atomicNumber)
            {
                HfRate = rate;
            }
            else if (z == AtomicElement.Tungsten.atomicNumber)
            {
                WRate = rate;
            }
            else if (z == AtomicElement.Rhenium.atomicNumber)
            {
                ReRate = rate;
            }
        }
        LOGGER.info("IMD Rel rates: Fe: {}, Cr: {} , Ni: {}, Co: {}, Cu: {}, Zn: {}, Hf: {}, Ta: {}, W: {}, Re: {}",
                FeRate, CrRate, NiRate, CoRate, CuRate, ZnRate, HfRate, TaRate, WRate, ReRate);

        if (sumRates > 0.f)
        {
            if (TiRate > 0.4)
            {
                inverseMatrixID = 0;
            } // Titanium related
            else if ((FeRate > 0.85) && (CrRate < 0.1) && (NiRate < 0.05))
            {      // Iron base with low Cr and Ni
                inverseMatrixID = 3;
            }
            else if ((CuRate > 0.5) || (ZnRate > 0.5))
            { // Copper /brass
                inverseMatrixID = 1;
            }
            else if (((CoRate > 0.35) || ((NiRate > 0.2) && (CoRate > 0.05)))  //super nickel-alloy contains Cr Co Ni
                    || (ZrRate > 0.5) || (NbRate > 0.5) //Zr, Nb sample
                    || ((TaRate + HfRate + ReRate) > 0.2)
                    || ((WRate > 0.3) && ((HfRate + TaRate + ReRate) > 0.03) && ((CuRate + ZnRate) < 0.01))
                    || (((TaRate + HfRate + ReRate) > 0.1) && ((CuRate + ZnRate) < 0.05))
                    )
            {  // W mixed with Hf, Ta or Re; big Ta; Ni-Co-Cr
                inverseMatrixID = 2;
            }
            else
            {
                inverseMatrixID = 1;
            }// All other
        }

        return inverseMatrixID;
    }

    /**
     * Correct the Cr estimation for samples containing Ti
     *
     * @param quantResult XRFQuantResult
     * @return modified XRFQuantResult
     */
    public static XRFQuantResult tiBaseCrCorrection(XRFQuantResult quantResult)
    {
        float sumRates = 0.0f;
        float TiRate = 0.0f;
        float TiRateErr = 0.0f;
        float VRate = 0.0f;
        float VRateErr = 0.0f;
        float CrRate = 0.0f;
        float CrRateErr = 0.0f;

        int numAtomicNums = ((quantResult != null) && (quantResult.atomicNums != null)) ? quantResult.atomicNums.length : 0;
        for (int j = 0; j < numAtomicNums; j++)
        {
            int z = quantResult.atomicNums[j];
            float rate = quantResult.deconvolveIntensities[j];
            float rateErr = quantResult.deconvolveIntensityStdUncertainties[j];

            if (rate > 0)
                sumRates += rate;

            if (z == AtomicElement.Titanium.atomicNumber)
            {
                TiRate = rate;
                TiRateErr = rateErr;
            }
            else if (z == AtomicElement.Vanadium.atomicNumber)
            {
                VRate = rate;
                VRateErr = rateErr;
            }
            else if (z == AtomicElement.Chromium.atomicNumber)
            {
                CrRate = rate;
                CrRateErr = rateErr;
            }
        }

        // This block only logs; the correction below has its own test and does not depend on the
        // Ti significance checked here.
        if (TiRateErr > 0 && sumRates != 0 && TiRate / TiRateErr > 3)
        {
            LOGGER.info("tiBaseCrCorrection Ti rate: {} V Rate: {} Cr Rate: {} rateSum: {} Ti relRate: {} V relRate {}",
                    TiRate,
                    VRate,
                    CrRate,
                    sumRates,
                    TiRate / sumRates,
                    VRate / sumRates);
        }
        else
        {
            if (sumRates == 0)
                LOGGER.warn("rateSum is 0, can't calculate relative rates");
        }

        if (sumRates != 0 && TiRate / sumRates > 0.28 && VRateErr != 0 && VRate / VRateErr > 50)
        {
//             Advanced Intensity correction Cr = Cr+alpha*V
            CrRate = CrRate + 0.14f * VRate;
            // Error propagation for Cr + 0.14 V: for Cr 100 ± 10 and V 200 ± 4 the rate becomes
            // 128 and the error sqrt(100 + 0.0196 * 16) ≈ 10.016.
            CrRateErr = (float) Math.sqrt(CrRateErr * CrRateErr + 0.0196f * VRateErr * VRateErr);     // 0.0196 = 0.14^2
            quantResult.setDeconvolvedIntensityValue(AtomicElement.Chromium.atomicNumber, CrRate, CrRateErr);
            LOGGER.info("tiBaseCrCorrection new Cr rate: {} err: {}", CrRate, CrRateErr);
        }

        return quantResult;
    }

    /**
     * For each configured element with type 2 on this beam, each matching Compton reference entry
     * adds a row (z, rate, uncertainty) to ratesTable. Several matching entries for one element
     * therefore give several rows. The config arrays of elements, beams, wings and types are
     * indexed together, so they must have the same length.
     */
    private static void comptonBaseLineSubtractionDeconvolve(com.jalradex.xrfnative.XRFSpectrum spectrum, FPConfigFile fpConfig, ArrayTable ratesTable, List<ComptonBaseLineSubtractionLERates> cbsLeRates, int beamIndex, boolean isAdvancedLoggingEnabled)
    {
        XRFDeconvolutionAtomicElement deconCfg = (fpConfig != null) ? fpConfig.mDeconvolutionAtomicElement : null;
        int numDeconElements = ((deconCfg != null) && (deconCfg.getAtomicElements() != null)) ? deconCfg.getAtomicElements().length : 0;
        int numDeconTypes = ((deconCfg != null) && (deconCfg.getDeconvolutionTypes() != null)) ? deconCfg.getDeconvolutionTypes().length : 0;
        int numCbsLeRates = (cbsLeRates != null) ? cbsLeRates.size() : 0;

        if ((numDeconElements > 0) && (numDeconElements == numDeconTypes) && (numCbsLeRates > 0))
        {
            for (int i = 0; i < numDeconElements; i++)
            {
                int atomicElement = deconCfg.getAtomicElements()[i];
                int beam = deconCfg.getBeams()[i];
                int deconvolutionType = deconCfg.getDeconvolutionTypes()[i];

                // deconvolution type 2: Compton baseline subtraction
                if (deconvolutionType == 2 && beam == beamIndex)
                {
                    for (ComptonBaseLineSubtractionLERates rates : cbsLeRates)
                    {
                        if (AtomicElement.getAtomicNumberBySymbol(rates.getElement()) == atomicElement && rates.getBeam() == beamIndex + 1) //ComptonBaseLineSubtractionLERates is 1 based, ints are 0 based
                        {
                            float leftWing = deconCfg.mLeftWings[i] * FPConfigFile.KEV_TO_EV_RATIO;  //Left and right wings are stored like ranges in keV
                            float rightWing = deconCfg.mRightWings[i] * FPConfigFile.KEV_TO_EV_RATIO;
                            // The spectrum's wing rate is compared to the Compton reference's wing
                            // rate to scale the reference peak region before subtracting it.
                            // Example: spectrum region 500, spectrum wings 200, reference wings
                            // 100 and reference region 40 give factor 2 and rate 500 - 80 = 420.
                            double spectrumWingRegionsRate = XRFFunk.getWingRegionsRates(beam, atomicElement, leftWing, rightWing);
                            double spectrumRegionRate = XRFFunk.calcRawRate(spectrum, beam, atomicElement);
                            double spectrumLivetime = spectrum.getLiveTime();
                            double comptonWingsRegionRate = rates.getWingsRegion();
                            double comptonRegionRate = rates.getElementRegion();
                            double comptonLivetime = rates.getLELivetime();
                            // A zero reference wing rate falls back to a factor of 1, which
                            // subtracts the raw reference region instead of dividing by zero.
                            double normalizeFactor = comptonWingsRegionRate != 0 ? spectrumWingRegionsRate / comptonWingsRegionRate : 1;
                            double rate = spectrumRegionRate - normalizeFactor * comptonRegionRate;

                            // Each rate's variance is taken as rate divided by its live time, as
                            // for counted events; a zero live time gives zero variance instead of
                            // a division error.
                            double spectrumWingRegionsRateUncertSq = (spectrumLivetime != 0) ? spectrumWingRegionsRate / spectrumLivetime : 0;
                            double comptonWingsRegionRateUncertSq = (comptonLivetime != 0) ? comptonWingsRegionRate / comptonLivetime : 0;
                            double comptonRegionRateUncertSq = (comptonLivetime != 0) ? comptonRegionRate / comptonLivetime : 0;
                            double spectrumRegionRateUncertSq = (spectrumLivetime != 0) ? spectrumRegionRate / spectrumLivetime : 0;

                            // f1, f2 and f3 are the squared partial-derivative terms of S_w * C_r
                            // / C_w with respect to the spectrum wings, the reference region and
                            // the reference wings. For example, f3 carries the 1/C_w^4 from d/dC_w
                            // = -S_w C_r / C_w^2.
                            double f1 = comptonWingsRegionRate != 0 ? comptonRegionRate * comptonRegionRate * spectrumWingRegionsRateUncertSq / comptonWingsRegionRate / comptonWingsRegionRate : 0;
                            double f2 = comptonWingsRegionRate != 0 ? spectrumWingRegionsRate * spectrumWingRegionsRate * comptonRegionRateUncertSq / comptonWingsRegionRate / comptonWingsRegionRate : 0;
                            double f3 = comptonWingsRegionRate != 0 ? comptonWingsRegionRateUncertSq * spectrumWingRegionsRate * spectrumWingRegionsRate * comptonRegionRate * comptonRegionRate / comptonWingsRegionRate / comptonWingsRegionRate / comptonWingsRegionRate / comptonWingsRegionRate : 0;

                            double comptonCorrectionUncert = Math.sqrt(f1 + f2 + f3);
                            float rateUncert = (float) Math.sqrt(spectrumRegionRateUncertSq + (comptonCorrectionUncert * comptonCorrectionUncert));

                            if (isAdvancedLoggingEnabled)
                            {
                                LOGGER.info("Computing Compton Baseline Subtraction CBS Rate z: {} beam: {} rate: {} uncert: {}",
                                        atomicElement,
                                        beamIndex + 1,
                                        rate,
                                        rateUncert);
                            }

                            ratesTable.addRow(atomicElement, rate, rateUncert);
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes Compton-baseline rates for this beam and writes each one over the inverse-matrix
     * rate of an element that is both in the result and configured with type 2 on this beam. The
     * input object is changed and returned. It is returned untouched when it is null, empty or
     * there is no deconvolution config.
     */
    public static XRFQuantResult performCBSDeconvolution(FPConfigFile fpConfig, List<ComptonBaseLineSubtractionLERates> cbsLeRates, XRFQuantResult quantResultIMD, int conditionCode, com.jalradex.xrfnative.XRFSpectrum spectrum, boolean isAdvancedLoggingEnabled)
    {
        XRFDeconvolutionAtomicElement deconCfg = (fpConfig != null) ? fpConfig.mDeconvolutionAtomicElement : null;
        int[] decAtomicElements = (deconCfg != null) ? deconCfg.getAtomicElements() : null;
        int[] decTypes = (deconCfg != null) ? deconCfg.getDeconvolutionTypes() : null;
        int[] decBeams = (deconCfg != null) ? deconCfg.getBeams() : null;
        int numDecElements = (decAtomicElements != null) ? decAtomicElements.length : 0;
        int numQuantResultElements = ((quantResultIMD != null) && (quantResultIMD.atomicNums != null)) ? quantResultIMD.atomicNums.length : 0;

        if ((numQuantResultElements > 0) && (numDecElements > 0))
        {
            ArrayTable cbsDeconvolvedRates = ArrayTable.createWithColumnTypes(new Class[]{int.class, double.class, float.class});

            comptonBaseLineSubtractionDeconvolve(spectrum, fpConfig, cbsDeconvolvedRates, cbsLeRates, conditionCode, isAdvancedLoggingEnabled);

            if (cbsDeconvolvedRates.rows() > 0)
            {
                for (int i = 0; i < cbsDeconvolvedRates.rows(); i++)
                {
                    for (int j = 0; j < quantResultIMD.atomicNums.length; j++)
                    {
                        for (int k = 0; k < decAtomicElements.length; k++)
                        {
                            // If the helper produced several rows for one element, each is written
                            // in turn, so the last row wins.
                            if (cbsDeconvolvedRates.getInt(i, 0) == quantResultIMD.atomicNums[j] && quantResultIMD.atomicNums[j] == decAtomicElements[k] && decBeams[k] == conditionCode && decTypes[k] == 2)
                            {
                                if (isAdvancedLoggingEnabled)
                                {
                                    LOGGER.info("Set Rate using Compton Baseline Subtraction CBS Element: {} z: {} rate: {} uncertainty: {}",
                                            AtomicElement.getElementByAtomicNum(decAtomicElements[k]).symbol,
                                            decAtomicElements[k],
                                            cbsDeconvolvedRates.getDouble(i, 1),
                                            cbsDeconvolvedRates.getFloat(i, 2));
                                }

                                //IMD = Inverse Matrix Deconvolution
                                quantResultIMD.setDeconvolvedIntensityValue(decAtomicElements[k], (float) cbsDeconvolvedRates.getDouble(i, 1), cbsDeconvolvedRates.getFloat(i, 2));
                            }
                        }
                    }
                }
            }
        }
        return quantResultIMD;
    }


    /**
     * Builds a per-channel spectrum whose energy axis is offset + slope × channel, then divides by
     * live time so the values become counts per second.
     */
    private static XRFPixelSpectrum convertXRFSpectrumtoPixelSpectrum(com.jalradex.xrfnative.XRFSpectrum spectrum)
    {
        XRFPixelSpectrum retval = new XRFPixelSpectrum();
        retval.mLiveTime = spectrum.getLiveTime();
        double[] rawValues = spectrum.getMCAData();
        retval.setData(rawValues, 0, rawValues.length, new PolynomialFunction(new double[]{spectrum.getEnergyCalOffset(), spectrum.getEnergyCalSlope()}));
        retval.divide(retval.mLiveTime);  //to go from counts to cps

        return retval;
    }


    /**
     * For each element configured with type 3 on this beam, the rates of all its trapezoid regions
     * are summed and their uncertainties added in quadrature; one row per element goes into
     * ratesTable. Example: regions 30 ± 3 and 40 ± 4 give 70 ± 5.
     */
    private static void trapezoidBaseLineSubtraction(com.jalradex.xrfnative.XRFSpectrum spectrum, FPConfigFile fpConfig, ArrayTable ratesTable, int beamIndex)
    {
        XRFDeconvolutionAtomicElement deconCfg = (fpConfig != null) ? fpConfig.mDeconvolutionAtomicElement : null;
        int numDeconElements = ((deconCfg != null) && (deconCfg.getAtomicElements() != null)) ? deconCfg.getAtomicElements().length : 0;
        int numDeconTypes = ((deconCfg != null) && (deconCfg.getDeconvolutionTypes() != null)) ? deconCfg.getDeconvolutionTypes().length : 0;

        if ((numDeconElements > 0) && (numDeconElements == numDeconTypes))
        {
            for (int i = 0; i < deconCfg.getAtomicElements().length; i++)
            {
                int atomicElement = deconCfg.getAtomicElements()[i];
                int beam = deconCfg.getBeams()[i];
                int deconvolutionType = deconCfg.getDeconvolutionTypes()[i];

                // deconvolution type 3: trapezoid baseline subtraction
                if (deconvolutionType == 3 && beam == beamIndex)
                {
                    double rate = 0.0;
                    double rateUncert = 0.0;

                    // The left and right bound lists for an element are read in parallel and must
                    // have the same length; the smoothing value is per element, not per region.
                    for (int j = 0; j < deconCfg.mTBSLeftBounds.get(i).size(); j++)
                    {
                        //bounds are in keV
                        float min = deconCfg.mTBSLeftBounds.get(i).get(j).floatValue();
                        float max = deconCfg.mTBSRightBounds.get(i).get(j).floatValue();
                        int smoothing = deconCfg.mSGSmoothing[i];
                        final SavitzkyGolayFilter filter = SavitzkyGolayFilter.createFilter(smoothing, 2, 0);

                        // Bounds are configured in keV and converted to eV before the region
                        // calculator is built.
                        final AreaIntegrationRegionCalcV2 calc = new AreaIntegrationRegionCalcV2(min * FPConfigFile.KEV_TO_EV_RATIO,
                                max * FPConfigFile.KEV_TO_EV_RATIO,
                                0.1,
                                filter,
                                true);

                        RegionCalc.Result result = new RegionCalc.Result();
                        calc.calc(convertXRFSpectrumtoPixelSpectrum(spectrum), result);

                        rate += result.value;
                        rateUncert += result.stdUncertanty * result.stdUncertanty;
                        LOGGER.info("Computing TBS region rate region #{} {}-{} rate = {}", j + 1, min, max, result.value);
                    }

                    rateUncert = Math.sqrt(rateUncert);

                    LOGGER.info("Computing Trapezoid Baseline Subtraction TBS Rate z: {} beam: {} rate: {} uncert: {}", atomicElement, beamIndex + 1, rate, rateUncert);

                    ratesTable.addRow(atomicElement, rate, rateUncert);
                }
            }
        }
    }

    /**
     * Same flow as performCBSDeconvolution, but for type-3 elements, and the trapezoid rates pass
     * through the inter-element matrix before they replace the inverse-matrix rates.
     */
    public static XRFQuantResult performTBSDeconvolution(FPConfigFile fpConfig, ZByZMatrix tbsDeconvolutionMatrix, XRFQuantResult quantResultIMD, int conditionCode, com.jalradex.xrfnative.XRFSpectrum spectrum)
    {
        XRFDeconvolutionAtomicElement deconCfg = (fpConfig != null) ? fpConfig.mDeconvolutionAtomicElement : null;
        int[] decAtomicElements = (deconCfg != null) ? deconCfg.getAtomicElements() : null;
        int[] decTypes = (deconCfg != null) ? deconCfg.getDeconvolutionTypes() : null;
        int[] decBeams = (deconCfg != null) ? deconCfg.getBeams() : null;
        int numDecElements = (decAtomicElements != null) ? decAtomicElements.length : 0;
        int numQuantResultElements = ((quantResultIMD != null) && (quantResultIMD.atomicNums != null)) ? quantResultIMD.atomicNums.length : 0;

        if ((numQuantResultElements > 0) && (numDecElements > 0))
        {
            ArrayTable tbsRates = ArrayTable.createWithColumnTypes(new Class[]{int.class, double.class, float.class});

            trapezoidBaseLineSubtraction(spectrum, fpConfig, tbsRates, conditionCode);

            if (tbsRates.rows() > 0)
            {
                // The correction must run before the write-back below, so the stored rates already
                // have the overlap contributions removed.
                performInterelementCorrectionsOnTBSRates(tbsDeconvolutionMatrix, tbsRates);

                for (int i = 0; i < tbsRates.rows(); i++)
                {
                    for (int j = 0; j < quantResultIMD.atomicNums.length; j++)
                    {
                        for (int k = 0; k < decAtomicElements.length; k++)
                        {
                            if (tbsRates.getInt(i, 0) == quantResultIMD.atomicNums[j] && quantResultIMD.atomicNums[j] == decAtomicElements[k] && decBeams[k] == conditionCode && decTypes[k] == 3)
                            {
                                LOGGER.info("Set Rate using Trapezoid Baseline Subtraction TBS Element: {} z: {} rate: {} uncertainty: {}",
                                        AtomicElement.getElementByAtomicNum(decAtomicElements[k]).symbol,
                                        decAtomicElements[k],
                                        tbsRates.getDouble(i, 1),
                                        tbsRates.getFloat(i, 2));
                                quantResultIMD.setDeconvolvedIntensityValue(decAtomicElements[k], (float) tbsRates.getDouble(i, 1), tbsRates.getFloat(i, 2));
                            }
                        }
                    }
                }
            }
        }
        return quantResultIMD;
    }

    /**
     * Replaces each rate with the sum over all rows of rate_j × M(adjZ, contribZ). A missing entry
     * defaults to 1 on the diagonal and 0 elsewhere. Example: element A rate 50 and element B rate
     * 100 with M(A,B) = -0.3 give A = 50 - 30 = 20. A null matrix leaves the rates unchanged.
     */
    private static void performInterelementCorrectionsOnTBSRates(ZByZMatrix tbsDeconvolutionMatrixMap, ArrayTable tbsRates)
    {
        if (tbsDeconvolutionMatrixMap == null)
        {
            return;
        }

        // Results are collected in a map and written only after every sum is done, so each
        // correction uses the original rates rather than rates already corrected in this pass.
        Map<Integer, Double> tbsDeconvolvedRates = new HashMap<Integer, Double>();

        for (int i = 0; i < tbsRates.rows(); i++)
        {
            int adjZ = tbsRates.getInt(i, 0);
            double adjRate = 0.d;

            for (int j = 0; j < tbsRates.rows(); j++)
            {
                int contribZ = tbsRates.getInt(j, 0);

                double interElementFactor = tbsDeconvolutionMatrixMap.get(adjZ, contribZ, (adjZ == contribZ) ? 1.0d : 0.0d); //an element without a matrix entry contributes fully to itself

                if (interElementFactor != 0)
                {
                    adjRate += tbsRates.getDouble(j, 1) * interElementFactor;
                    LOGGER.info("TBS Deconvolution Element: {}->{} {} i: {} j: {}", AtomicElement.getElementByAtomicNum(contribZ).symbol, AtomicElement.getElementByAtomicNum(adjZ).symbol, tbsDeconvolutionMatrixMap.get(adjZ, contribZ, 1.0d), i, j);
                }
            }

            // A zero result is not stored, so that row keeps its uncorrected rate.
            if (adjRate != 0)
            {
                tbsDeconvolvedRates.put(adjZ, adjRate);
            }
        }

        for (Integer z : tbsDeconvolvedRates.keySet())
        {
            // The row is located by searching column 0 for z. A negative result means no row was
            // found, and nothing is written.
            int row = tbsRates.binarySearch(0, z);

            if (row >= 0)
            {
                double adjRate = tbsDeconvolvedRates.get(z);
                LOGGER.info("TBS Deconvolution Element: {} Net: {} Adj: {}", AtomicElement.getElementByAtomicNum(z).symbol, tbsRates.getDouble(row, 1), adjRate);
                tbsRates.setDouble(row, 1, adjRate);
            }
        }
    }

    /**
     * For each element with a factor on this beam, percent = elRate / leRate × factor + offset,
     * where leRate is the rate of atomic number MINING_XRFFUNK_LE_Z. Example: 200 / 1000 × 50 =
     * 10, plus 0.5 offset gives 10.5. The uncertainty combines the relative rate errors in
     * quadrature and is computed before the offset is added: errors 20 and 50 give 10 × sqrt(0.01
     * + 0.0025) ≈ 1.118.
     */
    public static XRFQuantResult performComptonNormCalc(List<ComptonCalibrationFactors> comptonFactors, XRFQuantResult quantResult, int conditionCode)
    {
        int numComptonFactors = (comptonFactors != null) ? comptonFactors.size() : 0;

        if (numComptonFactors > 0)
        {
            for (int z : quantResult.getAtomicNums())
            {
                for (ComptonCalibrationFactors factor : comptonFactors)
                {
                    AtomicElement element = AtomicElement.getElementBySymbol(factor.getElement());
                    // Factor beams are 1-based and conditionCode is 0-based, hence the +1. The
                    // break keeps only the first matching factor for each element.
                    if (z == element.atomicNumber && conditionCode + 1 == factor.getBeam()) //Compton factor beams are 1 based
                    {
                        float elRate = quantResult.getDeconvolvedRateValue(z);
                        float elRateUncert = quantResult.getDeconvolvedRateUncertaintyValue(z);
                        float leRate = quantResult.getDeconvolvedRateValue(MINING_XRFFUNK_LE_Z);
                        float leRateUncert = quantResult.getDeconvolvedRateUncertaintyValue(MINING_XRFFUNK_LE_Z);
                        float percent = (elRate / leRate) * (float) factor.getFactor();
                        float uncertainty = Math.abs(percent) * (float) Math.sqrt(elRateUncert * elRateUncert / elRate / elRate + leRateUncert * leRateUncert / leRate / leRate);

                        percent += (float) factor.getOffset();

                        quantResult.setPercentValue(z, percent, uncertainty);
                        LOGGER.info("Compton norm calc El: {}, beam: {}, elRate: {}, LE: {}, factor: {}, offset: {} percent: {}, uncertainty: {}",
                                z,
                                factor.getBeam(),
                                elRate,
                                leRate,
                                factor.getFactor(),
                                factor.getOffset(),
                                percent,
                                uncertainty);
                        break;
                    }
                }
            }

            // Every element's deconvolved rate is cleared, including the LE element and elements
            // without a factor, so the rates are no longer available after this call.
            for (int z : quantResult.getAtomicNums())
            {
                quantResult.setDeconvolvedIntensityValue(z, 0.0f, 0.0f); //Set to zero after for loop to avoid confusing ordering issues with multiple beams and moving them to zero first
            }
        }

        return quantResult;
    }

    /**
     * Moves the percents of the beam's light elements into a single Hydrogen row and marks it with
     * type bit 0x10. The uncertainties are combined in quadrature: 3 ± 0.3 and 4 ± 0.4 give 7 ±
     * 0.5. When the lumped sum is not positive, the rows are still deleted but no Hydrogen row is
     * added. A null config leaves the table unchanged.
     */
    public static void createLEBasket(FPConfigFile fpConfig, EmpiricalResultTable resultTable, int beam)
    {
        //load LE elements from fpConfig and lump them together into hydrogen.
        if (fpConfig != null)
        {
            Set<AtomicElement> lightElements = EnumSet.noneOf(AtomicElement.class);
            lightElements.addAll(fpConfig.getLEElements(beam));

            float leSum = 0;
            float leUncertainty = 0;

            for (int i = 0; i < resultTable.mTable.rows(); i++)
            {
                AtomicElement atomicElement = resultTable.getElement(i);
                if (lightElements.contains(atomicElement))
                {
                    leSum += resultTable.getPercent(i);
                    float uncertainty = resultTable.getStdUncertaninty(i);
                    leUncertainty += uncertainty * uncertainty;
                    resultTable.deleteRow(i);
                    // Deleting row i shifts the following rows up, so i is stepped back to examine
                    // the row that moved into position i.
                    i--;
                }
            }

            leUncertainty = (float) Math.sqrt(leUncertainty);
            if (leSum > 0)
            {
                int row = resultTable.set(AtomicElement.Hydrogen, leSum, leUncertainty);
                int type = resultTable.getType(row);
                type = type | 0x10;
                resultTable.setType(row, type);
            }
        }
    }

    /**
     * Maps each known bit of the new type layout to its legacy bit; bits outside this mapping,
     * such as 0x1, are dropped. Example: 0x10 | 4 = 0x14 maps to 8 | 1 = 9, and fromLegacyType(9)
     * returns 0x14.
     */
    private static int toLegacyType(int newType)
    {
        int legacyType = 0;

        if ((newType & 2) > 0)
        {
            legacyType |= 0x800000;
        }
        if ((newType & 4) > 0)
        {
            legacyType |= 1;
        }
        if ((newType & 8) > 0)
        {
            legacyType |= 2;
        }
        if ((newType & 0x10) > 0)
        {
            legacyType |= 8;
        }
        if ((newType & 0x20) > 0)
        {
            legacyType |= 0x10;
        }
        if ((newType & 0x40) > 0)
        {
            legacyType |= 0x20;
        }
        if ((newType & 0x80) > 0)
        {
            legacyType |= 0x40;
        }

        return legacyType;
    }

    /**
     * Builds the table from percent, uncertainty and atomic number, then sets a legacy type on
     * each row whose source type is non-zero. When an atomic number repeats, the last non-zero
     * type given for it is applied. A null list returns null; an empty list builds an empty table.
     */
    public static EmpiricalResultTable createEmpiricalResultTable(List<IChemInfo> chemInfoList)
    {
        if (chemInfoList == null)
        {
            return null;
        }
        int[] atomicNum = new int[chemInfoList.size()];
        float[] percent = new float[chemInfoList.size()];
        float[] percentStdUncertainty = new float[chemInfoList.size()];
        Map<Integer, Integer> typesByZ = new HashMap<>();
        int index = 0;
        for (IChemInfo info : chemInfoList)
        {
            percent[index] = (float) info.getPercent();
            percentStdUncertainty[index] = (float) info.getUncertainty();
            atomicNum[index++] = info.getAtomicNumber();
            if (info.getType() != 0)
            {
                typesByZ.put(info.getAtomicNumber(), info.getType());
            }
        }

        EmpiricalResultTable table = new EmpiricalResultTable(atomicNum, percent, percentStdUncertainty);

        for (Map.Entry<Integer, Integer> entry : typesByZ.entrySet())
        {
            int z = entry.getKey();
            int row = table.getRow(z);
            if (row >= 0)
            {
                int newType = entry.getValue();
                table.setType(row, toLegacyType(newType));
            }
        }


        return table;
    }

    /**
     * Inverse of toLegacyType for the seven mapped bits; any other legacy bit is dropped.
     */
    private static int fromLegacyType(int legacyType)
    {
        int newType = 0;
        if ((legacyType & 0x800000) > 0)
        {
            newType |= 2;
        }
        if ((legacyType & 1) > 0)
        {
            newType |= 4;
        }
        if ((legacyType & 2) > 0)
        {
            newType |= 8;
        }
        if ((legacyType & 8) > 0)
        {
            newType |= 0x10;
        }
        if ((legacyType & 0x10) > 0)
        {
            newType |= 0x20;
        }
        if ((legacyType & 0x20) > 0)
        {
            newType |= 0x40;
        }
        if ((legacyType & 0x40) > 0)
        {
            newType |= 0x80;
        }
        return newType;
    }

    /**
     * Copies each table row into a ChemInfo in row order, converting legacy type bits only when
     * asked. A null table gives an empty list.
     */
    public static List<IChemInfo> chemInfoListFromCurveResults(EmpiricalResultTable table, boolean shouldConvertElementType)
    {
        List<IChemInfo> chemInfoList = new ArrayList<>();
        int numEmpiricalResults = (table != null) ? table.size() : 0;

        for (int i = 0; i < numEmpiricalResults; i++)
        {
            ChemInfo chemInfo = new ChemInfo();
            chemInfo.setAtomicNumber(table.getElement(i).atomicNumber);
            chemInfo.setPercent(table.getPercent(i));
            chemInfo.setUncertainty(table.getStdUncertaninty(i));
            int type = shouldConvertElementType ? fromLegacyType(table.getType(i)) : table.getType(i);
            chemInfo.setType(type);
            chemInfoList.add(chemInfo);
        }

        return chemInfoList;
    }


    /**
     * The first beam not using Compton normalization becomes the key, and each later such beam is
     * put under that same key, so only the last one remains. Example: beams A (Compton), B, C, D
     * give {B: D}. If the first name found is empty, the next beam takes over as the key. A null
     * config returns an empty map.
     */
    public static Map<String, String> getLinkedBeamSettings(FPConfigFile fpConfig, List<com.jalradex.ngdata.BeamSettings> beamSettings)
    {
        Map<String, String> retval = new HashMap<>();

        if (fpConfig != null)
        {
            String midVoltageName = null;
            for (int i = 0; i < beamSettings.size(); i++)
            {
                // If this beam uses Compton Normalization then its not part of the linked beams
                if (!fpConfig.getBeamUsesComptonNormalization(i))
                {
                    com.jalradex.ngdata.BeamSettings settings = beamSettings.get(i);
                    if (StringUtils.isEmptyString(midVoltageName))
                    {
                        midVoltageName = settings.getName();
                    }
                    else
                    {
                        retval.put(midVoltageName, settings.getName());
                    }
                }
            }
        }

        return retval;
    }
}
