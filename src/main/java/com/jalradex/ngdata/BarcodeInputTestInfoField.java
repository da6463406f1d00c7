/*
 * A free-form test-info field that reports type BarcodeInput and keeps its own value-type subtype
 * in mSubtype, which the copy constructor carries over; auto-increment values are ignored.
 */
package com.jalradex.ngdata;

public class BarcodeInputTestInfoField extends FreeFormTestInfoField {

	public static final String TYPE = "BarcodeInput";
	private Integer mSubtype;

	public BarcodeInputTestInfoField(String fieldName, boolean persistIfModified, boolean required) {
		super(fieldName, false, 0, persistIfModified, required);
	}
	
	public BarcodeInputTestInfoField(BarcodeInputTestInfoField copy) {
		super(copy);
		mSubtype = copy.mSubtype;
	}
	
	@Override
	public void setAutoIncrementValue(float autoIncrementValue) {
		// no-op. Unsupported on this subclass
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void setTestInfoFieldValueType(Integer valueType) {
		mSubtype = valueType;
	}

	@Override
	public Integer getTestInfoFieldValueType() {
		return mSubtype;
	}

}
