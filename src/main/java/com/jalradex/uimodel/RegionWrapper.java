/*
 * Wraps an opaque region object with a display name fetched from the controller when built, for
 * use as a list or combo entry; equality and hash code follow the wrapped region.
 */
package com.jalradex.uimodel;

import com.jalradex.interfaces.CalCurvesControllerInterface;

public class RegionWrapper
{
    public final Object mRegion;
    public String mName = "";
    CalCurvesControllerInterface mController;
    public RegionWrapper(Object region, CalCurvesControllerInterface controller){
        mRegion = region;
        mController = controller;
        mName = controller.getRegionName(region);
    }

    @Override
    public String toString(){
        // An empty cached name falls back to asking the controller again.
        if (!mName.isEmpty())
            return mName;
        else{
            return mController.getRegionName(mRegion);
        }
    }

    @Override
    public int hashCode() {
        return mRegion.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RegionWrapper)
            return mRegion.equals(((RegionWrapper) obj).mRegion);
        return mRegion.equals(obj);
    }
}
