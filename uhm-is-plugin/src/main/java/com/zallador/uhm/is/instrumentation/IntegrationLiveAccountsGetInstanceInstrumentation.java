/*
 * Tells the SkyWalking agent to wrap the static method getInstance of the class named in
 * ENHANCE_CLASS with the interceptor named in INTERCEPTOR_CLASS. This class extends the
 * static-methods define, so the agent asks it for static intercept points, and instance methods
 * and constructors are left unchanged. The class is matched by its exact name.
 */
package com.zallador.uhm.is.instrumentation;

import org.apache.skywalking.apm.agent.core.plugin.interceptor.StaticMethodsInterceptPoint;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.ClassStaticMethodsEnhancePluginDefine;
import org.apache.skywalking.apm.agent.core.plugin.match.ClassMatch;
import org.apache.skywalking.apm.agent.core.plugin.match.NameMatch;
import org.apache.skywalking.apm.dependencies.net.bytebuddy.description.method.MethodDescription;
import org.apache.skywalking.apm.dependencies.net.bytebuddy.matcher.ElementMatcher;
import org.apache.skywalking.apm.dependencies.net.bytebuddy.matcher.ElementMatchers;

public class IntegrationLiveAccountsGetInstanceInstrumentation extends ClassStaticMethodsEnhancePluginDefine {

	private static final String ENHANCE_CLASS = "com.zallador.is.integrationlive.account.IntegrationLiveAccounts";
	private static final String ENHANCE_METHOD = "getInstance";
	private static final String INTERCEPTOR_CLASS = "com.zallador.is.integrationlive.account.IntegrationLiveAccountsInterceptor";

	@Override
	protected StaticMethodsInterceptPoint[] getStaticMethodsInterceptPoints() {
		return new StaticMethodsInterceptPoint[] {
				new StaticMethodsInterceptPoint() {
					@Override
					public ElementMatcher<MethodDescription> getMethodsMatcher() {
						// Matches on the name only, so any static overload called getInstance is
						// wrapped as well.
						return ElementMatchers.named(ENHANCE_METHOD);
					}

					@Override
					public String getMethodsInterceptor() {
						return INTERCEPTOR_CLASS;
					}

					@Override
					public boolean isOverrideArgs() {
						// False keeps the original arguments; the interceptor cannot swap them.
						return false;
					}
				}};
	}

	@Override
	protected ClassMatch enhanceClass() {
		// An exact name match, so subclasses or similarly named classes are not enhanced.
		return NameMatch.byName(ENHANCE_CLASS);
	}

}
