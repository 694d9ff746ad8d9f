/*
 * Drives the AuditLogManager interceptor by hand, with no server running. Each simulated service
 * call runs beforeMethod, then a body that may nest further calls, then afterMethod. The captured
 * agent report is checked for span kind, operation name, tags and trace references. The request
 * helper supplies an incoming sw6 header and an invoke state, which give the outer span its trace,
 * tenant, stage and custom id. Other cases cover a failed status, an outbound HTTP exit span, a
 * publish exit span that writes the reference into the document envelope, and an entry span
 * started from a messaging event.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.net.HttpHeader;
import com.zallador.uhm.is.util.AgentTestSupport;
import com.zallador.uhm.is.util.E2EMonCore;

import java.util.Collections;

import org.apache.skywalking.apm.agent.core.context.ContextManager;
import org.junit.jupiter.api.Test;

class AuditLogManagerInterceptorTest extends AgentTestSupport {

	/**
	 * A single interceptor instance is reused for every nested call, so any state it keeps across
	 * calls is exercised as well.
	 */
	private final AuditLogManagerInterceptor interceptor = new AuditLogManagerInterceptor();

	/**
	 * Running body between beforeMethod and afterMethod makes any spans that body opens children
	 * of this service's span.
	 */
	private void service(String name, boolean completeAudit, IData pipeline, ServiceStatus status, Step body)
			throws Throwable {
		// The arguments are positional: an empty iterator, the service, the pipeline and the
		// status. completeAudit true gives audit level 1 and false gives 0.
		Object[] args = { Collections.emptyIterator(), new BaseService(name, "flow", completeAudit ? 1 : 0, completeAudit),
				pipeline, status };
		interceptor.beforeMethod(null, null, args, null, null);
		body.run();
		interceptor.afterMethod(null, null, args, null, null);
	}

	// an audited service of an HTTP request that carries an sw6 reference
	private String request(ServiceStatus status, Step body) throws Throwable {
		// The sw6 value carries a trace reference followed by tenant and stage joined by #SEP#.
		// The assertions show these come back as tenantId=acme and stage=prod and as the reference
		// trace-c:segment-c:3.
		Service.setHttpRequestHeader(
				new HttpHeader(Collections.singletonMap("sw6", "trace-c:segment-c:3-#SEP#acme#SEP#prod")));
		// The second argument is the custom context id, which the outer span reports as its
		// customId tag.
		InvokeState.setCurrentState(new InvokeState("acme", "ctx-1"));
		return report(() -> service("demo:outer", true, IDataFactory.create(), status, body));
	}

	@Test
	void auditedServiceIsALocalSpanInTheCallersTrace() throws Throwable {
		String report = request(new ServiceStatus(), () -> {
			service("demo:inner", true, IDataFactory.create(), new ServiceStatus(), () -> {
			});
			service("demo:step", false, IDataFactory.create(), new ServiceStatus(), () -> {
			});
			// Checked inside the body, while the outer span is still active, because afterMethod
			// closes it.
			assertEquals("ctx-1", ContextManager.activeSpan().getTags().get("customId"));
		});
		// A new segment joins the caller's trace, so the report shows its own segment id but the
		// trace id trace-c.
		assertTrue(report.startsWith("segment segment-"));
		assertTrue(report.contains(" of trace trace-c\n"), report);
		String outer = span(report, "/wm-cloud/local/demo:outer");
		// The outer service is span 0, a Local span, not an Entry span, even though it was reached
		// over HTTP.
		assertTrue(outer.startsWith("  span 0 Local"), report);
		// transactionStatus 1 is what a status without an exception gives.
		for (String tag : new String[] { "tenantId=acme", "stage=prod", "nodeType=flow", "transactionStatus=1" }) {
			assertTrue(outer.contains(tag), tag + " in " + outer);
		}
		// The closing bracket anchors the reference list, so the outer span must refer to exactly
		// segment c, span 3.
		assertTrue(outer.contains("trace-c:segment-c:3]"), outer);
		// The first nested audited service gets span id 1, under the outer span 0.
		assertTrue(span(report, "/wm-cloud/local/demo:inner").startsWith("  span 1 Local"), report);
		// After the outer afterMethod returns, no span is left open on the thread.
		assertFalse(ContextManager.isActive());
	}

	@Test
	void failedServiceHasStatusThreeAndTheMessage() throws Throwable {
		ServiceStatus status = new ServiceStatus();
		// Setting an exception on the status is all it takes for the span to report failure.
		status.setException(new IllegalStateException("order rejected"));
		String outer = span(request(status, () -> {
		}), "/wm-cloud/local/demo:outer");
		// The failure turns status 1 into 3 and copies the exception message into errorMsg.
		assertTrue(outer.contains("transactionStatus=3, errorMsg=order rejected"), outer);
	}

	@Test
	void outboundHttpCallIsAnExitSpanThatPassesTheReferenceOn() throws Throwable {
		IData pipeline = IDataFactory.create();
		// The pipeline's url becomes the exit span's peer.
		IDataUtil.put(pipeline.getCursor(), "url", "https://partner.example.com/orders");
		String report = request(new ServiceStatus(), () -> service("pub.client:http", false, pipeline,
				new ServiceStatus(), () -> assertEquals("/wm-cloud/http:outbound",
						ContextManager.activeSpan().getOperationName())));
		assertTrue(span(report, "/wm-cloud/http:outbound").contains("Exit /wm-cloud/http:outbound peer=https://partner.example.com/orders"), report);
		// The interceptor writes a headers record into the pipeline for the outgoing request.
		IData headers = IDataUtil.getIData(pipeline.getCursor(), "headers");
		// The outgoing reference names the new segment and span 1, which is the exit span under
		// outer span 0, and keeps the incoming tenant and stage.
		assertTrue(IDataUtil.getString(headers.getCursor(), "sw6").matches("trace-c:segment-\\d+:1-#SEP#acme#SEP#prod"),
				headers.toString());
	}

	@Test
	void publishIsAnExitSpanAndTheDocumentsEnvelopeCarriesTheReference() throws Throwable {
		IData pipeline = IDataFactory.create();
		IData document = IDataFactory.create();
		IDataUtil.put(pipeline.getCursor(), "document", document);
		// The document sits in the pipeline under document, next to its type name, which is where
		// the publish handling reads it.
		IDataUtil.put(pipeline.getCursor(), "documentTypeName", "demo:Order");
		String report = request(new ServiceStatus(), () -> service("pub.publish:publish", false, pipeline,
				new ServiceStatus(), () -> {
				}));
		// The publish exit span is tagged disableDuration=true.
		assertTrue(span(report, "/wm-cloud/publish:outbound").contains("disableDuration=true"), report);
		// The reference goes into the document's _env record, so a subscriber can continue the
		// trace.
		IData env = IDataUtil.getIData(document.getCursor(), "_env");
		assertTrue(IDataUtil.getString(env.getCursor(), "sw6").matches("trace-c:segment-\\d+:1-#SEP#acme#SEP#prod"),
				document.toString());
	}

	@Test
	void serviceStartedFromAUmEventIsAnEntrySpanFromTheEventsReference() throws Throwable {
		// No request header is set here, so the trace can only come from the event.
		String report = report(() -> {
			// the service thread's Start span, with the event handed on to it
			ContextManager.createLocalSpan("/wm-cloud/local/Start");
			// The event is placed under umEvent in the runtime context, where the next audited
			// service picks it up.
			ContextManager.getRuntimeContext().put("umEvent", event("sw6", "trace-um:segment-um:0", "$connectionAlias",
					"default", "$applicationName", "orders", "$requestToOnPremiseQueueName", "queue/onprem", "stageId",
					"prod", "tenantId", "acme", "requestID", "req-1"));
			service("demo:receive", true, IDataFactory.create(), new ServiceStatus(), () -> {
			});
			assertTrue(ContextManager.activeSpan().isEntry());
			// This stops the Start span opened above; the entry span was already closed by
			// afterMethod.
			ContextManager.stopSpan();
		});
		assertTrue(report.contains(" of trace trace-um\n"), report);
		// Start does not appear in the report, even though the step stopped it.
		assertFalse(report.contains("Start"), report);
		String entry = span(report, "/wm-cloud/demo:receive");
		// The url tag is made of the connection alias, the application name and the service name,
		// joined by slashes.
		for (String tag : new String[] { "url=default/orders/demo:receive", "um.channel=queue/onprem", "stage=prod",
				"tenantId=acme", "requestId=req-1" }) {
			assertTrue(entry.contains(tag), tag + " in " + entry);
		}
		// Tenant and stage from the event remain available as tid and stg for later spans in this
		// context.
		assertEquals("acme", E2EMonCore.findDetailsAcrossContext("tid"));
		assertEquals("prod", E2EMonCore.findDetailsAcrossContext("stg"));
		// The event is consumed, so a later service on this thread does not reuse it.
		assertNull(ContextManager.getRuntimeContext().get("umEvent"));
	}
}
