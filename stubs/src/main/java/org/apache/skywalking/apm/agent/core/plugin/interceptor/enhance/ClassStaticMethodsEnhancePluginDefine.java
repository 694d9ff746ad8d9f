/*
 * Stand-in for the SkyWalking agent's plug-in API: a define that names the class and the static methods to intercept.
 */
package org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance;

import org.apache.skywalking.apm.agent.core.plugin.interceptor.StaticMethodsInterceptPoint;
import org.apache.skywalking.apm.agent.core.plugin.match.ClassMatch;

public abstract class ClassStaticMethodsEnhancePluginDefine {

	protected abstract StaticMethodsInterceptPoint[] getStaticMethodsInterceptPoints();

	protected abstract ClassMatch enhanceClass();
}
