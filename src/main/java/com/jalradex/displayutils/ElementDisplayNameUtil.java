/*
 * Supplies per-application lookup maps from AtomicElement to a display name and to a description.
 * Only the LeadPaint application has maps, built once as Guava immutable maps when the class
 * loads.
 */
package com.jalradex.displayutils;

import com.google.common.collect.ImmutableMap;
import com.jalradex.ApplicationType;
import com.jalradex.AtomicElement;

import java.util.Map;

public class ElementDisplayNameUtil {

    private static ImmutableMap<AtomicElement, String> LEAD_PAINT_ELEMENT_DISPLAY_NAMES = new ImmutableMap.Builder<AtomicElement, String>()
            .put(AtomicElement.Fermium, "\u03B1")
            .put(AtomicElement.Mendelevium, "\u03B2")
            .put(AtomicElement.Nobelium, "\u03B3")
            .put(AtomicElement.Lawrencium, "Depth")
            .build();

    private static ImmutableMap<AtomicElement, String> LEAD_PAINT_ELEMENT_DESCRIPTIONS = new ImmutableMap.Builder<AtomicElement, String>()
            .put(AtomicElement.Fermium, "")
            .put(AtomicElement.Mendelevium, "")
            .put(AtomicElement.Nobelium, "")
            .put(AtomicElement.Lawrencium, "")
            .build();

    public static Map<AtomicElement, String> getElementDisplayNameMap(ApplicationType appType){
        if (appType == null){
            return null;
        }

        // Null and any application type other than LeadPaint both return null, so callers must
        // handle a missing map.
        switch (appType){
            case LeadPaint:
                return LEAD_PAINT_ELEMENT_DISPLAY_NAMES;

            default:
            return null;
        }
    }

    public static Map<AtomicElement, String> getElementDescriptionMap(ApplicationType appType){
        if (appType == null){
            return null;
        }

        // Same selection rule as the display-name lookup.
        switch (appType){
            case LeadPaint:
                return LEAD_PAINT_ELEMENT_DESCRIPTIONS;

            default:
            return null;
        }
    }
}
