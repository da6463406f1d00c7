/*
 * A named tag with an id, an enabled flag and a linked mode configuration id.
 */
package com.jalradex.ngdata.model;

public interface ITag
{
	int getId();

	String getName();

	void setName(String name);

	boolean isEnabled();

	int getModeConfigurationId();
}
