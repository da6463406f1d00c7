/*
 * Plain holder pairing an element and a line type string with min and max bounds.
 */
package com.jalradex.common;

import com.jalradex.AtomicElement;

public class ThicknessRegionLine {

    public AtomicElement element;
    public String lineType;
    public double min;
    public double max;

}
