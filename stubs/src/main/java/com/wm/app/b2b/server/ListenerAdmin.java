/*
 * Stand-in for webMethods Integration Server: the server's primary port listener, none until one is set.
 */
package com.wm.app.b2b.server;

public class ListenerAdmin {

	private static ServerListenerIf primaryListener;

	public static ServerListenerIf getPrimaryListener() {
		return primaryListener;
	}

	public static void setPrimaryListener(ServerListenerIf listener) {
		primaryListener = listener;
	}
}
