/*
 * Stand-in for the Universal Messaging client: an event received from a channel or queue.
 */
package com.pcbsys.nirvana.client;

public class nConsumeEvent {

	private final nEventProperties properties;

	public nConsumeEvent(nEventProperties properties) {
		this.properties = properties;
	}

	public nEventProperties getProperties() {
		return properties;
	}
}
