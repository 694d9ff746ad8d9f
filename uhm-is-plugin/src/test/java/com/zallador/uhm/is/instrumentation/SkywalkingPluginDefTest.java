/*
 * Reads the plug-in's skywalking-plugin.def resource and checks every define it lists against the
 * classes they enhance. For each define it loads the target class by name, picks static or
 * instance intercept points according to the define's kind, and instantiates each named
 * interceptor. It then confirms that each interceptor implements the matching SkyWalking
 * interface. Each intercept point's matcher is applied to the target's declared methods, and the
 * resulting class.method -> interceptor pairs must equal the expected set exactly.
 */
package com.zallador.uhm.is.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.ClassStaticMethodsEnhancePluginDefine;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.InstanceMethodsAroundInterceptor;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.StaticMethodsAroundInterceptor;
import org.apache.skywalking.apm.agent.core.plugin.match.NameMatch;
import org.apache.skywalking.apm.dependencies.net.bytebuddy.description.method.MethodDescription;
import org.apache.skywalking.apm.dependencies.net.bytebuddy.matcher.ElementMatcher;
import org.junit.jupiter.api.Test;

class SkywalkingPluginDefTest {

	/**
	 * Uses reflection because the define methods are protected; only methods with no parameters
	 * can be called this way.
	 */
	private static Object ask(Object target, String name) throws Exception {
		Method method = target.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(target);
	}

	@Test
	void everyDefineLoadsAndNamesAnInterceptorOfAnEnhancedMethod() throws Exception {
		Set<String> intercepted = new HashSet<>();
		BufferedReader def = new BufferedReader(new InputStreamReader(
				getClass().getClassLoader().getResourceAsStream("skywalking-plugin.def"), StandardCharsets.UTF_8));
		for (String line = def.readLine(); line != null; line = def.readLine()) {
			// Each line has the form name=class, and the part after the first = is the define
			// class.
			Object define = Class.forName(line.split("=")[1]).newInstance();
			// The cast assumes every define matches its class by exact name; any other ClassMatch
			// fails here.
			Class<?> enhanced = Class.forName(((NameMatch) ask(define, "enhanceClass")).getClassName());
			boolean statics = define instanceof ClassStaticMethodsEnhancePluginDefine;
			for (Object point : (Object[]) ask(define,
					statics ? "getStaticMethodsInterceptPoints" : "getInstanceMethodsInterceptPoints")) {
				// A misspelled interceptor name fails here with ClassNotFoundException.
				Object interceptor = Class.forName((String) ask(point, "getMethodsInterceptor")).newInstance();
				assertTrue(statics ? interceptor instanceof StaticMethodsAroundInterceptor
						: interceptor instanceof InstanceMethodsAroundInterceptor, line);
				@SuppressWarnings("unchecked")
				ElementMatcher<MethodDescription> matcher = (ElementMatcher<MethodDescription>) ask(point,
						"getMethodsMatcher");
				for (Method method : enhanced.getDeclaredMethods()) {
					// Only methods declared directly on the class are checked, so an inherited
					// method would not count.
					if (matcher.matches(method::getName)) {
						intercepted.add(enhanced.getSimpleName() + "." + method.getName() + " -> "
								+ interceptor.getClass().getSimpleName());
					}
				}
			}
		}
		Set<String> expected = new HashSet<>();
		expected.add("HTTPDispatch.handleRequest -> HTTPDispatchHandleRequestInterceptor");
		expected.add("AuditLogManager.process -> AuditLogManagerInterceptor");
		expected.add("ServiceThread.init -> ServiceThreadInitMethodInterceptor");
		expected.add("ServiceThread.run -> ServiceThreadRunMethodInterceptor");
		expected.add("IntegrationLiveAccountInfo.getAlias -> IntegrationLiveAccountInfoInterceptor");
		expected.add("IntegrationLiveAccounts.getInstance -> IntegrationLiveAccountsInterceptor");
		// Set equality fails on a missing mapping and equally on an extra one, such as a matcher
		// that hits one more method.
		assertEquals(expected, intercepted);
	}
}
