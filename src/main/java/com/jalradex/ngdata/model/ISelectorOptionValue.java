/*
 * An option with an id and a name that can be marked selected.
 */
package com.jalradex.ngdata.model;

public interface ISelectorOptionValue
{
	long getId();

	String getName();

	boolean isSelected();
}
