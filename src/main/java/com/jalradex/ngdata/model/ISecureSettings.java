/*
 * Reads settings by integer key and writes them one at a time or as a map.
 */
package com.jalradex.ngdata.model;

import java.util.Map;

public interface ISecureSettings
{
	String getSecureSetting(int settingKey);

	void setSecureSettings(Map<Integer, String> settings) throws Exception;

	void setSecureSetting(int key, String value) throws Exception;
}
