/*
 * Stand-in for webMethods Integration Server: the outcome of a service invocation.
 */
package com.wm.app.b2b.server.invoke;

public class ServiceStatus {

	private Throwable exception;

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}
}
