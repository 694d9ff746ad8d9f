/*
 * Exercises E2EMonCore directly. It checks that a trigger continues a publisher's trace from the
 * reference stored in the document envelope, that a messaging event without a reference starts no
 * span, and that an event's tenant maps to a cached account's domain. It also checks that business
 * data becomes tags on the active span. The first test runs resetState between publishing and
 * triggering, so the only link between the two sides is the stored sw6 string.
 */
package com.zallador.uhm.is.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pcbsys.nirvana.client.nConsumeEvent;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.skywalking.apm.agent.core.conf.Config;
import org.apache.skywalking.apm.agent.core.context.ContextCarrier;
import org.apache.skywalking.apm.agent.core.context.ContextManager;
import org.junit.jupiter.api.Test;

class E2EMonCoreTest extends AgentTestSupport {

	@Test
	void triggerContinuesThePublishersTraceAsALocalSpan() throws Throwable {
		ContextCarrier carrier = new ContextCarrier();
		carrier.items().next().setHeadValue("trace-p:segment-p:0");
		// The entry span joins trace-p through the carrier's head value.
		ContextManager.createEntrySpan("/wm-cloud/publisher", carrier);
		E2EMonCore.propagateDetailsAcrossContext("tid", "acme");
		E2EMonCore.propagateDetailsAcrossContext("stg", "prod");
		IData document = IDataFactory.create();
		// startExitSpan returns the headers, and TriggerUtils copies them into the document's _env
		// record.
		TriggerUtils.updatePublishedDocWithTransactionId(document,
				E2EMonCore.startExitSpan("publish:outbound", null, "demo:Order"));
		// Clears the publisher's spans and details, as a subscriber in another context would start
		// out.
		resetState();
		String transactionId = IDataUtil.getString(IDataUtil.getIData(document.getCursor(), "_env").getCursor(), "sw6");

		String report = report(() -> {
			// Given a reference string, the entry start creates a Local span named
			// /wm-cloud/local/ plus the name, and recovers tenant and stage from that string.
			E2EMonCore.startEntrySpan("trigger/demo:onOrder", transactionId);
			assertEquals("acme", E2EMonCore.findDetailsAcrossContext("tid"));
			assertEquals("prod", E2EMonCore.findDetailsAcrossContext("stg"));
			E2EMonCore.stopSpan("trigger/demo:onOrder");
		});
		assertTrue(report.contains(" of trace trace-p\n"), report);
		String local = span(report, "/wm-cloud/local/trigger/demo:onOrder");
		assertTrue(local.contains("tenantId=acme, stage=prod"), report);
		// The span refers to a segment of the publisher's trace.
		assertTrue(local.contains("trace-p:segment-"), report);
	}

	@Test
	void umEventWithoutReferenceStartsNoSpanAndIsDiscarded() {
		// The event has no sw6 property, so there is no reference to continue.
		nConsumeEvent event = event("serviceName", "demo:receive", "tenantId", "acme");
		E2EMonCore.startEntrySpan(event, null);
		assertFalse(ContextManager.isActive());
		// A null carrier opens an entry span with no reference, which discardEntrySpan then
		// discards.
		ContextManager.createEntrySpan("/wm-cloud/demo:receive", null);
		E2EMonCore.discardEntrySpan(event);
		assertFalse(ContextManager.isActiveSpanValid());
	}

	@Test
	void umEventsTenantIsTheCachedAccountsDomain() {
		// With no cached account, the tenant from the event is returned unchanged.
		assertEquals("acme", E2EMonCore.getTenantIdOrDomain(event("tenantId", "acme")));
		AccountInfoDetails account = new AccountInfoDetails();
		account.addAccountInfo(AccountInfoDetails.ACOUNT_DETAILS_KEY.ALIAS.name(), "default");
		account.addTenantInfo("acme", "acme-eu");
		WmCloudAccountCache cache = new WmCloudAccountCache();
		cache.add("acme", account);
		// The final true argument is what makes this alias's auth become the agent's on-premise
		// authentication when the tenant is looked up.
		cache.addAuthForAlias("default", "auth-of-default", true);
		// Once the account is cached, tenant acme resolves to its domain acme-eu.
		assertEquals("acme-eu", E2EMonCore.getTenantIdOrDomain(event("tenantId", "acme")));
		assertEquals("auth-of-default", Config.Agent.ONPREM_AUTHENTICATION);
	}

	@Test
	void businessDataTagsTheActiveSpan() {
		ContextManager.createLocalSpan("/wm-cloud/local/demo:order");
		Map<String, Object> businessData = new HashMap<>();
		businessData.put("orderId", "42");
		// A non-string value is tagged by its string form, so 3 becomes "3".
		businessData.put("quantity", 3);
		E2EMonCore.populateBuisnessData(businessData);
		assertEquals("42", ContextManager.activeSpan().getTags().get("orderId"));
		assertEquals("3", ContextManager.activeSpan().getTags().get("quantity"));
	}
}
