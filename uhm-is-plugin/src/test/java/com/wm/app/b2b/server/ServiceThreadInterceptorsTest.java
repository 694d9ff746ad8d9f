/*
 * Simulates a service thread that is prepared in one trace and run on another thread. The helper
 * opens a caller entry span in trace trace-c with tenant and stage set, and lets the init
 * interceptor see that caller. It then closes the caller and runs the run interceptors around a
 * given step on a fresh thread, capturing only what that thread reports. The assertions show that
 * run continues trace-c under a Start span carrying tenant, stage and a reference. They also show
 * that Start is left out when the step opens no child span.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.uhm.is.util.AgentTestSupport;
import com.zallador.uhm.is.util.E2EMonCore;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.skywalking.apm.agent.core.context.ContextCarrier;
import org.apache.skywalking.apm.agent.core.context.ContextManager;
import org.junit.jupiter.api.Test;

class ServiceThreadInterceptorsTest extends AgentTestSupport {

	// init in a caller of trace trace-c with tenant and stage, then run on a new thread
	private String serviceThread(Step service) throws Throwable {
		ServiceThread thread = new ServiceThread(null);
		ServiceThreadRunMethodInterceptor run = new ServiceThreadRunMethodInterceptor();
		ContextCarrier carrier = new ContextCarrier();
		// The first carrier item's head value is the incoming reference, so the caller's entry
		// span joins trace-c.
		carrier.items().next().setHeadValue("trace-c:segment-c:0");
		ContextManager.createEntrySpan("/wm-cloud/caller", carrier);
		E2EMonCore.propagateDetailsAcrossContext("tid", "acme");
		E2EMonCore.propagateDetailsAcrossContext("stg", "prod");
		// init has to run while the caller's span and details are active, because run sees only
		// what the thread object carries across to the new thread.
		new ServiceThreadInitMethodInterceptor().beforeMethod(thread, null, null, null, null);
		// The caller's trace is ended here, outside report, so its segment never reaches the
		// captured output.
		ContextManager.discardActiveSpan();
		ContextManager.stopSpan();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		String report = report(() -> {
			// ContextManager state is per thread, so a separate thread proves that the reference
			// travels through init and run rather than through the active context.
			Thread runner = new Thread(() -> {
				try {
					run.beforeMethod(thread, null, null, null, null);
					service.run();
					run.afterMethod(thread, null, null, null, null);
					// run's afterMethod leaves nothing open on the runner thread.
					assertFalse(ContextManager.isActive());
				} catch (Throwable t) {
					// An assertion error on another thread would not fail the test, so it is
					// stored and rethrown after join.
					failure.set(t);
				}
			});
			runner.start();
			runner.join();
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return report;
	}

	@Test
	void runContinuesTheCallersTraceUnderStart() throws Throwable {
		String report = serviceThread(() -> {
			E2EMonCore.startLocalSpan("demo:audit");
			E2EMonCore.stopSpan("demo:audit");
		});
		assertTrue(report.contains(" of trace trace-c\n"), report);
		String start = span(report, "/wm-cloud/local/Start");
		// The Start span has status 1 and refers to a segment of the caller's trace.
		for (String tag : new String[] { "tenantId=acme", "stage=prod", "transactionStatus=1", "refs=[trace-c:segment-" }) {
			assertTrue(start.contains(tag), tag + " in " + report);
		}
		// The child span inherits tenant and stage from the context that run restored.
		assertTrue(span(report, "/wm-cloud/local/demo:audit").contains("tenantId=acme, stage=prod"), report);
	}

	@Test
	void startIsDroppedWhenNoChildSpanRan() throws Throwable {
		// With an empty step, the Start span is not reported at all.
		assertFalse(serviceThread(() -> {
		}).contains("Start"));
	}
}
