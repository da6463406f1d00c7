/*
 * Plain data holder with one public string field and no behavior.
 */
package com.jalradex.common;

public final class IsAlive {

	public String libzUnitUniqueIdentifier;
}
