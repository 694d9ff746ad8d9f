/*
 * Stand-in for webMethods Integration Server: the state of the current thread's service invocation.
 */
package com.wm.app.b2b.server;

public class InvokeState {

	private static final ThreadLocal<InvokeState> CURRENT = new ThreadLocal<>();
	private final String tenantID;
	private final String customContextID;

	public InvokeState(String tenantID, String customContextID) {
		this.tenantID = tenantID;
		this.customContextID = customContextID;
	}

	public static InvokeState getCurrentState() {
		return CURRENT.get();
	}

	public static void setCurrentState(InvokeState state) {
		CURRENT.set(state);
	}

	public String getTenantID() {
		return tenantID;
	}

	public String getCustomContextID() {
		return customContextID;
	}
}
