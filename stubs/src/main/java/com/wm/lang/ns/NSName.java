/*
 * Stand-in for webMethods Integration Server: a namespace name.
 */
package com.wm.lang.ns;

public class NSName {

	private final String fullName;

	public NSName(String fullName) {
		this.fullName = fullName;
	}

	public String getFullName() {
		return fullName;
	}
}
