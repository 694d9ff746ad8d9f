/*
 * Stand-in for webMethods Integration Server: the header fields of an HTTP request.
 */
package com.wm.net;

import java.util.Map;

public class HttpHeader {

	private final Map<String, String> fields;

	public HttpHeader(Map<String, String> fields) {
		this.fields = fields;
	}

	public String getFieldValue(String name) {
		return fields.get(name);
	}

	public Map<String, String> getFieldsMap() {
		return fields;
	}
}
