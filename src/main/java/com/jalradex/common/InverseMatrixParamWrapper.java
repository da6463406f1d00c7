/*
 * Wraps an InverseMatrixParams with a valid flag and pending region bounds: setMin and setMax only
 * stage values, getTableMin and getTableMax prefer staged values over the params, and setValid
 * writes any staged bound into the params and clears it.
 */
package com.jalradex.common;

import com.jalradex.ngdata.InverseMatrixParams;

class InverseMatrixParamWrapper {

	private boolean mValid = false;
	private InverseMatrixParams mParam;
	//pending min/max, written to the params on setValid()
	private Double mRegionMin = null;
	private Double mRegionMax = null;

	InverseMatrixParamWrapper(InverseMatrixParams param) {
		mParam = param;
	}

	/**
	 * For example, after setMin(2.5) getTableMin returns 2.5 while the params keep their old
	 * minimum until this call.
	 */
	public void setValid() {
		mValid = true;
		if(mRegionMin != null) {
			mParam.setRegionMin(mRegionMin);
			mRegionMin = null;
		}
		if(mRegionMax != null) {
			mParam.setRegionMax(mRegionMax);
			mRegionMax = null;
		}
	}

	public void setMax(double max) {
		mRegionMax = max;
	}

	public void setMin(double min) {
		mRegionMin = min;
	}

	public double getTableMin() {
		return mRegionMin == null ? mParam.getRegionMin() : mRegionMin;
	}

	public double getTableMax() {
		return mRegionMax == null ? mParam.getRegionMax() : mRegionMax;
	}

	public void setChanged() {
		mValid = false;
	}

	public boolean isValid() {
		return mValid;
	}

	public InverseMatrixParams getParams() {
		return mParam;
	}

	public void setParam(InverseMatrixParams param) {
		mParam = param;

	}
}
