/*
 * Stand-in for the SkyWalking agent's plug-in API: a define that names the class and the instance methods to intercept.
 */
package org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance;

import org.apache.skywalking.apm.agent.core.plugin.interceptor.ConstructorInterceptPoint;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.InstanceMethodsInterceptPoint;
import org.apache.skywalking.apm.agent.core.plugin.match.ClassMatch;

public abstract class ClassInstanceMethodsEnhancePluginDefine {

	protected abstract ConstructorInterceptPoint[] getConstructorsInterceptPoints();

	protected abstract InstanceMethodsInterceptPoint[] getInstanceMethodsInterceptPoints();

	protected abstract ClassMatch enhanceClass();
}
