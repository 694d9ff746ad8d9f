/*
 * Holds one account's settings in a string-keyed map, plus a map from tenant id to domain name.
 * Typed getters return null, or false for isEnable, when a key is absent. getDomainName falls back
 * to the configured default tenant id.
 */
package com.zallador.uhm.is.util;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds the wmCloud account details
 */
public class AccountInfoDetails {

	/**
	 * Values are stored under the name() of these constants, and the getters look up the same
	 * strings.
	 */
	public static enum ACOUNT_DETAILS_KEY {
		TENANT_URL, USERNAME, PASSWORD, ALIAS, TENANT_ID, IS_ENABLE, AGENT_ID, ACCESS_TOKEN, ISHYBRIDTOKEN
	};

	/**
	 * Values are stored as Object, so each getter casts; a value of another type makes that getter
	 * throw ClassCastException.
	 */
	private Map<String, Object> account_details = new HashMap<>();
	
	//key is the subdomain Id and value is the domain name
	private Map<String,String> tenant_details = new HashMap<>();
	
	public void addAccountInfo(String key, Object value) {
		account_details.put(key, value);
	}

	public void addTenantInfo(String tenantId,String domainName) {
		// A pair with a null id or domain is ignored, and a repeated id replaces the earlier
		// domain.
		if(tenantId != null && domainName != null) {
			tenant_details.put(tenantId, domainName);
		}
	}
	
	public Object getAccountInfo(String key) {
		return account_details.get(key);
	}

	public String getAlias() {
		if (!account_details.isEmpty() && account_details.containsKey(ACOUNT_DETAILS_KEY.ALIAS.name())) {
			return (String) account_details.get(ACOUNT_DETAILS_KEY.ALIAS.name());
		}
		return null;
	}

	public String getTenantUrl() {
		if (!account_details.isEmpty() && account_details.containsKey(ACOUNT_DETAILS_KEY.TENANT_URL.name())) {
			return (String) account_details.get(ACOUNT_DETAILS_KEY.TENANT_URL.name());
		}
		return null;
	}

	public String getUsername() {
		if (!account_details.isEmpty() && account_details.containsKey(ACOUNT_DETAILS_KEY.USERNAME.name())) {
			return (String) account_details.get(ACOUNT_DETAILS_KEY.USERNAME.name());
		}
		return null;
	}

	public String getTenant() {
		if (!account_details.isEmpty() && account_details.containsKey(ACOUNT_DETAILS_KEY.TENANT_ID.name())) {
			return (String) account_details.get(ACOUNT_DETAILS_KEY.TENANT_ID.name());
		}
		return null;
	}

	public boolean isEnable() {
		// default disable
		if (!account_details.isEmpty() && account_details.containsKey(ACOUNT_DETAILS_KEY.IS_ENABLE.name())) {
			return (Boolean) account_details.get(ACOUNT_DETAILS_KEY.IS_ENABLE.name());
		}
		return false;
	}

	/**
	 * Unlike the getters, this reports a key as present even when its stored value is null.
	 */
	public boolean isDetailAvailable(String key) {
		return account_details.containsKey(key);
	}
	
	public boolean isEmpty() {
		return account_details.isEmpty();
	}
	
	/**
	 * An unknown id returns UHM_DEFAULT_TENANT_ID rather than null.
	 */
	public String getDomainName(String teanantId) {
		if(tenant_details.containsKey(teanantId)) {
			return tenant_details.get(teanantId);
		}
		return E2EMonConstant.UHM_DEFAULT_TENANT_ID;
	}
}
