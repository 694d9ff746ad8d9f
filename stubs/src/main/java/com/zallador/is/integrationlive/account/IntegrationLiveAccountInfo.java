/*
 * Stand-in for webMethods Integration Server: one webMethods.io (Integration Live) account; enhanced by the agent.
 */
package com.zallador.is.integrationlive.account;

import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.EnhancedInstance;

public class IntegrationLiveAccountInfo implements EnhancedInstance {

	private final String alias;
	private final String iLiveURL;
	private final String username;
	private final String password;
	private final String tenantID;
	private final boolean enabled;
	private Object dynamicField;

	public IntegrationLiveAccountInfo(String alias, String iLiveURL, String username, String password, String tenantID,
			boolean enabled) {
		this.alias = alias;
		this.iLiveURL = iLiveURL;
		this.username = username;
		this.password = password;
		this.tenantID = tenantID;
		this.enabled = enabled;
	}

	public String getAlias() {
		return alias;
	}

	public String getiLiveURL() {
		return iLiveURL;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getTenantID() {
		return tenantID;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Object getSkyWalkingDynamicField() {
		return dynamicField;
	}

	public void setSkyWalkingDynamicField(Object value) {
		dynamicField = value;
	}
}
