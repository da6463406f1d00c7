/*
 * A named container of selector options that also exposes the selected option.
 */
package com.jalradex.ngdata.model;

import java.util.Vector;

public interface ISmartSelectorContainer
{
	long getId();

	String getName();

	Vector<? extends ISelectorOptionValue> getValues();

	ISelectorOptionValue getSelectedValue();
}
