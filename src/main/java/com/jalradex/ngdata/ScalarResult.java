/*
 * Holds a named double value with a mapped flag and converts it to and from a generic result item
 * tagged with the ScalarResult ordinal, keeping the value in DValue1 and the flag as 1 or 0 in
 * IValue1.
 */
package com.jalradex.ngdata;

import com.jalradex.ngdata.model.IResultItem;

public class ScalarResult {

    private final String mScalarName;
    private final double mValue;
    private final boolean mIsMapped;

    public ScalarResult(String name,double value, boolean isMapped) {
        mScalarName = name;
        mValue = value;
        mIsMapped = isMapped;
    }

    public String getScalarName(){
        return mScalarName;
    }
    public double getValue(){
        return mValue;
    }
    public boolean isMapped(){
        return mIsMapped;
    }

    public IResultItem toResultItem(){
        int fpMatchType = NIRResultItemType.ScalarResult.ordinal();
        ResultItem item = new ResultItem(fpMatchType,mScalarName);
        item.setDValue1(mValue);
        item.setIValue1(mIsMapped?1 : 0);
        return item;
    }

    /**
     * Returns null for items of any other type. Any non-zero IValue1 reads as mapped, so an
     * IValue1 of 2 gives true.
     */
    public static ScalarResult fromResultItem(IResultItem item){
        int fpMatchType = NIRResultItemType.ScalarResult.ordinal();
        if(item.getType() == fpMatchType){
            return new ScalarResult(item.getName(),item.getDValue1(), item.getIValue1() != 0);
        }
        else return null;
    }
}
