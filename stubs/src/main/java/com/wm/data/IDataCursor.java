/*
 * Stand-in for webMethods Integration Server: a cursor over the entries of an IData.
 */
package com.wm.data;

import java.util.Iterator;
import java.util.Map;

public class IDataCursor {

	final IData data;
	private Iterator<Map.Entry<String, Object>> entries;
	private Map.Entry<String, Object> current;

	IDataCursor(IData data) {
		this.data = data;
	}

	public boolean next() {
		if (entries == null) {
			entries = data.values.entrySet().iterator();
		}
		current = entries.hasNext() ? entries.next() : null;
		return current != null;
	}

	public String getKey() {
		return current.getKey();
	}

	public Object getValue() {
		return current.getValue();
	}

	public void destroy() {
		entries = null;
		current = null;
	}
}
