/*
 * Stand-in for webMethods Integration Server: handles one HTTP request, running its service with the
 * request's header as the current one; enhanced by the agent.
 */
package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;

import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.EnhancedInstance;

public class HTTPDispatch implements EnhancedInstance {

	private final HttpHeader header;
	private final Runnable service;
	private Object dynamicField;

	public HTTPDispatch(HttpHeader header, Runnable service) {
		this.header = header;
		this.service = service;
	}

	public void handleRequest() {
		Service.setHttpRequestHeader(header);
		try {
			service.run();
		} finally {
			Service.setHttpRequestHeader(null);
		}
	}

	public Object getSkyWalkingDynamicField() {
		return dynamicField;
	}

	public void setSkyWalkingDynamicField(Object value) {
		dynamicField = value;
	}
}
