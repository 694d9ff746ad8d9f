/*
 * Tests how WmCloudAccountCache builds the Base64 authentication header from account details, with
 * and without a hybrid token. It also tests the fallbacks for a tenant or alias that nothing was
 * stored for.
 */
package com.zallador.uhm.is.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zallador.uhm.is.util.AccountInfoDetails.ACOUNT_DETAILS_KEY;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class WmCloudAccountCacheTest extends AgentTestSupport {

	@Test
	void headerIsEncodedWithUsernameOrAsHybridToken() {
		AccountInfoDetails account = new AccountInfoDetails();
		String[] details = { "ALIAS", "default", "USERNAME", "jdoe", "PASSWORD", "pw", "TENANT_URL",
				"https://acme.eu.example.com", "TENANT_ID", "acme" };
		for (int i = 0; i < details.length; i += 2) {
			account.addAccountInfo(details[i], details[i + 1]);
		}
		WmCloudAccountCache cache = new WmCloudAccountCache();
		// The plain header is username, password, tenant URL and tenant id joined by #SEP#.
		assertEquals("jdoe#SEP#pw#SEP#https://acme.eu.example.com#SEP#acme",
				new String(Base64.getDecoder().decode(cache.encodeHeader(account))));
		account.addAccountInfo(ACOUNT_DETAILS_KEY.ISHYBRIDTOKEN.name(), "token-1");
		// With a hybrid token, the alias replaces the username and the token is appended as a
		// fifth field.
		assertEquals("default#SEP#pw#SEP#https://acme.eu.example.com#SEP#acme#SEP#token-1",
				new String(Base64.getDecoder().decode(cache.encodeHeader(account))));
	}

	@Test
	void unknownTenantOrAliasFallsBackToTheDefaults() {
		// An account with no tenant entry falls back to the default tenant id constant.
		assertEquals(E2EMonConstant.UHM_DEFAULT_TENANT_ID, new AccountInfoDetails().getDomainName("acme"));
		assertFalse(new WmCloudAccountCache().isAliasEnabled("unknown"));
	}
}
