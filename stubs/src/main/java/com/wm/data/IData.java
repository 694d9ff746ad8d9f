/*
 * Stand-in for webMethods Integration Server: a pipeline document of keyed values.
 */
package com.wm.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class IData {

	final Map<String, Object> values = new LinkedHashMap<>();

	IData() {
	}

	public IDataCursor getCursor() {
		return new IDataCursor(this);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
