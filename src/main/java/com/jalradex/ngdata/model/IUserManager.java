/*
 * Tracks the logged-in user, checks permissions, and logs users in by name or email, returning an
 * int.
 */
package com.jalradex.ngdata.model;

public interface IUserManager
{
	boolean isUserLoggedIn();

	IUser getCurrentUser();

	boolean doesUserHavePermission(String permission) throws Exception;

	int loginUserByUserName(String userName, String password) throws Exception;

	int loginUserByEmail(String email, String password) throws Exception;

	void updateUserDisclaimer(int state);
}
