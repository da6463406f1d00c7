/*
 * Data holder with a single public map from string keys to string arrays.
 */
package com.jalradex.utils;

import java.util.HashMap;

public class ExcludedStandards {
	public HashMap<String,String[]> ExcludedStandards;
}
