/*
 * Stand-in for webMethods Integration Server: a service's type.
 */
package com.wm.lang.ns;

public class NSServiceType {

	private final String type;

	public NSServiceType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
