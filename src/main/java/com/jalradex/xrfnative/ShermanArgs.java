/*
 * Bundles an inverse-matrix id, a beam id and a quant result as one entry of the array given to
 * the native performSherman call; the ids are fixed at construction, only the result can be
 * replaced, and toString leaves the result out.
 */
package com.jalradex.xrfnative;

public class ShermanArgs {
    private int mIMDMatrixId;
    private int mBeamId;
    private XRFQuantResult mResult;
    
    public ShermanArgs(int imdMatrixId, int beamId, XRFQuantResult result) {
	this.mIMDMatrixId = imdMatrixId;
	this.mBeamId = beamId;
	this.mResult = result;
    }
    
    public String toString() {
	return "{imdMatrixId: " + mIMDMatrixId + ", beamId: " + mBeamId + "}";
    }
    
    public int getIMDMatrixId() {
	return mIMDMatrixId;
    }
    
    public int getBeamId() {
	return mBeamId;
    }
    
    public XRFQuantResult getQuantResult() {
	return mResult;
    }
    
    public void setQuantResult(XRFQuantResult quantResult) {
	this.mResult = quantResult;
    }
}
