/*
 * Keeps a set of category flags packed into one int, where each constant is a distinct single bit,
 * and routes setting, clearing and testing through FlagUtil so one call can pass several bits ORed
 * together.
 */
package com.jalradex.ngdata;

import com.jalradex.FlagUtil;

public class FlagManager {

	public static final int UNDEFINED = 0;

	public static final int ELEMENTAL = 1 << 0;

	public static final int MINERALOGICAL = 1 << 1;

	public static final int MIXTURE = 1 << 2;

	public static final int ML_QUANTITATIVE = 1 << 3;

	public static final int ML_QUALITATIVE = 1 << 4;
	
    public static final int SPECTRUM_COLLECTOR = 1 << 5;

    public static final  int CALIBRATION = 1 << 6;

    public static final int IS_ENCRYPTED = 1 << 7;

	private int mFlags;

	public FlagManager(){
		// A new manager starts with no bits set.
		mFlags = UNDEFINED;
	}
	
	public void setFlag(int flag){
		mFlags = FlagUtil.setFlag(mFlags, flag);
	}
	
	public void clearFlag(int flag){
		mFlags = FlagUtil.removeFlag(mFlags, flag);
	}
	
	public boolean isFlagSet(int flag){
		return FlagUtil.isFlagSet(mFlags, flag);
	}

	/**
	 * Use this sparingly
	 * @return flags
	 */
	public int getFlags(){
		return mFlags;
	}
}
