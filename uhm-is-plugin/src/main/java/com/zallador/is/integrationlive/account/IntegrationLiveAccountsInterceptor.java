/*
 * Runs after a static method returns an IntegrationLiveAccounts object, but only while end-to-end
 * monitoring is configured, cloud communication is enabled and no gRPC channel is established yet.
 * It walks every account and keeps those that are enabled and whose alias matches the configured
 * multitenant alias, or "default" when none is configured. Of these, it caches the complete ones
 * in a WmCloudAccountCache keyed by alias. For each alias the cache reports, it then derives a
 * "uhm." backend endpoint from the tenant URL, stores it in Config and the cache, and registers
 * the encoded auth header, setting AUTHSET when registration succeeds. Missing-data warnings are
 * throttled to once per 20 seconds.
 */
package com.zallador.is.integrationlive.account;

import com.google.common.base.Strings;
import com.zallador.uhm.is.util.AccountInfoDetails;
import com.zallador.uhm.is.util.AccountInfoDetails.ACOUNT_DETAILS_KEY;
import com.zallador.uhm.is.util.E2EMonCore;
import com.zallador.uhm.is.util.WmCloudAccountCache;

import java.lang.reflect.Method;
import java.util.Set;

import org.apache.skywalking.apm.agent.core.conf.Config;
import org.apache.skywalking.apm.agent.core.context.ContextManager;
import org.apache.skywalking.apm.agent.core.context.tag.Tags;
import org.apache.skywalking.apm.agent.core.context.trace.AbstractSpan;
import org.apache.skywalking.apm.agent.core.logging.api.ILog;
import org.apache.skywalking.apm.agent.core.logging.api.LogManager;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.MethodInterceptResult;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.StaticMethodsAroundInterceptor;
import org.apache.skywalking.apm.agent.core.remote.GRPCChannelManager;

/**
 * Class to intercept the static method returning IntegrationLiveAccounts and set the account info to Config
 *
 */
public class IntegrationLiveAccountsInterceptor implements StaticMethodsAroundInterceptor{

	private static final ILog logger = LogManager.getLogger(IntegrationLiveAccountsInterceptor.class);
	/**
	 * Minimum gap between "information is missing" warnings, in milliseconds.
	 */
	public static final long PING_FREQUENCY_IN_MILLIS = 20000;		// 20 seconds
	/**
	 * Starts at construction time, so no warning can appear in the first 20 seconds.
	 */
	private long lastPingTime = System.currentTimeMillis();
	/**
	 * First label of every generated backend host, as in "uhm." followed by the fetched domain
	 * region.
	 */
	private String fixedDomainName = "uhm";
	/**
	 * Alias accepted only when no multitenant alias is configured; compared case-insensitively.
	 */
	private String defaultAccountName = "default";

	@Override
	public void beforeMethod(Class clazz, Method method, Object[] allArguments, Class<?>[] parameterTypes,
			MethodInterceptResult result) {
	}

	@Override
	public Object afterMethod(Class clazz, Method method, Object[] allArguments, Class<?>[] parameterTypes, Object ret) {
		// The instanceof test guards the cast in addOrUpdateAccounts and rejects a null return;
		// once the gRPC channel is established, later calls change nothing.
		if(E2EMonCore.isE2EConfigured() && Config.Collector.ESTABLISH_CLOUD_COMMUNICATION && ret instanceof IntegrationLiveAccounts
				&& !GRPCChannelManager.isGrpcChannelEstablished()) {
			
			WmCloudAccountCache accountCache = new WmCloudAccountCache();
			// addOrUpdateAccounts returns the same cache object it was given.
			accountCache = addOrUpdateAccounts(ret, accountCache);
			// encode the username/password
			populateBackendServiceAndAuthInfo(accountCache);
		}
		// do not meddle with the return value
		return ret;
	}

	private WmCloudAccountCache addOrUpdateAccounts(Object ret, WmCloudAccountCache storageUtil) {
		IntegrationLiveAccountInfo[] accounts = ((IntegrationLiveAccounts) ret).getAllAccounts();
		for (IntegrationLiveAccountInfo account : accounts) {
			addActiveAccount(storageUtil, account.getiLiveURL(), account.getPassword(), account.getUsername(),
					account.getTenantID(), account.getAlias(), account.isEnabled());
		}
		return storageUtil;
	}

	private void addActiveAccount(WmCloudAccountCache storageUtil, String tenantUrl, String password, String username,
			String tenantId, String alias, boolean enabled) {
		// Accounts are filtered by alias and enabled flag before completeness is checked, so a
		// rejected account never produces a missing-information warning.
		if (isAValidAccount(alias, enabled)) {
			AccountInfoDetails accountInfo = updateWmCloudAccountInfo(tenantUrl, password, username, tenantId, alias,
					enabled);
			// cache the account info under its alias
			if (accountInfo != null) {
				storageUtil.add(alias, accountInfo);
			}

		}
	}

	/**
	 * Cases: a disabled account is rejected; with a configured alias " Prod ", the trimmed value
	 * matches "prod" in any case and every other alias, including "default", is rejected; with no
	 * configured alias, only "default" in any case is accepted. A whitespace-only configured alias
	 * is not empty yet matches only an empty alias.
	 */
	private boolean isAValidAccount(String alias, boolean enabled) {
		if (!enabled) {
			return false;
		}
		if (Config.Agent.ONPREM_MULTITENANT_ALIAS != null && !Config.Agent.ONPREM_MULTITENANT_ALIAS.isEmpty()
				&& Config.Agent.ONPREM_MULTITENANT_ALIAS.trim().equalsIgnoreCase(alias)) {
			logger.debug("account alias is configured by user as " + Config.Agent.ONPREM_MULTITENANT_ALIAS);
			return true;
		} else if ((Config.Agent.ONPREM_MULTITENANT_ALIAS == null || Config.Agent.ONPREM_MULTITENANT_ALIAS.isEmpty())
				&& alias.equalsIgnoreCase(defaultAccountName)) {
			return true;
		} else {
			logger.debug("error with the account setup for alias \"" + alias + "\". Please check once and retry again");
			return false;
		}
	}

