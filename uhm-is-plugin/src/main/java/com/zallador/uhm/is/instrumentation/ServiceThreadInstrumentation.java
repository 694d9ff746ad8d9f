/*
 * Tells the SkyWalking agent to wrap two instance methods of one class, init and run, and gives
 * each its own interceptor class. The agent matches the class by its exact name and then asks for
 * one intercept point per method, both built by the same helper. Constructors are not touched. The
 * two interceptors are separate classes, so whatever init records for run to read has to be kept
 * on the wrapped thread object or on state the two classes share.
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

public class ServiceThreadInstrumentation extends ClassInstanceMethodsEnhancePluginDefine {

	private static final String ENHANCE_CLASS = "com.wm.app.b2b.server.ServiceThread";
	private static final String INIT_METHOD = "init";
	private static final String RUN_METHOD = "run";
	private static final String INIT_INTERCEPTOR_CLASS = "com.wm.app.b2b.server.ServiceThreadInitMethodInterceptor";
	private static final String RUN_INTERCEPTOR_CLASS = "com.wm.app.b2b.server.ServiceThreadRunMethodInterceptor";

	@Override
	protected ConstructorInterceptPoint[] getConstructorsInterceptPoints() {
		return new ConstructorInterceptPoint[0];
	}

	@Override
	protected InstanceMethodsInterceptPoint[] getInstanceMethodsInterceptPoints() {
		// The order in this array does not tie a method to an interceptor; each point carries its
		// own method name and interceptor name.
		return new InstanceMethodsInterceptPoint[] { interceptPoint(INIT_METHOD, INIT_INTERCEPTOR_CLASS),
				interceptPoint(RUN_METHOD, RUN_INTERCEPTOR_CLASS) };
	}

	/**
	 * Captures both arguments in an anonymous point, so one helper serves any method and
	 * interceptor pair; a point matches methods by name only and never overrides their arguments.
	 */
	private InstanceMethodsInterceptPoint interceptPoint(final String method, final String interceptor) {
		return new InstanceMethodsInterceptPoint() {
			@Override
			public ElementMatcher<MethodDescription> getMethodsMatcher() {
				return ElementMatchers.named(method);
			}

			@Override
			public String getMethodsInterceptor() {
				return interceptor;
			}

			@Override
			public boolean isOverrideArgs() {
				return false;
			}
		};
	}

	@Override
	protected ClassMatch enhanceClass() {
		return NameMatch.byName(ENHANCE_CLASS);
	}

}
