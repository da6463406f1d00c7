/*
 * Four test outcome states, plus a case-insensitive lookup by name that returns null when no state
 * matches.
 */
package com.jalradex;

public enum PassFailResult
{
	Inactive,
	Pass,
	Fail,
	Inconclusive;
	public static PassFailResult getPassFailResultByName(String name){
		PassFailResult passFailResult = null;
		for (PassFailResult result : values()){
			if (result.name().equalsIgnoreCase(name)){
				passFailResult = result;
				break;
			}
		}
		return passFailResult;
	}
}
