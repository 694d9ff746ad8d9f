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
 * All state is static, so every instance shares one storage, alias set, domain set and auth map.
 */
public class WmCloudAccountCache {

	private static final ILog logger = LogManager.getLogger(WmCloudAccountCache.class);
	private static InternalCache<String,AccountInfoDetails> storage = null;
	private static Set<String> aliases = new HashSet<>();
	private static Set<String> domainUrls = new HashSet<>();
	private static Map<String,String> authMap = new HashMap<String,String>();

	public static InternalCache getInstance() {

		// Created on first call and reused afterwards.
		if (storage == null) {
			storage = new InternalCache<String,AccountInfoDetails>();
		}
		return storage;

	}

	/**
	 * Makes sure storage exists before add, get or remove use it.
	 */
	public WmCloudAccountCache() {
		getInstance();
	}
	
	public void add(String alias, AccountInfoDetails acntInfo) {
		storage.add(alias, acntInfo);
		aliases.add(alias);
	}
	
	public static Set<String> getAliases(){
		return aliases;
	}
	
	public static void removeAliases(String alias){
		aliases.remove(alias);
	}
	
	/**
	 * Removes only the cached account; the alias stays in getAliases until removeAliases is
	 * called.
	 */
	public void remove(String alias) {
		storage.remove(alias);
	}
	
	/**
	 * Method to check the state of the alias & returns true if enabled else flase. <br> 
	 * Note: This returns false (disabled) of the aliasname is not available in the cache 
	 * 
	 * 
	 * @param alias
	 * @return
	 */
	public boolean isAliasEnabled(String alias) {
		AccountInfoDetails account = getAccount(alias);
		return account != null && account.isEnable();
	}
	
	public AccountInfoDetails getAccount(String storageId) {
		return storage.get(storageId);
	}
	
	/**
	 * Empties accounts and aliases only; domain urls and stored auth are kept.
	 */
	public void clear() {
		storage.clear();
		aliases.clear();
	}
	
	public long size() {
		return storage.size();
	}

	/**
	 * gives the set of domainUrls
	 * 
	 * @return
	 */
	public static Set<String> getDomainUrls() {
		return domainUrls;
	}

	/**
	 * adds the domainUrl to the set
	 * @param domainUrl
	 */
	public static void addDomainUrl(String domainUrl) {
		// Stored in the region form returned by fetchDomainRegion, so lookups must use the same
		// form.
		String udomainUrl = Config.fetchDomainRegion(domainUrl);
		if (!domainUrls.contains(udomainUrl)) {
			domainUrls.add(udomainUrl);
			logger.debug("added domain region url: " + udomainUrl);
		}
	}

	/**
	 * validates input.. if it is on the group of domainUrls considered
	 * 
	 * @param domainUrl
	 * @return
	 */
	public static boolean isAValidDomainUrl(String domainUrl) {
		String subdomain = "";
		if (domainUrl.contains("https")) {
			subdomain = domainUrl.split("https://")[1];
		} else if (domainUrl.contains("http")) {
			subdomain = domainUrl.split("http://")[1];
		}
		
		if(subdomain.contains("/")) {
			subdomain = subdomain.split("/")[0];
		}
		// Checked in the same region form that addDomainUrl stores.
		String udomainUrl = Config.fetchDomainRegion(domainUrl);
		logger.debug("domain region found status for " + udomainUrl + " is " + domainUrls.contains(udomainUrl));
		return domainUrls.contains(udomainUrl);
	}
	
	/**
	 * encodes header to 
	 * "username#SEP#password#SEP#domain-url#SEP#subdomain-id" to auth store format,
	 * or "alias#SEP#password#SEP#domain-url#SEP#subdomain-id#SEP#token" for a hybrid token
	 * 
	 * @param accountInfo
	 * @return
	 */
	public String encodeHeader(AccountInfoDetails accountInfo) {
		// A null account yields an empty string, not null.
		String encode = "";
        if (accountInfo != null) {
            String username = (String) accountInfo.getAccountInfo(AccountInfoDetails.ACOUNT_DETAILS_KEY.USERNAME.name());
            String password = (String) accountInfo.getAccountInfo(AccountInfoDetails.ACOUNT_DETAILS_KEY.PASSWORD.name());
            String tenantName = (String) accountInfo.getAccountInfo(AccountInfoDetails.ACOUNT_DETAILS_KEY.TENANT_URL.name());
            String tenantId = (String) accountInfo.getAccountInfo(AccountInfoDetails.ACOUNT_DETAILS_KEY.TENANT_ID.name());
            String alias = (String) accountInfo.getAccountInfo(AccountInfoDetails.ACOUNT_DETAILS_KEY.ALIAS.name());
            String isHybridToken = (String) accountInfo.getAccountInfo(AccountInfoDetails.ACOUNT_DETAILS_KEY.ISHYBRIDTOKEN.name());
            String auth = username + E2EMonConstant.SEPARATOR_PATTERN + password + E2EMonConstant.SEPARATOR_PATTERN + tenantName + E2EMonConstant.SEPARATOR_PATTERN + tenantId;
            // A non-empty hybrid token switches the first field to the alias and appends the token
            // as a fifth field.
            if (!StringUtils.isEmpty(isHybridToken)) {
                auth = alias + E2EMonConstant.SEPARATOR_PATTERN + password + E2EMonConstant.SEPARATOR_PATTERN + tenantName + E2EMonConstant.SEPARATOR_PATTERN + tenantId + E2EMonConstant.SEPARATOR_PATTERN + isHybridToken;
            }
            // Missing fields are concatenated as the text "null"; bytes use the platform default
            // charset.
            encode = new String(Base64.getEncoder().encode(auth.getBytes()));
        }
        return encode;
	}
	
	/**
	 * get encoded header auth token
	 * 
	 * @param alias
	 * @return
	 */
	public static String getAuthForAlias(String alias) {
		// A null or empty alias returns null without a lookup.
		if(Strings.isNullOrEmpty(alias)) {
			return null;
		}
		
		String auth = authMap.get(alias);
		if(auth == null) {
			logger.debug("auth details not found for " + alias);
		}
		
		return auth;	
	}

	/**
	 * populates the authstore cache against the alias and configures
	 * the onprem auth
	 * 
	 * @param alias
	 * @param auth
	 * @param enabled
	 * @return
	 */
	public boolean addAuthForAlias(String alias, String auth, boolean enabled) {		
		// Only enabled entries with a non-empty alias and auth are stored; anything else returns
		// false.
		if(!Strings.isNullOrEmpty(alias) && !Strings.isNullOrEmpty(auth) && enabled) {
			authMap.put(alias, auth);
			logger.debug("added or updated authstore for alias " + alias);
			// The agent holds a single value, so the most recently added alias wins.
			Config.Agent.ONPREM_AUTHENTICATION = auth;
			return true;
		}
		return false;
	}
	
	
}
