/*
 * Before a service thread object is initialised, packs the current trace snapshot and three
 * context values into a four-slot array. It stores that array as the object's agent dynamic field,
 * so the values travel with that object. Nothing is stored when no trace is active, and
 * afterMethod returns the result unchanged.
 */
package com.wm.app.b2b.server;

import com.zallador.uhm.is.util.E2EMonConstant;
import com.zallador.uhm.is.util.E2EMonCore;

import java.lang.reflect.Method;

import org.apache.skywalking.apm.agent.core.context.ContextManager;
import org.apache.skywalking.apm.agent.core.logging.api.ILog;
import org.apache.skywalking.apm.agent.core.logging.api.LogManager;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.EnhancedInstance;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.InstanceMethodsAroundInterceptor;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.MethodInterceptResult;

public class ServiceThreadInitMethodInterceptor implements InstanceMethodsAroundInterceptor {

	private static final ILog logger = LogManager.getLogger(ServiceThreadInitMethodInterceptor.class);

	public void beforeMethod(EnhancedInstance objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
			MethodInterceptResult result) {
		// On service thread init

		// Capture the SW6 Context so it can be passed to the newly created Thread.
		if (ContextManager.isActive()) {

			if (logger.isDebugEnable()) {
				logger.debug("Setting skywalking dynamic field");
			}

			Object umEvent = E2EMonCore.findDetailsAcrossContext(E2EMonConstant.CONTEXT_UM_EVENT);
			// The slot order is fixed, and any reader of the field depends on it: 0 is the context
			// snapshot, 1 the UM event, 2 the tenant id, 3 the stage id.
			Object[] dynamicObject = new Object[4];

			// Pass context informations within Skywalking dynamicField
			dynamicObject[0] = ContextManager.capture();
			dynamicObject[1] = umEvent;
			dynamicObject[2] = E2EMonCore.findDetailsAcrossContext(E2EMonConstant.CONTEXT_TENANT_ID);
			dynamicObject[3] = E2EMonCore.findDetailsAcrossContext(E2EMonConstant.CONTEXT_STAGE_ID);

			objInst.setSkyWalkingDynamicField(dynamicObject);
		}
	}

	public Object afterMethod(EnhancedInstance objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
			Object ret) {
		return ret;
	}

	public void handleMethodException(EnhancedInstance objInst, Method method, Object[] allArguments,
			Class<?>[] argumentsTypes, Throwable t) {
		E2EMonCore.handleInterceptorException(t);
	}
}
