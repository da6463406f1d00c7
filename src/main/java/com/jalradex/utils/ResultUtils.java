/*
 * Supplies per-application defaults for showing results: the ordered list of chemical elements,
 * the fixed elements that lead that list, the display unit and the nSigma factor.
 * getDefaultChemElements builds its list from getAlloyElements or a fixed Residuals set. For
 * sulfidic corrosion it passes that list, with the one from getFixedElements, through
 * processFixedElements to move those elements to the front. getDisplayUnit picks a key into the
 * display settings unit map from the application type and model name, and falls back to the
 * controller's default unit. All methods are static and keep no state between calls.
 */
package com.jalradex.utils;

import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;
import com.jalradex.DisplaySettingsParams;
import com.jalradex.Unit;
import com.jalradex.interfaces.DisplaySettingsControllerInterface;
import com.jalradex.ngdata.model.IAnalysisResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ResultUtils {

    public static List<AtomicElement> getDefaultChemElements(ApplicationType appType) {
        List<AtomicElement> defaultChemElements;

        // A null appType throws NullPointerException here, because a switch on an enum
        // dereferences it. For sulfidic corrosion the alloy list is reordered in place: Silicon,
        // at index 2, is removed and put back at index 0, giving Silicon, Magnesium, Aluminum,
        // Titanium and so on.
        switch(appType) {
            case SulfidicCorrosion:
                defaultChemElements = getAlloyElements();
                List<AtomicElement> listFixedItems = getFixedElements(appType);
                processFixedElements(defaultChemElements, listFixedItems);
                break;
            case Residuals:
                // Arrays.asList gives a fixed-size list, so unlike the other branches this result
                // throws UnsupportedOperationException on add or remove.
                defaultChemElements = Arrays.asList(
                        AtomicElement.Chromium,
                        AtomicElement.Nickel,
                        AtomicElement.Copper,
                        AtomicElement.Vanadium,
                        AtomicElement.Niobium);
                break;
            default:
                defaultChemElements = getAlloyElements();
                break;
        }

        return defaultChemElements;
    }

    /**
     * Returns a new mutable list on each call: Silicon for sulfidic corrosion, Lead then
     * Lawrencium for lead paint, and null for every other type, which processFixedElements treats
     * as nothing to move.
     */
    public static List<AtomicElement> getFixedElements(ApplicationType appType) {
        if (appType == ApplicationType.SulfidicCorrosion) {
            List<AtomicElement> sulfidicCorrosionFixedElements = new ArrayList<>();
            sulfidicCorrosionFixedElements.add(AtomicElement.Silicon);
            return sulfidicCorrosionFixedElements;
        } else if (appType == ApplicationType.LeadPaint ) {
            List<AtomicElement> leadPaintFixedElements = new ArrayList<>();
            leadPaintFixedElements.add(AtomicElement.Lead);
            leadPaintFixedElements.add(AtomicElement.Lawrencium);
            return leadPaintFixedElements;
        }
        return null;
    }

    /**
     * Moves the fixed elements to the front of the list, removing any other occurrence of them.
     * @param elements the list to reorder
     * @param listFixedItems the elements to put first, may be null
     */
    private static void processFixedElements(List<AtomicElement> elements, List<AtomicElement> listFixedItems) {
        if (listFixedItems != null) {
            for (int p = 0; p < listFixedItems.size(); p++) {
                Iterator<AtomicElement> iter = elements.iterator();
                while (iter.hasNext()) {
                    AtomicElement element = iter.next();
                    // Elements match by atomic number, and every match is removed, not only the
                    // first, so the list must support Iterator.remove; the ArrayList from
                    // getAlloyElements does.
                    if (listFixedItems.get(p).atomicNumber == element.atomicNumber) {
                        iter.remove();
                    }
                }
            }
            // Fixed elements go in, in their own order, even if they were absent before, so the
            // list can grow; with Silicon already present its size stays the same.
            elements.addAll(0, listFixedItems);
        }
    }

    private static List<AtomicElement> getAlloyElements() {
        // A fresh ArrayList on each call lets callers reorder it without affecting later calls.
        List<AtomicElement> chemElements = new ArrayList<>(Arrays.asList(
                AtomicElement.Magnesium,
                AtomicElement.Aluminum,
                AtomicElement.Silicon,
                AtomicElement.Titanium,
                AtomicElement.Vanadium,
                AtomicElement.Chromium,
                AtomicElement.Manganese,
                AtomicElement.Iron,
                AtomicElement.Cobalt,
                AtomicElement.Nickel,
                AtomicElement.Copper,
                AtomicElement.Zinc,
                AtomicElement.Selenium,
                AtomicElement.Zirconium,
                AtomicElement.Niobium,
                AtomicElement.Molybdenum,
                AtomicElement.Silver,
                AtomicElement.Cadmium,
                AtomicElement.Tin,
                AtomicElement.Hafnium,
                AtomicElement.Tantalum,
                AtomicElement.Tungsten,
                AtomicElement.Rhenium,
                AtomicElement.Lead,
                AtomicElement.Bismuth,
                AtomicElement.Palladium,
                AtomicElement.Antimony,
                AtomicElement.Gold,
                AtomicElement.Phosphorus,
                AtomicElement.Sulfur,
                AtomicElement.Yttrium,
                AtomicElement.Ruthenium));
        return chemElements;
    }


    public static String getDisplayUnit(DisplaySettingsParams displaySettings, ApplicationType appType,
        String modelName, DisplaySettingsControllerInterface displaySettingsController) {
        String unitName = null, elem;

        // RoHS types share two map keys: the RohsAlloy name when the type is RohsAlloy or the
        // model is named "Alloy", otherwise the RohsPolymer name. Other types key the map by model
        // name, which may be null.
        if (appType == ApplicationType.RohsAlloy || appType == ApplicationType.RohsPolymer || appType == ApplicationType.Rohs) {
            if ((modelName != null && modelName.equals("Alloy")) || appType == ApplicationType.RohsAlloy) {
                elem = ApplicationType.RohsAlloy.name();
            } else {
                elem = ApplicationType.RohsPolymer.name();
            }
        } else {
            elem = modelName;
        }

        if (displaySettings.displayUnitsMap == null || !displaySettings.displayUnitsMap.containsKey(elem)) {
            unitName = displaySettingsController.getDefaultDisplayUnit(appType, elem); //get default
        } else {
            unitName = displaySettings.displayUnitsMap.get(elem); //else get from config
            // Model-based types use their own key's entry, then turn a known unit name into its
            // display string; an unknown name is returned unchanged.
            if (appType.isModelBasedType()) {
                if (unitName == null) {
                    unitName = displaySettingsController.getDefaultDisplayUnit(appType, elem);
                }
                Unit u = Unit.getUnitByName(unitName);
                if (u != null) {
                    unitName = u.mDisplayString;
                }
            } else {
                //take the unit from the first entry in the map
                String cfgName = displaySettings.displayUnitsMap.keySet().iterator().next();
                unitName = displaySettings.displayUnitsMap.get(cfgName);
                if (unitName == null) {
                    unitName = displaySettingsController.getDefaultDisplayUnit(appType, elem);
                }
            }
        }

        return unitName;
    }
    public static double getNsigma(IAnalysisResult analysisResult, boolean isOriginalFormulasEnabled, boolean isFinal) {
        // The result's own nSigma is used only when a result exists and original formulas are
        // enabled; otherwise the display settings value is looked up, and the result is passed
        // even when it is null.
        double nSigma =
                analysisResult != null && isOriginalFormulasEnabled ? analysisResult.getNSigma() : ResultExportUtil.getNSigmaFromDisplaySettings(analysisResult);

        //nSigma is always 0 for final lead paint output
        if (analysisResult != null && analysisResult.getType() == ApplicationType.LeadPaint && isFinal) {
            nSigma = 0;
        }

        return nSigma;
    }
}
