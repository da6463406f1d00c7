/*
 * A mutable x/y point paired with the standard it was built for.
 */
package com.jalradex.common;

import com.jalradex.ngdata.model.IStandard;

public class XYPoint
{
    public IStandard ngxStandard;
    public double x;
    public double y;

    public XYPoint(IStandard ngxStandard, double x, double y)
    {
        this.ngxStandard = ngxStandard;
        this.x = x;
        this.y = y;

    }
}
