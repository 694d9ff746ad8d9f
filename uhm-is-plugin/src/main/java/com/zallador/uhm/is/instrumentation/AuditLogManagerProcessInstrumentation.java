/*
 * Tells the SkyWalking agent to enhance the class named by ENHANCE_CLASS. Every instance method
 * named process, whatever its parameters, is routed through the interceptor named by
 * INTERCEPTOR_CLASS with its original arguments, and no constructor is intercepted. The agent
 * reads the three overridden getters when it loads plug-ins. Both classes are named only by
 * strings, so this define makes no direct reference to either of them.
 */
package com.zallador.uhm.is.instrumentation;

import org.apache.skywalking.apm.agent.core.plugin.interceptor.ConstructorInterceptPoint;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.InstanceMethodsInterceptPoint;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.ClassInstanceMethodsEnhancePluginDefine;
import org.apache.skywalking.apm.agent.core.plugin.match.ClassMatch;
import org.apache.skywalking.apm.agent.core.plugin.match.NameMatch;
import org.apache.skywalking.apm.dependencies.net.bytebuddy.description.method.MethodDescription;
import org.apache.skywalking.apm.dependencies.net.bytebuddy.matcher.ElementMatcher;
import org.apache.skywalking.apm.dependencies.net.bytebuddy.matcher.ElementMatchers;

public class AuditLogManagerProcessInstrumentation extends ClassInstanceMethodsEnhancePluginDefine {

	private static final String ENHANCE_CLASS = "com.wm.app.b2b.server.AuditLogManager";
	private static final String ENHANCE_METHOD = "process";
	/**
	 * The agent loads the interceptor by this string, so it has to be the exact full class name.
	 */
	private static final String INTERCEPTOR_CLASS = "com.wm.app.b2b.server.AuditLogManagerInterceptor";

	@Override
	protected ConstructorInterceptPoint[] getConstructorsInterceptPoints() {
		// An empty array rather than null, meaning no constructor of the class is intercepted.
		return new ConstructorInterceptPoint[0];
	}

	@Override
	protected InstanceMethodsInterceptPoint[] getInstanceMethodsInterceptPoints() {
		return new InstanceMethodsInterceptPoint[] {
				new InstanceMethodsInterceptPoint() {
					@Override
					public ElementMatcher<MethodDescription> getMethodsMatcher() {
						// Matches on the name alone, so each overload of process goes through the
						// interceptor.
						return ElementMatchers.named(ENHANCE_METHOD);
					}

					@Override
					public String getMethodsInterceptor() {
						return INTERCEPTOR_CLASS;
					}

					@Override
					public boolean isOverrideArgs() {
						// false: the interceptor sees the arguments of process but cannot replace
						// them.
						return false;
					}
				}};
	}

	@Override
	protected ClassMatch enhanceClass() {
		return NameMatch.byName(ENHANCE_CLASS);
	}

}
