/*
 * Stand-in for the SkyWalking agent's plug-in API: what a beforeMethod may decide about the call.
 */
package org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance;

public class MethodInterceptResult {
}
