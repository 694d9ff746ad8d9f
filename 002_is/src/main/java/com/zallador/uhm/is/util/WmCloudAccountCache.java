package com.zallador.uhm.is.util;

import com.google.common.base.Strings;
import com.zallador.uhm.cache.InternalCache;

import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.skywalking.apm.agent.core.conf.Config;
import org.apache.skywalking.apm.agent.core.logging.api.ILog;
import org.apache.skywalking.apm.agent.core.logging.api.LogManager;

/**
 *	Cache for storing accounts information as account alias is the key and 'AccountInfoDetails' is the value
 */
public class WmCloudAccountCache {

	// Logger for our class.
	private static final ILog logger = LogManager.getLogger(WmCloudAccountCache.class);
	
	private static InternalCache<String, AccountInfoDetails>  storage = null;
	
	// minimal implementation, not thread safe
	private static Set<String> aliases = new HashSet<>();

	private static Set<String> domainUrls = new HashSet<>();
	
	// Auth strings keyed by account alias
	private static Map<String, String> authMap = new HashMap<>();

	public static InternalCache getInstance() {
		if (storage == null)
			storage = new InternalCache<>();

		return storage;
	}

	public WmCloudAccountCache() {
		getInstance();
	}

	public void add(String alias, AccountInfoDetails acntInfo) {
		storage.add(alias, acntInfo);
		aliases.add(alias);
	}

	public static Set<String> getAliases() {
		return aliases;
	}

	public static void removeAliases(String alias) {
		aliases.remove(alias);
	}

	public void remove(String alias) {
		storage.remove(alias);
	}

	public boolean isAliasEnabled(String alias) {
		return getAccount(alias).isEnable();
	}

	public AccountInfoDetails getAccount(String storageId) {
		return storage.get(storageId);
	}
	
	
	public void clear() {
		storage.clear();
		aliases.clear();
	}
	
	public long size() {
		return storage.size();
	}

	
	public static Set<String> getDomainUrls() {
		return domainUrls;
	}


	public static void addDomainUrl(String domainUrl) {

		String udomainUrl = Config.fetchDomainRegion(domainUrl);
		if(!domainUrls.contains(udomainUrl)) {
			domainUrls.add(udomainUrl);
			logger.debug("added domain region url: "+udomainUrl);
		}
	}
	
	public static boolean isAValidDomainUrl(String domainUrl) {

		String subdomain="";
		if(domainUrl.contains("https")) {
			subdomain = domainUrl.split("https://")[1];
		}else if(domainUrl.contains("http")) {
			subdomain = domainUrl.split("http://")[1];
		}

		if(subdomain.contains("/")) {			
			subdomain = subdomain.split("/")[0];
		}

		String udomainUrl = Config.fetchDomainRegion(domainUrl);
		logger.debug("domain region found status for "+udomainUrl+" is "+ domainUrls.contains(udomainUrl));
		return  domainUrls.contains(udomainUrl);
	}

	public String encodeHeader(AccountInfoDetails accountInfo) {
		String encode = "";
		if (accountInfo != null) {
			String username = (String)accountInfo.getAccountInfo(AccountInfoDetails.ACOUNT_DETAILS_KEY.USERNAME.name());
			String password = (String)accountInfo.getAccountInfo(AccountInfoDetails.ACOUNT_DETAILS_KEY.PASSWORD.name());
			String tenantName = (String)accountInfo.getAccountInfo(AccountInfoDetails.ACOUNT_DETAILS_KEY.TENANT_URL.name());
			String tenantId = (String)accountInfo.getAccountInfo(AccountInfoDetails.ACOUNT_DETAILS_KEY.TENANT_ID.name());
			String alias = (String)accountInfo.getAccountInfo(AccountInfoDetails.ACOUNT_DETAILS_KEY.ALIAS.name());
			String isHybridToken = (String)accountInfo.getAccountInfo(AccountInfoDetails.ACOUNT_DETAILS_KEY.ISHYBRIDTOKEN.name());

			String auth = "";
			if(StringUtils.isEmpty(isHybridToken)){

				auth = username + "#SEP#" + password + "#SEP#" + tenantName + "#SEP#" + tenantId;
			}else {
				auth = alias + "#SEP#" + password + "#SEP#" + tenantName + "#SEP#" + tenantId + "#SEP#" + isHybridToken;
			}
			encode = new String(Base64.getEncoder().encode(auth.getBytes()));
		}
		return encode;
	}


	public static String getAuthForAlias(String alias) {

		if (Strings.isNullOrEmpty(alias))
			return null;
	   
		String auth = authMap.get(alias);
		if (auth == null) {
			logger.debug("auth details not found for "+alias);
		}
			
		return auth;
	}

	public boolean addAuthForAlias(String alias, String auth, boolean enabled) {
	    // Empty alias or auth and disabled accounts are not stored
        if (Strings.isNullOrEmpty(alias) || Strings.isNullOrEmpty(auth) || !enabled)
			return false;
			
		authMap.put(alias, auth);
		logger.debug("added or updated authstore for alias "+alias);
		Config.Agent.ONPREM_AUTHENTICATION = auth;
		return true;
	}
}
