/*
 * Keeps a selector field with a single list of options. The setter marks the option whose name
 * matches the text case-insensitively and clears the previously selected one. Text that matches no
 * option, or that arrives when there are no options, is stored as the archived value and the
 * option list is emptied.
 */
package com.jalradex.ngdata;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class SmartSelectorTestInfoField extends SelectorTestInfoField
{
	/**
	 * Package-private, unlike the container field's TYPE, and returned by getType.
	 */
	static final String TYPE = "SmartSelector";
	public SmartSelectorTestInfoField( String name, boolean persistIfModified, boolean required )
	{
		super( name, persistIfModified, required );
	}

	public SmartSelectorTestInfoField( SmartSelectorTestInfoField copy )
	{
		super( copy );
	}



	@Override
	public  void setTestInfoFieldValue( String value )
	{
		// This check ignores case, like the selection loop below. A value that matches no option
		// is archived here.
		if ( mOptions == null || mOptions.isEmpty() || ( !StringUtils.isEmpty( value ) && mOptions.stream().noneMatch(existed -> value.equalsIgnoreCase( existed.getName() ) ) ))
		{
			mArchivedValue = value;
			mOptions = new Vector<>();
			return;
		}

		//none selected
		mArchivedValue = null;

		// An empty or null value passes the guard above and clears every option, leaving no
		// archived value.
		if ( StringUtils.isEmpty( value ) )
		{
			if ( mOptions != null )
			{
				for ( SelectorOptionValue  optionValue : mOptions )
				{
					optionValue.setIsSelected( false);
				}
			}
			return;
		}

		if ( mOptions != null )
		{
			boolean valueSet = false;
			SelectorOptionValue previouslySelectedOptionValue = null;

			for ( SelectorOptionValue  optionValue : mOptions )
			{
				if ( value.equalsIgnoreCase( optionValue.getName() ))
				{
					optionValue.setIsSelected( true );
					valueSet = true;

				}
				else if ( optionValue.isSelected() )
				{
					previouslySelectedOptionValue = optionValue;
				}
			}

			if ( !valueSet )// option value not found, so archive it
			{
				mArchivedValue = value;
			}
			else//old selected value found and deselect it
			{
				if ( previouslySelectedOptionValue != null )
				{
					previouslySelectedOptionValue.setIsSelected( false);
				}
			}
		}

		// Replacing mOptions with an empty vector means any later call hits the guard and archives
		// its text.
		if ( !StringUtils.isEmpty( mArchivedValue ))
		{
			mOptions = new Vector<>();
		}
	}




	@Override
	public String getType() {
		return TYPE;
	}
}
