/*
 * Maps the VNIR and SWIR ranges to numeric codes 1 and 2. The sum of the two codes stands for both
 * ranges together.
 */
package com.jalradex.ngdata;

public enum RangeSelector{
    VNIR(1),SWIR(2);

    private final int mCode;
    RangeSelector(int code){
        mCode = code;
    }

    public int getCode(){
        return mCode;
    }

    /**
     * Returns 1 + 2 = 3.
     */
    public static int getBothCode(){
        return VNIR.mCode+SWIR.mCode;
    }

    /**
     * Code 1 gives "VNIR", 3 gives "VNIR, SWIR", and any other unmatched code throws
     * IllegalArgumentException.
     */
    public static String getRangeString(int code){
        RangeSelector[] values = RangeSelector.values();
        for(RangeSelector selector : values){
            if(selector.getCode() == code){
                return String.valueOf(selector);
            }
        }

        if(code == RangeSelector.getBothCode()){
            return VNIR+", "+SWIR;
        }else{
            throw new IllegalArgumentException("Invalid code: "+code);
        }
    }

    /**
     * Matches only single ranges, so the combined code 3, like any unknown code, returns null.
     */
    public static RangeSelector getRangeSelectorForCode(int code){
        RangeSelector[] values = RangeSelector.values();
        for(RangeSelector selector : values){
            if(selector.getCode() == code){
                return selector;
            }
        }
        return null;
    }

}
