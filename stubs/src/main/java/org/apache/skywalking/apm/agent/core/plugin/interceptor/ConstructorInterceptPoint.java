/*
 * Stand-in for the SkyWalking agent's plug-in API: a constructor to intercept.
 */
package org.apache.skywalking.apm.agent.core.plugin.interceptor;

public interface ConstructorInterceptPoint {
}
