/*
 * Returns a new instance on every getInstance call instead of sharing one.
 */
package com.jalradex.components;

import com.jalradex.UnitHttpClient;

public class XrfHttpClient extends UnitHttpClient {

	public static XrfHttpClient getInstance() {
		
		return new XrfHttpClient();
	}
}
