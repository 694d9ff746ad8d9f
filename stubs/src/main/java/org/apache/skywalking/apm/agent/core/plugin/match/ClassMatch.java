/*
 * Stand-in for the SkyWalking agent's plug-in API: how a define names the class to enhance.
 */
package org.apache.skywalking.apm.agent.core.plugin.match;

public interface ClassMatch {
}
