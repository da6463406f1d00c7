/*
 * Immutable pairing of a result's UUID with its test number.
 */
package com.jalradex.common;

import java.util.UUID;

public class ResultInfoObj
{
	public final UUID resultID;
	public final long testNum;

	public ResultInfoObj(UUID resId, long num)
	{
		resultID = resId;
		testNum = num;
	}
}
