/*
 * Plain holder that pairs a curve object with the element number, symbol, priority and
 * concentration text given to its constructor.
 */
package com.jalradex.uimodel;

// holds a curve with its element, priority and concentration label
public class RegionCurveObj {
    public Object mCurve;
    public int mAtomicNum;
    public String mAtomicSymbol;
    public int mPriority;
    public String mConcentration;
    public RegionCurveObj (Object curve, int atomicNum, String atomicSymbol, int priority, String concentration) {
        mCurve = curve;
        mAtomicNum = atomicNum;
        mAtomicSymbol = atomicSymbol;
        mPriority = priority;
        mConcentration = concentration;
    }

    @Override
    public String toString() {
        // Joins symbol, priority and concentration with spaces; for example, "Fe", 2 and "0.5"
        // give "Fe 2 0.5".
        return String.format("%s %d %s", mAtomicSymbol, mPriority,mConcentration);
    }
}
