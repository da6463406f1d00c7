/*
 * Records one element's min and max bounds as mutable public fields.
 */
package com.jalradex.common;

import com.jalradex.AtomicElement;

public class GradeSpec {

    public AtomicElement element;
    public double min;
    public double max;
}
