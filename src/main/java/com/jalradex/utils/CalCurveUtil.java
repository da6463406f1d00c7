/*
 * Builds JFreeChart interval markers that shade the range from min to max in translucent green
 * (alpha 64 of 255). Each marker carries a blue label inset 10 units on every side; createMarker
 * is the same with an empty label.
 */
package com.jalradex.utils;

import java.awt.Color;

import org.jfree.chart.plot.IntervalMarker;
import org.jfree.ui.RectangleInsets;

public final class CalCurveUtil {
    public static IntervalMarker createMarker(double min, double max) {
        return createIntervalMarker(min, max, "");
    }
    
    public static IntervalMarker createIntervalMarker(double min, double max, String label) {
        final IntervalMarker marker =
                new IntervalMarker(min, max);
        marker.setPaint(new Color(0, 255, 0, 64));
        marker.setLabel(label);
        marker.setLabelPaint(Color.blue);
        marker.setLabelOffset(new RectangleInsets(10, 10, 10, 10));
        return marker;
    }
}
