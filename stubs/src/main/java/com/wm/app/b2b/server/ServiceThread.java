/*
 * Stand-in for webMethods Integration Server: a service run on a thread of its own, prepared by init in the
 * caller and started by run on the new thread; enhanced by the agent.
 */
package com.wm.app.b2b.server;

import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.EnhancedInstance;

public class ServiceThread implements EnhancedInstance {

	private final Runnable service;
	private Object dynamicField;

	public ServiceThread(Runnable service) {
		this.service = service;
	}

	public void init() {
	}

	public void run() {
		service.run();
	}

	public Object getSkyWalkingDynamicField() {
		return dynamicField;
	}

	public void setSkyWalkingDynamicField(Object value) {
		dynamicField = value;
	}
}
