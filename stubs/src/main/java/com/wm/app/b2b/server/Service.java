/*
 * Stand-in for webMethods Integration Server: the header of the HTTP request that the current thread handles.
 */
package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;

public class Service {

	private static final ThreadLocal<HttpHeader> REQUEST_HEADER = new ThreadLocal<>();

	public static HttpHeader getHttpRequestHeader() {
		return REQUEST_HEADER.get();
	}

	public static void setHttpRequestHeader(HttpHeader header) {
		REQUEST_HEADER.set(header);
	}
}
