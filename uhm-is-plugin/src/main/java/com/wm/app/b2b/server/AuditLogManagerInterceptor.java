/*
 * Wraps a service invocation for the tracing agent: spans are opened before the call and closed
 * after it. The intercepted call's arguments are read by position as chain, service, pipeline and
 * status. For a service with audit option 1 and complete audit enabled, beforeMethod opens a local
 * or entry span, and afterMethod records the status, attaches the custom context id and stops
 * non-entry spans. Other services get an exit span for HTTP client or publish calls, and
 * afterMethod stops that span by its fixed exit name. The two halves share state only through the
 * agent's per-thread ContextManager, so a span opened before the call is found again as the active
 * span after it.
 */
package com.wm.app.b2b.server;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.zallador.uhm.is.util.E2EMonConstant;
import com.zallador.uhm.is.util.E2EMonCore;
import com.zallador.uhm.is.util.ServiceUtils;
import com.zallador.uhm.is.util.TriggerUtils;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.lang.reflect.Method;
import java.util.Iterator;

import org.apache.skywalking.apm.agent.core.context.ContextManager;
import org.apache.skywalking.apm.agent.core.context.trace.AbstractSpan;
import org.apache.skywalking.apm.agent.core.logging.api.ILog;
import org.apache.skywalking.apm.agent.core.logging.api.LogManager;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.EnhancedInstance;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.InstanceMethodsAroundInterceptor;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.MethodInterceptResult;
import org.json.simple.parser.ParseException;

public class AuditLogManagerInterceptor implements InstanceMethodsAroundInterceptor {

	private static final ILog logger = LogManager.getLogger(AuditLogManagerInterceptor.class);

	/**
	 * Gives the full namespace name that afterMethod uses to stop a span, including on the retry
	 * path.
	 */
	protected String getServiceName(BaseService baseService) {
		return baseService.getNSName().getFullName();
	}

	public void beforeMethod(EnhancedInstance objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
			MethodInterceptResult result) throws Throwable {

		try {
			// Positions 0 to 3 hold the chain, service, pipeline and status. A failed cast here
			// propagates; only a ParseException from building headers is logged, and the call then
			// proceeds.
			process(objInst, method, (Iterator) allArguments[0], // chain
					(BaseService) allArguments[1], // bs
					(IData) allArguments[2], // pipeline
					(ServiceStatus) allArguments[3] // status
			);
		} catch (ParseException e) {
			logger.error(e.getLocalizedMessage());
		}
	}

	public Object afterMethod(EnhancedInstance objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
			Object ret) throws Throwable {

		try {
			BaseService baseService = (BaseService) allArguments[1];
			String serviceName = getServiceName(baseService);
			if (ContextManager.isActive()) {
				// This must stay the same test as the one in auditViaSkywalking, so that the span
				// a service opened is the one closed here.
				if ((baseService.getAuditOption() == 1) && (baseService.getAuditSettings().isCompleteAuditEnabled())) {
					ServiceStatus status = (ServiceStatus) allArguments[3];
					// Status code "1" is sent when the service raised no exception; otherwise "3"
					// is sent with the exception message.
					if (status.getException() == null) {
						E2EMonCore.updateStatus("1", null);
					} else {
						E2EMonCore.updateStatus("3", status.getException().getMessage());
					}
					AbstractSpan span = ContextManager.activeSpan();
					// addCustomId must be called before stopping the span
					E2EMonCore.addCustomId(span, ServiceUtils.getCustomContextId());
					// Entry spans are left open here; only local spans are stopped, by service
					// name.
					if (!span.isEntry()) {
						E2EMonCore.stopSpan(serviceName);
					}
				} else {

					/*
					 * In other cases of step service, either http or publish,
					 * stop the matching exit span
					 */
					if (E2EMonCore.isAValidRcpServiceCall(serviceName)) {
						// Exit spans were opened under these fixed names and not under the service
						// name, so they must be stopped by the same names.
						E2EMonCore.stopSpan(E2EMonConstant.EXIT__HTTP_NAME);
					} else if (E2EMonCore.isAValidPublishServiceCall(serviceName)) {
						E2EMonCore.stopSpan(E2EMonConstant.EXIT__PUBLISH_NAME);
					}
				}
			}

		} catch (Exception e) {
			logger.error("Error while stoping the span. error msg: : " + e.getMessage());
			// In case of exception, make one more attempt to close the span
			if ((allArguments != null) && (allArguments.length >= 2) && (allArguments[1] != null)) {
				try {
					BaseService baseService = (BaseService) allArguments[1];
					String serviceName = getServiceName(baseService);
					E2EMonCore.stopSpan(serviceName);
				} catch (Exception ie) {
					logger.error("Retry attempt to close the span is failed. error msg: " + ie.getMessage());
				}
			} else {
				logger.error("Retry attempt to close the span is failed. BaseService is empty");
			}
		}

		// The intercepted method's return value is passed through unchanged.
		return ret;
	}

	public void handleMethodException(EnhancedInstance objInst, Method method, Object[] allArguments,
			Class<?>[] argumentsTypes, Throwable t) {
		E2EMonCore.handleInterceptorException(t);
	}

