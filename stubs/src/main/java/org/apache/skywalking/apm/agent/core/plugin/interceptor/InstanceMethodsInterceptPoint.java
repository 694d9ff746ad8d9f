/*
 * Stand-in for the SkyWalking agent's plug-in API: the methods to intercept and the interceptor class's name.
 */
package org.apache.skywalking.apm.agent.core.plugin.interceptor;

import org.apache.skywalking.apm.dependencies.net.bytebuddy.description.method.MethodDescription;
import org.apache.skywalking.apm.dependencies.net.bytebuddy.matcher.ElementMatcher;

public interface InstanceMethodsInterceptPoint {

	ElementMatcher<MethodDescription> getMethodsMatcher();

	String getMethodsInterceptor();

	boolean isOverrideArgs();
}
