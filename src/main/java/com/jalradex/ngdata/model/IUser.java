/*
 * A user account record with an id, name, email, type, refresh token and disclaimer state.
 */
package com.jalradex.ngdata.model;

public interface IUser
{
	long getId();

	String getUserName();

	String getUserEmail();

	String getType();

	String getRefreshToken();

	int getDisclaimerState();
}