	private void process(EnhancedInstance objInst, Method method, Iterator chain, BaseService baseService,
			IData pipeline, ServiceStatus status) throws ParseException {
		// Exit spans are handled before audit spans, and both use this same service name.
		String serviceName = ServiceUtils.getServiceName(baseService);
		handleOutboundCalls(pipeline, serviceName);
		auditViaSkywalking(serviceName, baseService, pipeline, status);
	}

	private void handleOutboundCalls(IData pipeline, String serviceName) throws ParseException {

		// Exit spans are opened only inside an existing trace, and the HTTP check is tried before
		// the publish check.
		if (ContextManager.isActive()) {
			if (E2EMonCore.isAValidRcpServiceCall(serviceName)) {
				startHttpExitSpan(pipeline);
			} else if (E2EMonCore.isAValidPublishServiceCall(serviceName)) {
				startPublishExitSpan(pipeline);
			}
		}
	}

	/**
	 * If the runtime context holds a UM event, the active span is discarded
	 * and stopped so that the custom entry/local span can be started.
	 * Returns the UM event or null.
	 */
	private nConsumeEvent handleFirstServiceInvocationFromCloud() {

		nConsumeEvent umEvent = null;
		if (ContextManager.isActive()) {
			// The event stays in the runtime context here; auditViaSkywalking removes it once an
			// entry span is built from it.
			umEvent = (nConsumeEvent) ContextManager.getRuntimeContext().get(E2EMonConstant.CONTEXT_UM_EVENT);
			if (umEvent != null) {
				if (logger.isDebugEnable()) {
					AbstractSpan span = ContextManager.activeSpan();
					logger.debug(
							"Discarding & stoping first service invocation from cloud : " + span.getOperationName());
				}
				ContextManager.discardActiveSpan();
				E2EMonCore.stopSpan(); // stops active span
			}
		}
		return umEvent;
	}

	/**
	 * Writes the headers returned by startExitSpan back under the same key, so the HTTP call sees
	 * them in the pipeline.
	 */
	protected void startHttpExitSpan(final IData pipeline) throws ParseException {
		final IDataCursor c = pipeline.getCursor();
		final String url = IDataUtil.getString(c, E2EMonConstant.IDATA_URL);
		IData headers = IDataUtil.getIData(c, E2EMonConstant.IDATA_HEADERS);
		headers = E2EMonCore.startExitSpan(E2EMonConstant.EXIT__HTTP_NAME, headers, url);
		IDataUtil.put(c, E2EMonConstant.IDATA_HEADERS, headers);
		// The cursor is released only after the put, because the write goes through it.
		c.destroy();
	}

	/**
	 * Opens the publish exit span named after the document type, with no incoming headers. It
	 * marks the span to disable duration, then puts the resulting headers into the published
	 * document itself rather than into the pipeline.
	 */
	protected void startPublishExitSpan(final IData pipeline) throws ParseException {
		// get pipeline params
		IDataCursor c = pipeline.getCursor();
		IData doc = IDataUtil.getIData(c, E2EMonConstant.IDATA_DOCUMENT);
		String docType = IDataUtil.getString(c, E2EMonConstant.IDATA_DOCUMENT_TYPE_NAME);
		c.destroy();

		// add to IData exit headers
		IData headers = E2EMonCore.startExitSpan(E2EMonConstant.EXIT__PUBLISH_NAME, null, docType);

		// disable Duration for exit Span
		ContextManager.activeSpan().tag(E2EMonConstant.DISABLE_DURATION, "true");

		// add to iData headers the transaction info
		TriggerUtils.updatePublishedDocWithTransactionId(doc, headers);
	}

	//Audit via skywalking
	protected void auditViaSkywalking(String serviceName, BaseService baseService, IData pipeline, ServiceStatus status)
			throws ParseException {
		
		if ((baseService.getAuditOption() == 1) && (baseService.getAuditSettings().isCompleteAuditEnabled())) {
            if (logger.isDebugEnable()) {
                logger.debug("Starting the tracing for the service : " + serviceName);
            }
			// This must run before the isActive check: if a UM event is present, the active span
			// is stopped, which can leave no active context and so send control to the UM
			// entry-span branch.
			nConsumeEvent umEvent = handleFirstServiceInvocationFromCloud();

			// A trace that is still active gets a child local span for this service.
			if ((ContextManager.isActive())) {
				logger.debug("Creating local span under "+ContextManager.activeSpan().getOperationName()+" for "+serviceName);
				E2EMonCore.startLocalSpan(serviceName);
			} else if (umEvent != null) {
				E2EMonCore.startEntrySpan(umEvent, serviceName);
				E2EMonCore.propagateInformationsAccrossContext(umEvent);
				// The event is removed after use, so a later service on this thread starts a plain
				// entry or local span instead.
				ContextManager.getRuntimeContext().remove(E2EMonConstant.CONTEXT_UM_EVENT);
			} else  {
				// With neither an active trace nor a UM event, an entry span is built from the
				// server's current invoke state.
				E2EMonCore.startEntrySpan(serviceName,InvokeState.getCurrentState());
			}
			
			// Runs after whichever of the three spans was started.
			E2EMonCore.setNodeType(baseService);
			
		/*
		 * Service without complete audit: no span is started here
		 */
		} else {
			// A service without complete audit only tags the active span with the custom id.
			if (ContextManager.isActive()) {
				// attach the custom context id to the active span
				E2EMonCore.addCustomId(ContextManager.activeSpan(), ServiceUtils.getCustomContextId());
			}
		}
	}
}
