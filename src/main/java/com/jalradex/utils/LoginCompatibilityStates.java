/*
 * Three possible outcomes of a login compatibility check.
 */
package com.jalradex.utils;

public enum LoginCompatibilityStates 
{
	COMPATIBLE,
	UPGRADE_REQUIRED,
	INCOMPATIBLE;
}
