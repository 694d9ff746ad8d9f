/*
 * Stand-in for the SkyWalking agent's plug-in API: a class that the agent enhanced, with its dynamic field.
 */
package org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance;

public interface EnhancedInstance {

	Object getSkyWalkingDynamicField();

	void setSkyWalkingDynamicField(Object value);
}
