/*
 * Stand-in for webMethods Integration Server: the invoke-chain step that audits a service; enhanced by the agent.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;

import java.util.Iterator;

import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.EnhancedInstance;

public class AuditLogManager implements EnhancedInstance {

	private Object dynamicField;

	/**
	 * runs the rest of the invoke chain; a failure of the service goes into the status
	 */
	public void process(Iterator chain, BaseService baseService, IData pipeline, ServiceStatus status) {
		try {
			while (chain.hasNext()) {
				((Runnable) chain.next()).run();
			}
		} catch (RuntimeException e) {
			status.setException(e);
		}
	}

	public Object getSkyWalkingDynamicField() {
		return dynamicField;
	}

	public void setSkyWalkingDynamicField(Object value) {
		dynamicField = value;
	}
}
