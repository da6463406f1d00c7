/*
 * A test information field holding free text that can step itself forward. autoIncrement adds the
 * configured step to a purely numeric value or to the number after the last hyphen; otherwise it
 * appends a hyphen and the step. Options, containers and value type do not apply to this kind and
 * come back null.
 */
package com.jalradex.ngdata;

import com.jalradex.ngdata.model.ISelectorOptionValue;
import com.jalradex.ngdata.model.ISmartSelectorContainer;

import java.text.DecimalFormat;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreeFormTestInfoField extends TestInfoField
{
	private static final Logger LOGGER = LoggerFactory.getLogger(FreeFormTestInfoField.class.getSimpleName());

	/**
	 * Matches unsigned decimals such as 12, 12., 12.5 or .5; signs and exponents do not match.
	 */
	private static final String DECIMAL_PATTERN = "^(\\d+\\.?\\d*|\\.\\d+)$";
    private static final String TYPE = "FreeForm";
	
    /**
     * Shared by every instance; each constructor caps it at three fraction digits, so 8.0 prints
     * as 8 and 1.25 as 1.25.
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#");
	
    private String mValue;
	private float mAutoIncrementValue;
	

	public FreeFormTestInfoField(String fieldName, boolean autoIncrement,
			float autoIncrementValue, boolean persistIfModified, boolean required)
	{
		super(fieldName, autoIncrement, persistIfModified, required);
        mValue = null;
		mAutoIncrementValue = autoIncrementValue;
		
		DECIMAL_FORMAT.setMaximumFractionDigits(3);
	}
	
	public FreeFormTestInfoField(String fieldName, boolean autoIncrement, boolean persistIfModified, boolean required)
	{
		this(fieldName, autoIncrement, 1, persistIfModified, required);
	}

    public FreeFormTestInfoField(FreeFormTestInfoField toCopy){
        super(toCopy);

        this.mValue = toCopy.mValue;
        this.mAutoIncrementValue = toCopy.mAutoIncrementValue;
    }

	@Override
	public String getTestInfoFieldValue()
	{
		return ((mValue != null) ? mValue : "");
	}

	@Override
	public void setTestInfoFieldValue (String value)
	{
		mValue = value;
	}

	@Override
	public boolean autoIncrement() 
	{
		// Returns false and leaves the value alone when auto-increment is off or the value is null
		// or empty.
		final boolean canIncrement = (getAutoIncrement() && StringUtils.isNotEmpty(mValue));
		
		if (canIncrement)
		{
			int hyphenIndex;

			if (mValue.matches(DECIMAL_PATTERN))
			{
				final double value = Double.parseDouble(mValue);
				// Whole value numeric: with a step of 1, 7 becomes 8 and 2.5 becomes 3.5.
				mValue = DECIMAL_FORMAT.format(value + this.getAutoIncrementValue());
			}
			else if ((hyphenIndex = mValue.lastIndexOf ('-')) == -1)
			{
				// No hyphen: ABC becomes ABC-1 for a step of 1.
				mValue = mValue + "-" + DECIMAL_FORMAT.format(mAutoIncrementValue);
			}
			else
			{
				final String partialString = mValue.substring(hyphenIndex + 1);
				if (StringUtils.isEmpty(partialString) || (!(partialString.matches(DECIMAL_PATTERN))))
				{
					// Text after the last hyphen is empty or not numeric: A-B becomes A-B-1 and A-
					// becomes A--1.
					mValue = mValue + "-" + DECIMAL_FORMAT.format(mAutoIncrementValue);
				}
				else
				{
					// Numeric tail: A-7 becomes A-8, and -5, whose hyphen is at index 0, becomes
					// -6.
					final float numericalValue = Float.parseFloat(partialString);
					mValue = mValue.substring(0, hyphenIndex)
							+ '-'
							+ DECIMAL_FORMAT.format(numericalValue
									+ mAutoIncrementValue);
				}
			}
		}
		
		return canIncrement;
	}
	
	@Override
	public void setAutoIncrementValue(float autoIncrementValue)
	{
		mAutoIncrementValue = autoIncrementValue;
	}

	@Override
	public float getAutoIncrementValue()
	{
		return mAutoIncrementValue;
	}

	@Override
	public Vector<? extends ISelectorOptionValue> getOptions() {
		return null;
	}

	@Override
	public Vector<? extends ISmartSelectorContainer> getContainers() {
		return null;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public void setTestInfoFieldValueType(Integer valueType) {

	}

	@Override
	public Integer getTestInfoFieldValueType() {
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if(!super.equals(o)){
			return false;
		}

		FreeFormTestInfoField that = (FreeFormTestInfoField) o;

		// Only the superclass state and the text value take part; the step is ignored.
		return  (mValue != null) ? mValue.equals(that.mValue) : (that.mValue == null);

	}

	@Override
	public int hashCode() {
		int hash = super.hashCode();
		hash = 32 * hash + (mValue != null ? mValue.hashCode() : 0);
		return hash;
	}
}
