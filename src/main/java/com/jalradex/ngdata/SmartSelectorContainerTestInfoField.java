/*
 * Keeps a selector field whose options are split across several containers, with one container
 * chosen by the value id of the linked field. setTestInfoFieldValue marks the matching option in
 * that container and clears the options of every other container. When no option can take the
 * value, it stores the raw text in mArchivedValue and empties the containers instead. The two
 * getters then read the first selected option, or the archived text when no container holds a
 * selection.
 */
package com.jalradex.ngdata;

import com.jalradex.ngdata.model.ISelectorOptionValue;
import com.jalradex.ngdata.model.ISmartSelectorContainer;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class SmartSelectorContainerTestInfoField extends SelectorTestInfoField
{
	public static final String TYPE = "SmartContainer";
	/**
	 * Starts as an empty vector. setContainers and the setter may swap in another vector, and
	 * getContainers hands out this same instance.
	 */
	private Vector<SmartSelectorContainer> mContainers = new Vector<SmartSelectorContainer>();

	public SmartSelectorContainerTestInfoField( String name, boolean persistIfModified, boolean required )
	{
		super( name, persistIfModified, required );
	}

	/**
	 * Builds a new SmartSelectorContainer from each container of the source, so the copy holds its
	 * own container objects in its own vector.
	 */
	SmartSelectorContainerTestInfoField( SmartSelectorContainerTestInfoField copy )
	{
		super( copy);
		for ( SmartSelectorContainer smartSelectorContainer :  copy.getContainers() )
		{
			mContainers.add( new SmartSelectorContainer( smartSelectorContainer ) );
		}
	}



	@Override
	public String getType()
	{
		return TYPE;
	}

	@Override
	public String getTestInfoFieldValue()
	{
		// Scans the containers in order and returns the name of the first selected option. With no
		// selection and no archived text the result is "", never null.
		if ( mContainers != null )
		{
			for (ISmartSelectorContainer containerOptions :  mContainers )
			{
				ISelectorOptionValue selectorOptionValue = containerOptions.getSelectedValue( );
				if ( selectorOptionValue != null)
				{
					return selectorOptionValue.getName();
				}
			}
		}

		return mArchivedValue != null ? mArchivedValue : "";
	}

	@Override
	public Long getTestInfoFieldValueId()
	{
		// Unlike the name getter, this has no archived fallback. Once a value is archived the
		// containers are emptied, so this returns null.
		if ( mContainers != null )
		{
			for (ISmartSelectorContainer containerOptions :  mContainers )
			{
				ISelectorOptionValue selectorOptionValue = containerOptions.getSelectedValue( );
				if ( selectorOptionValue != null )
				{
					return selectorOptionValue.getId();
				}
			}
		}

		return null;
	}

	//Set option as selected
	@Override
	public void setTestInfoFieldValue( String value )
	{
		// With no containers to choose from, any input, even null or "", is kept as the archived
		// value. An archived "" still makes hasArchivedValue true.
		if ( mContainers == null || mContainers.isEmpty() )
		{
			mArchivedValue = value;
			return;
		}

		//none selected
		mArchivedValue = null;
		if ( StringUtils.isEmpty( value ))
		{
			for ( SmartSelectorContainer container : mContainers )
			{
				Vector<SelectorOptionValue> values = container.getValues();
				if ( values != null )
				{
					for (SelectorOptionValue optionValue : values)
					{
						optionValue.setIsSelected(false);
					}
				}
			}
			return;
		}

		// The linked field's selected id decides which container must match by its id. Example:
		// with linked id 5 and containers 5 and 7, the option is selected in 5 and every option in
		// 7 is cleared.
		Long linkedValueId = null;
		if ( getLinkedField() != null )
		{
			linkedValueId = getLinkedField().getTestInfoFieldValueId();
		}

		boolean valueSet = false;
		SelectorOptionValue previouslySelectedOptionValue = null;
		for ( SmartSelectorContainer container : mContainers )
		{
			//container will be archived..
			if (linkedValueId == null)
			{
				//so archive the value
				mArchivedValue = value;
				break;
			}

			Vector<SelectorOptionValue> values = container.getValues();
			if ( values != null )
			{
				if ( container.getId() == linkedValueId.longValue() )
				{
					//our container
					for (SelectorOptionValue optionValue : values)
					{
						// Example: value "blue" against "Red" (selected) and "Blue" selects Blue
						// and remembers Red, which is then cleared below. Only the last remembered
						// option is cleared.
						if ( value.equalsIgnoreCase( optionValue.getName() ))
						{
							optionValue.setIsSelected(true);

							valueSet = true;
						}
						else//remember the old selection
						{
							if (optionValue.isSelected() )
							{
								previouslySelectedOptionValue = optionValue;
							}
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
				else //unselect
				{
					for (SelectorOptionValue optionValue : values)
					{
						optionValue.setIsSelected(false);
					}
				}
			}
		}

		// Emptying the containers here makes the getters fall back to the archived text.
		if ( !StringUtils.isEmpty( mArchivedValue ))
		{
			mContainers = new Vector<SmartSelectorContainer>();
		}
	}

	public void setContainers( Vector<SmartSelectorContainer> containers )
	{
		mContainers = containers;
	}

	@Override
	public Vector<SmartSelectorContainer> getContainers()
	{
		return mContainers;
	}

	@Override
	public boolean hasArchivedValue()
	{
		return mArchivedValue != null;
	}
}
