/*
 * Drives the two account interceptors directly, the way the agent would call them after getAlias
 * and after the static getInstance return. The assertions check what they leave behind: accounts
 * and aliases in WmCloudAccountCache, the collector backend address, and the on-premise
 * authentication header in the agent config. The alias filter is tested with a configured
 * multitenant alias. A final case checks that an exception while fetching accounts is recorded on
 * the active span.
 */
package com.zallador.is.integrationlive.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.uhm.is.util.AgentTestSupport;
import com.zallador.uhm.is.util.WmCloudAccountCache;

import java.util.Base64;
import java.util.Collections;

import org.apache.skywalking.apm.agent.core.conf.Config;
import org.apache.skywalking.apm.agent.core.context.ContextManager;
import org.apache.skywalking.apm.agent.core.context.trace.AbstractSpan;
import org.junit.jupiter.api.Test;

class AccountInterceptorsTest extends AgentTestSupport {

	private static final String EU_URL = "https://acme.eu.example.com/integration";

	/**
	 * Builds the expected header: Base64 of username, password, tenant URL and tenant, joined by
	 * #SEP#.
	 */
	private static String auth(String alias, String url, String tenant) {
		return Base64.getEncoder().encodeToString(("jdoe#SEP#pw#SEP#" + url + "#SEP#" + tenant).getBytes());
	}

	/**
	 * Stands in for a call to getInstance by handing the filled list to afterMethod as the
	 * returned value.
	 */
	private static void getInstance(IntegrationLiveAccountInfo... all) {
		IntegrationLiveAccounts accounts = new IntegrationLiveAccounts();
		for (IntegrationLiveAccountInfo account : all) {
			accounts.add(account);
		}
		new IntegrationLiveAccountsInterceptor().afterMethod(IntegrationLiveAccounts.class, null, null, null, accounts);
	}

	@Test
	void singleAccountIsCachedUnderItsTenantAndSetsBackendAndAuth() throws Throwable {
		IntegrationLiveAccountInfo account = new IntegrationLiveAccountInfo("default", EU_URL, "jdoe", "pw", "acme", true);
		// The account is the intercepted object and default is the alias getAlias returned.
		new IntegrationLiveAccountInfoInterceptor().afterMethod(account, null, null, null, "default");
		// The account is now cached under its tenant.
		assertEquals("acme", new WmCloudAccountCache().getAccount("acme").getDomainName("acme"));
		// For a single account the backend is the host of the tenant URL with port 11800, and the
		// path is dropped.
		assertEquals("acme.eu.example.com:11800", Config.Collector.BACKEND_SERVICE);
		assertEquals(auth("default", EU_URL, "acme"), Config.Agent.ONPREM_AUTHENTICATION);
		assertTrue(Config.Agent.AUTHSET);
	}

	@Test
	void defaultAccountSetsTheUhmBackendOfItsRegionAndAuth() {
		getInstance(new IntegrationLiveAccountInfo("default", EU_URL, "jdoe", "pw", "acme", true),
				new IntegrationLiveAccountInfo("other", "https://beta.us.example.com", "jdoe", "pw", "beta", true));
		// The default account's eu host leads to the uhm host of that same region, again on port
		// 11800.
		assertEquals("uhm.eu.example.com:11800", Config.Collector.BACKEND_SERVICE);
		// Only the default alias is kept; the account with the other alias is ignored.
		assertEquals(Collections.singleton("default"), WmCloudAccountCache.getAliases());
		assertTrue(WmCloudAccountCache.isAValidDomainUrl(EU_URL));
		assertEquals(auth("default", EU_URL, "acme"), WmCloudAccountCache.getAuthForAlias("default"));
		assertEquals(auth("default", EU_URL, "acme"), Config.Agent.ONPREM_AUTHENTICATION);
		assertTrue(Config.Agent.AUTHSET);
	}

	@Test
	void onlyTheEnabledAccountWithTheConfiguredAliasIsTaken() {
		// The configured alias has surrounding spaces and different case, which the selection
		// tolerates.
		Config.Agent.ONPREM_MULTITENANT_ALIAS = " Prod ";
		getInstance(new IntegrationLiveAccountInfo("default", EU_URL, "jdoe", "pw", "acme", true),
				new IntegrationLiveAccountInfo("prod", "https://acme.ap.example.com", "jdoe", "pw", "acme", false),
				new IntegrationLiveAccountInfo("PROD", "https://beta.us.example.com", "jdoe", "pw", "beta", true));
		// The disabled prod account is skipped and the enabled PROD account is chosen, so matching
		// ignores case and surrounding spaces.
		assertEquals(Collections.singleton("PROD"), WmCloudAccountCache.getAliases());
		assertEquals("uhm.us.example.com:11800", Config.Collector.BACKEND_SERVICE);
		// Valid domain URLs follow the chosen account's region: another us host is accepted and
		// the eu URL is not.
		assertTrue(WmCloudAccountCache.isAValidDomainUrl("https://gamma.us.example.com/x"));
		assertFalse(WmCloudAccountCache.isAValidDomainUrl(EU_URL));
	}

	@Test
	void failureWhileFetchingAccountsMarksTheActiveSpan() {
		AbstractSpan span = ContextManager.createLocalSpan("/wm-cloud/local/demo:accounts");
		new IntegrationLiveAccountsInterceptor().handleMethodException(IntegrationLiveAccounts.class, null, null, null,
				new IllegalStateException("no accounts"));
		assertEquals("no accounts", span.getTags().get("errorMsg"));
		// The exception is also logged on the span as an error event with its class and message.
		assertTrue(span.toString().contains(" error[java.lang.IllegalStateException: no accounts]"), span.toString());
	}
}
