/*
 * Stand-in for webMethods Integration Server: creates pipeline documents.
 */
package com.wm.data;

public class IDataFactory {

	public static IData create() {
		return new IData();
	}
}
