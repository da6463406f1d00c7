/*
 * A log entry that ties a user, an action code and sub-actions to a test id and timestamps; the
 * time zone is its only setter.
 */
package com.jalradex.ngdata.model;

import com.jalradex.SubAction;

import java.util.ArrayList;

public interface ITransactionLog
{
	int getLogId();

	long getTimestamp();

	int getTestId();

	long getTestTimestamp();

	String getUser();

	String getUserType();

	int getAction();

	void setTimeZone(String timeZone);

	String getTimeZone();

	String getOrigin();

	ArrayList<SubAction> getSubActions();
}
