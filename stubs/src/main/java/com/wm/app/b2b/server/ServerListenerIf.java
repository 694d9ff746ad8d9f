/*
 * Stand-in for webMethods Integration Server: a port listener.
 */
package com.wm.app.b2b.server;

public interface ServerListenerIf {

	int getPort();
}
