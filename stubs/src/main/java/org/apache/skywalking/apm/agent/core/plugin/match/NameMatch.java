/*
 * Stand-in for the SkyWalking agent's plug-in API: a class named in full.
 */
package org.apache.skywalking.apm.agent.core.plugin.match;

public class NameMatch implements ClassMatch {

	private final String className;

	private NameMatch(String className) {
		this.className = className;
	}

	public static NameMatch byName(String className) {
		return new NameMatch(className);
	}

	public String getClassName() {
		return className;
	}
}
