/*
 * Continues a trace across a thread hand-off around an intercepted run method, using an array
 * stored in the instance's SkyWalking dynamic field. Before the run it opens a local "Start" span,
 * carries over either the consumed event or the tenant id and stage, and continues from the stored
 * context snapshot. After the run it records status and the custom context id, then closes the
 * spans it finds: the Start span, an entry span, or the Start local span under its
 * "/wm-cloud/local/Start" name. Errors are logged and never rethrown, so the intercepted method
 * always proceeds.
 */
package com.wm.app.b2b.server;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.zallador.uhm.is.util.E2EMonCore;
import com.zallador.uhm.is.util.ServiceUtils;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.apache.skywalking.apm.agent.core.context.ContextManager;
import org.apache.skywalking.apm.agent.core.context.ContextSnapshot;
import org.apache.skywalking.apm.agent.core.context.tag.Tags;
import org.apache.skywalking.apm.agent.core.context.trace.AbstractSpan;
import org.apache.skywalking.apm.agent.core.logging.api.ILog;
import org.apache.skywalking.apm.agent.core.logging.api.LogManager;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.EnhancedInstance;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.InstanceMethodsAroundInterceptor;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.MethodInterceptResult;

public class ServiceThreadRunMethodInterceptor implements InstanceMethodsAroundInterceptor {

	private static final ILog logger = LogManager.getLogger(ServiceThreadRunMethodInterceptor.class);

	@Override
	public void beforeMethod(EnhancedInstance objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
			MethodInterceptResult result) throws Throwable {
		try {
			// The code casts element 0 to ContextSnapshot, element 1 to nConsumeEvent, and
			// elements 2 and 3 to tenant id and stage strings; a null field means there is nothing
			// to continue.
			Object[] storedField = (Object[]) objInst.getSkyWalkingDynamicField();
			if (storedField != null) {
				if (logger.isDebugEnable())
					logger.debug("Received dynamic field from main thread for service thread run.");
				// The local span is opened before continued() so this thread's context has an
				// active span when the snapshot is applied.
				E2EMonCore.startLocalSpan("Start", false);
				AbstractSpan span = ContextManager.activeSpan();
				span.tag("disableDuration", "true");
				// The event takes precedence, and tenant and stage are used only when there is no
				// event and the array has at least four elements; for example, {snapshot, null,
				// "t1", "s1"} tags tenant t1 and stage s1.
				if (storedField.length > 1 && storedField[1] != null) {
					E2EMonCore.propagateDetailsAcrossContext("umEvent", storedField[1]);
					E2EMonCore.propagateInformationsAccrossContext((nConsumeEvent) storedField[1]);
				} else if (storedField.length > 3 && storedField[2] != null) {
					E2EMonCore.propagateDetailsAcrossContext("tid", storedField[2]);
					E2EMonCore.propagateDetailsAcrossContext("stg", storedField[3]);
					Tags.UHM.TENANT_ID.set(span, (String) storedField[2]);
					Tags.UHM.STAGE.set(span, (String) storedField[3]);
				}
				ContextSnapshot contextSnapshot = (ContextSnapshot) storedField[0];
				ContextManager.continued(contextSnapshot);
				if (logger.isDebugEnable())
					logger.debug(
							"Continuing from snapshot. \n DistributedTraceId : {} \n Entry operation name : {} \n Span Id : {} \n Trace Id : {}",
							contextSnapshot.getDistributedTraceId(), contextSnapshot.getEntryOperationName(),
							contextSnapshot.getSpanId(), contextSnapshot.getTraceSegmentId());
			}
		} catch (Exception e) {
			// The error is only logged, so the run method still executes without trace
			// continuation.
			logger.error("Error while continuing from snapshot. error msg: " + e.getMessage());
		}
	}

	@Override
	public Object afterMethod(EnhancedInstance objInst, Method method, Object[] allArguments,
			Class<?>[] argumentsTypes, Object ret) {
		try {
			Object[] storedField = (Object[]) objInst.getSkyWalkingDynamicField();
			// The "child" detail is read before any span is discarded or stopped.
			boolean hasChildSpans = "true".equals(E2EMonCore.findDetailsAcrossContext("child"));
			// This is the case with no event: if no child spans were recorded, the active span is
			// discarded before the Start span is stopped.
			if (storedField != null && storedField[1] == null) {
				E2EMonCore.updateStatus("1", null);
				E2EMonCore.addCustomId(ContextManager.activeSpan(), ServiceUtils.getCustomContextId());
				if (!hasChildSpans)
					ContextManager.discardActiveSpan();
				E2EMonCore.stopSpan("Start");
			} else if (ContextManager.isActive()) {
				AbstractSpan activeSpan = ContextManager.activeSpan();
				E2EMonCore.addCustomId(activeSpan, ServiceUtils.getCustomContextId());
				if (activeSpan.isEntry())
					E2EMonCore.stopSpan();
				else if (StringUtils.equals(activeSpan.getOperationName(), "/wm-cloud/local/Start")) {
					E2EMonCore.discardActiveSpan("Discarding Start local span");
					E2EMonCore.stopSpan();
				}
			}
		} catch (Exception e) {
			logger.error("Error while stopping span. error msg: " + e.getMessage());
			// The span is still stopped on error so it is not left open.
			E2EMonCore.stopSpan();
		}
		return ret;
	}

	@Override
	public void handleMethodException(EnhancedInstance objInst, Method method, Object[] allArguments,
			Class<?>[] argumentsTypes, Throwable t) {
		// Exceptions from the intercepted method are handed to the shared handler.
		E2EMonCore.handleInterceptorException(t);
	}
}
