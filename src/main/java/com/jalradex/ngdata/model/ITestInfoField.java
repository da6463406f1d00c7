/*
 * Describes a test info field: its name, type, order, requirement and auto-increment settings, its
 * current value, its selectable options or smart-selector containers, and a linked field.
 */
package com.jalradex.ngdata.model;

import com.jalradex.ApplicationType;

import java.util.Vector;

public interface ITestInfoField
{
	int getId();

	/**
	 * The boxed Long and Integer return types here can be null, unlike the primitive getters.
	 */
	Long getTestInfoFieldValueId();

	String getName();

	boolean isRequired();

	boolean getAutoIncrement();

	boolean getPersistentIfModified();

	String getTestInfoFieldValue();

	Integer getTestInfoFieldValueType();

	float getAutoIncrementValue();

	Vector<? extends ISelectorOptionValue> getOptions();

	Vector<? extends ISmartSelectorContainer> getContainers();

	String getType();

	ITestInfoField getLinkedField();

	ApplicationType getApplicationType();

	String getTemplateName();

	int getOrder();
}