	/**
	 * Called only after isAValidAccount, so enabled is always true here; tenantId is not required
	 * to be non-empty.
	 */
	private AccountInfoDetails updateWmCloudAccountInfo(String tenantUrl, String password, String username,
			String tenantId, String alias, boolean enabled) {

		if (!Strings.isNullOrEmpty(tenantUrl) && !Strings.isNullOrEmpty(password) && !Strings.isNullOrEmpty(username)
				&& !Strings.isNullOrEmpty(alias)) {
			logger.debug("adding or updating account for \"" + alias + "\"");

			AccountInfoDetails account = new AccountInfoDetails();
			account.addAccountInfo(ACOUNT_DETAILS_KEY.ALIAS.name(), alias);
			account.addAccountInfo(ACOUNT_DETAILS_KEY.USERNAME.name(), username);
			account.addAccountInfo(ACOUNT_DETAILS_KEY.PASSWORD.name(), password);
			account.addAccountInfo(ACOUNT_DETAILS_KEY.TENANT_URL.name(), tenantUrl);
			account.addAccountInfo(ACOUNT_DETAILS_KEY.TENANT_ID.name(), tenantId);
			account.addAccountInfo(ACOUNT_DETAILS_KEY.IS_ENABLE.name(), enabled);
			account.addTenantInfo(tenantId, E2EMonCore.extractSubdomain(tenantUrl));
			return account;
		} else if (System.currentTimeMillis() - this.lastPingTime > PING_FREQUENCY_IN_MILLIS) {
			logger.warn("Information is missing; alias: " + alias + ",username:" + username + ", tenantUrl:" + tenantUrl
					+ ",tenantId:" + tenantId);
			this.lastPingTime = System.currentTimeMillis();
		}
		return null;
	}

	/**
	 * Update the back end service and register the encoded auth header for each
	 * cached alias.
	 * 
	 * @param storageUtil account cache to read the accounts from
	 */
	private void populateBackendServiceAndAuthInfo(WmCloudAccountCache storageUtil) {
		// The gRPC check is repeated here because this method does the Config and cache writes.
		if (storageUtil.size() > 0 && !GRPCChannelManager.isGrpcChannelEstablished()) {
			// The aliases come from the class-level getAliases rather than from this instance,
			// while the accounts are read through the instance.
			Set<String> aliases = WmCloudAccountCache.getAliases();
			for (String alias : aliases) {
				// Each alias overwrites BACKEND_SERVICE, so with several aliases Config keeps the
				// endpoint of the last one iterated, while every endpoint is also passed to
				// addDomainUrl.
				this.updateBackendServiceEndpoint(storageUtil.getAccount(alias).getTenantUrl());
				// AUTHSET is set to true when addAuthForAlias returns true for any alias and is
				// never reset to false here.
				if(storageUtil.addAuthForAlias(alias, storageUtil.encodeHeader(storageUtil.getAccount(alias)), storageUtil.getAccount(alias).isEnable())) {
					Config.Agent.AUTHSET = true;
					logger.debug("AUTHSET value set to true");
				}
			}
		}
	}
	

	/**
	 * Generate endpoint and add it to WmCloudAccountCache.
	 * 
	 * @param teanantUrl tenant URL to derive the domain region from
	 */
	private void updateBackendServiceEndpoint(String teanantUrl) {
		try {
			String subdomain = "";
			if (teanantUrl.contains("https"))
				subdomain = teanantUrl.split("https://")[1];
			else if (teanantUrl.contains("http"))
				subdomain = teanantUrl.split("http://")[1];

			if (subdomain.contains("/"))
				subdomain = subdomain.split("/")[0];

			/**
			 * Uhm domain generation logic.
			 */
			String fixedUrl = this.fixedDomainName + "." + Config.fetchDomainRegion(subdomain);
			logger.debug("using fixed domain strategy: " + fixedUrl);
			// The trim applies to the whole endpoint string, so surrounding whitespace from the
			// region or port is removed.
			String domainUrl = (fixedUrl + ":" + Config.Collector.BACKEND_PORT).trim();
			Config.Collector.BACKEND_SERVICE = domainUrl;
			logger.debug("dynamically fetched backend service: " + Config.Collector.BACKEND_SERVICE);
			WmCloudAccountCache.addDomainUrl(domainUrl);
		} catch (Exception e) {
			logger.error("Error while setting up backend service dynamically; current value: "
					+ Config.Collector.BACKEND_SERVICE);
		}
	}

	@Override
	public void handleMethodException(Class clazz, Method method, Object[] allArguments, Class<?>[] parameterTypes,
			Throwable t) {
		// Without an active trace context the exception is not recorded here.
		if (ContextManager.isActive()) {
			ContextManager.activeSpan().errorOccurred().log(t);
			AbstractSpan span = ContextManager.activeSpan();
			// A null or empty message still marks the span as errored with the throwable logged,
			// but writes no log line and no error tag.
			if (!Strings.isNullOrEmpty(t.getLocalizedMessage())) {
				logger.error("Error captured in acocunts fetching: " + t.getLocalizedMessage());
				Tags.UHM.ERROR_MSG.set(span, t.getLocalizedMessage());
			}
		}
	}
}
