/*
 * Setters configure a formatter, and format then turns the chemistry results into a list of
 * IFormattedChemResult rows. format takes no arguments, so the setters are how a caller supplies
 * its inputs, and they are called before it. Many setters take the same values that
 * IDisplaySettings returns, so a caller can copy the settings across one by one.
 */
package com.jalradex.ngdata.model;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.ElementSortOrder;
import com.jalradex.OxideCompound;

import java.util.List;
import java.util.Map;

public interface IChemResultsFormatter
{
    void setIsAdvancedLoggingEnabled(boolean isEnabled);

    void setApplicationType(ApplicationType type);

    void setChemistryResults(List<IChemInfo> chemistryResults);

    void setGrade(IGrade grade);

    void setIsAverage(boolean isAverage);

    /**
     * Matches IDisplaySettings.isShowNonDetectsEnabled, and setShowChemLessLODAsND matches
     * isShowChemLessLodAsNdEnabled.
     */
    void setShowNonDetectedElements(boolean display);

    void setShowChemLessLODAsND(boolean showChemLessLODAsND);

    /**
     * Takes the same float as IDisplaySettings.getDisplaySigma, and setLodSigma likewise takes
     * getLodSigma.
     */
    void setDisplaySigma(float sigma);

    void setLodSigma(float sigma);

    void setActiveFormulas(List<? extends IFormula> activeFormulas);

    /**
     * Uses the same map type as IDisplaySettings.getOxides, which maps each element to its oxide
     * compound.
     */
    void setOxides(Map<AtomicElement, OxideCompound> oxideCompoundMap);

    void setPreferredElements(List<AtomicElement> preferredElements);

    void setSortOrder(ElementSortOrder elementSortOrder);

    void setDisplayUnit(String displayUnit);

    void setPrecision(int precision);

    void setLeEstimationEnabled(boolean isEnabled);

    void setDisplayNominalChemEnabled(boolean isEnabled);

    void setRenormalize(boolean renormalize);

    void setShowUnits(boolean showUnits);

    void setShowUncertaintyPlusMinus(boolean show);

    void setBeamCondition(int condition);

    void setNumSpectra(int numSpectra);

    void setUseSettingsInTest(boolean useSettingsInTest);

    void setNeedToShowActualValue(boolean needToShowActualValue);

    /**
     * Rows can stand for elements, formulas or oxides, which the isFormula, isOxide and
     * isRawElement flags on each result tell apart.
     */
    List<IFormattedChemResult> format();

    
}
