/*
 * Pairs a name, an element and an untyped curve object. toString prints the element symbol
 * followed by the controller's concentration range text for that curve.
 */
package com.jalradex.common;

import com.jalradex.AtomicElement;
import com.jalradex.interfaces.RegionManagementControllerInterface;

public class IRCurveWrapper
{
    public String mName;
    public AtomicElement mElement;
    public Object mIRCurve;
    private final RegionManagementControllerInterface mController;

    public IRCurveWrapper(RegionManagementControllerInterface controller)
    {
        mController = controller;
    }

    @Override
    public String toString()
    {
        // Expects mElement to be set first; otherwise reading its symbol throws a
        // NullPointerException.
        return String.format("%s %s", mElement.symbol, mController.getConcentrationRangeString(mIRCurve));
    }
}
