/*
 * Read-only user display preferences, grouped into units and precision, grade matching, graphs and
 * chemistry, plus flags for live updates, large grade font, uncertainty, geolocation, saving on
 * abort and camera type. Many of these values line up with IChemResultsFormatter setters: unit,
 * precision, display and LOD sigma, preferred elements, sort order, oxides, non-detects,
 * less-than-LOD as ND, LE estimation, nominal chem, units and plus-minus uncertainty.
 */
package com.jalradex.ngdata.model;

import com.jalradex.AtomicElement;
import com.jalradex.CameraType;
import com.jalradex.ElementSortOrder;
import com.jalradex.OxideCompound;

import java.util.List;
import java.util.Map;

public interface IDisplaySettings {
    // units & precision
    String getDisplayUnit();
    int getPrecision();
    float getDisplaySigma();
    float getLodSigma();

    // grade match
    int getNumberDisplayedGrades();
    int getMinGradeMatchNumber();
    int getClosenessBestMatch();
    int getKaratPrecision();


    // graphs
    boolean isShowPlateIdEnabled();
    /**
     * Availability is reported apart from isShowPlateIdEnabled, so the user's choice and whether
     * plate ids exist are two separate answers.
     */
    boolean isPlateIdAvailable();

    // chem
    List<AtomicElement> getPreferredElements();
    ElementSortOrder getElementsSortOrder();
    Map<AtomicElement, OxideCompound> getOxides();
    boolean isShowNonDetectsEnabled();
    boolean isShowChemLessLodAsNdEnabled();
    boolean isLeEstimationEnabled();
    boolean isPercentMaskingEnabled();
    boolean isShowNominalChemEnabled();
    boolean isShowUnits();
    boolean isShowUncertaintyPlusMinus();
    boolean isShowOriginalFormulasEnabled();

    boolean isLiveUpdatesEnabled();
    boolean isShowLargeGradeFontEnabled();

    boolean isShowUncertaintyEnabled();
    boolean isShowGeolocationEnabled();
    boolean isSaveOnAbortEnabled();
    CameraType getCameraType();
    List<AtomicElement> getFixedElements();
    boolean isShowAllScalars();
    boolean isShowHqiMatchEnabled();  // HqiMatch
}
