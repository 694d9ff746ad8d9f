/*
 * Stand-in for the Universal Messaging client: the properties of an event.
 */
package com.pcbsys.nirvana.client;

import java.util.HashMap;
import java.util.Map;

public class nEventProperties {

	private final Map<String, String> values = new HashMap<>();

	public void put(String key, String value) {
		values.put(key, value);
	}

	public String getString(String key) {
		return values.get(key);
	}
}
