/*
 * Does nothing before each handled HTTP request; once the call returns or fails, it stops every
 * span still active on the thread, so the thread ends the request with no open tracing context. A
 * failure of the call is passed on to E2EMonCore.handleInterceptorException.
 */
package com.wm.app.b2b.server;

import com.zallador.uhm.is.util.E2EMonCore;

import java.lang.reflect.Method;

import org.apache.skywalking.apm.agent.core.context.ContextManager;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.EnhancedInstance;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.InstanceMethodsAroundInterceptor;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.MethodInterceptResult;

public class HTTPDispatchHandleRequestInterceptor implements InstanceMethodsAroundInterceptor {

	/**
	 * Opens no span and changes nothing; this interceptor only closes what the request leaves
	 * behind.
	 */
	@Override
	public void beforeMethod(EnhancedInstance objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
			MethodInterceptResult result) throws Throwable {
	}

	@Override
	public Object afterMethod(EnhancedInstance objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
			Object ret) throws Throwable {
		// stop each span that the handled request left open
		while (ContextManager.isActive()) {
			// The loop ends only when isActive turns false, that is, when the thread's stack of
			// active spans is empty. In the shown ContextManager, popping the last span also ends
			// and prints the segment, so two open spans take two passes and one report.
			ContextManager.stopSpan();
		}
		return ret;
	}

	@Override
	public void handleMethodException(EnhancedInstance objInst, Method method, Object[] allArguments,
			Class<?>[] argumentsTypes, Throwable t) {
		// Only hands the error on. In the SkyWalking agent, afterMethod still runs after this for
		// the failed call, so open spans are stopped on failure too.
		E2EMonCore.handleInterceptorException(t);
	}
}
