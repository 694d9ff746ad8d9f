/*
 * Stand-in for webMethods Integration Server: reads and writes a document's values through a cursor.
 */
package com.wm.data;

public class IDataUtil {

	public static String getString(IDataCursor cursor, String key) {
		Object value = cursor.data.values.get(key);
		return value instanceof String ? (String) value : null;
	}

	public static IData getIData(IDataCursor cursor, String key) {
		Object value = cursor.data.values.get(key);
		return value instanceof IData ? (IData) value : null;
	}

	public static void put(IDataCursor cursor, String key, Object value) {
		cursor.data.values.put(key, value);
	}
}
