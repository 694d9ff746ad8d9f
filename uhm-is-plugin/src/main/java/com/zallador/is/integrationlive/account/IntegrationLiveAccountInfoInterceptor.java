/*
 * Runs after an account-info method returns, but only when end-to-end monitoring is configured and
 * cloud communication is enabled. It reads the tenant URL, password, username and tenant id from
 * the intercepted object and takes the method's return value as the account name. When URL,
 * password and username are all present, it builds an AccountInfoDetails, caches it under the
 * tenant id, derives a backend endpoint from the tenant URL if none is configured, and writes the
 * encoded auth header and AUTHSET into the agent Config. Logging in both outcomes is throttled by
 * lastPingTime.
 */
package com.zallador.is.integrationlive.account;

import com.google.common.base.Strings;
import com.zallador.uhm.is.util.AccountInfoDetails;
import com.zallador.uhm.is.util.AccountInfoDetails.ACOUNT_DETAILS_KEY;
import com.zallador.uhm.is.util.E2EMonCore;
import com.zallador.uhm.is.util.WmCloudAccountCache;

import java.lang.reflect.Method;

import org.apache.skywalking.apm.agent.core.conf.Config;
import org.apache.skywalking.apm.agent.core.logging.api.ILog;
import org.apache.skywalking.apm.agent.core.logging.api.LogManager;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.EnhancedInstance;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.InstanceMethodsAroundInterceptor;
import org.apache.skywalking.apm.agent.core.plugin.interceptor.enhance.MethodInterceptResult;

/**
 * Class to intercept an IntegrationLiveAccountInfo method and set the account info to SkyWalking config
 *
 */
public class IntegrationLiveAccountInfoInterceptor implements InstanceMethodsAroundInterceptor{

	private static final ILog logger = LogManager.getLogger(IntegrationLiveAccountInfoInterceptor.class);
	/**
	 * Minimum gap between throttled log lines, in milliseconds.
	 */
	public static final long PING_FREQUENCY_IN_MILLIS = 20000;		// 20 seconds
	/**
	 * Set at construction, so the first throttled log line can only appear more than 20 seconds
	 * after this interceptor is created; both branches of updateWmCloudAccountInfo read and reset
	 * it.
	 */
	private long lastPingTime = System.currentTimeMillis();
	
	/**
	 * Does nothing, because the account name needed here is only known from the return value after
	 * the call.
	 */
	@Override
	public void beforeMethod(EnhancedInstance objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
			MethodInterceptResult result) throws Throwable {
		
	}

	/**
	 * Only the URL, password and username are required to be non-empty; tenantId and accoutName
	 * may be null or empty and are stored as given.
	 */
	private void updateWmCloudAccountInfo(String tenantUrl, String password, String username, String tenantId, String accoutName) {
		
		if(!Strings.isNullOrEmpty(tenantUrl) && !Strings.isNullOrEmpty(password) && !Strings.isNullOrEmpty(username)) {
			AccountInfoDetails accountDetails = new AccountInfoDetails();
			accountDetails.addAccountInfo(ACOUNT_DETAILS_KEY.ALIAS.name(), accoutName);
			accountDetails.addAccountInfo(ACOUNT_DETAILS_KEY.USERNAME.name(), username);
			accountDetails.addAccountInfo(ACOUNT_DETAILS_KEY.PASSWORD.name(), password);
			accountDetails.addAccountInfo(ACOUNT_DETAILS_KEY.TENANT_URL.name(), tenantUrl);
			accountDetails.addAccountInfo(ACOUNT_DETAILS_KEY.TENANT_ID.name(), tenantId);
			
//			cache the account details under the tenant id
			accountDetails.addTenantInfo(tenantId, E2EMonCore.extractSubdomain(tenantUrl));
			// The details are keyed by tenant id, which is also the key passed to addTenantInfo
			// above.
			WmCloudAccountCache storageUtil = new WmCloudAccountCache();
			storageUtil.add(tenantId, accountDetails);
	        
		    // update only if back end service is not configured from user
			if(Config.Collector.BACKEND_SERVICE.trim().length() == 0) {
				this.generateBackendServiceEndpoint(tenantUrl);
			}

			// encode the username/password
			Config.Agent.ONPREM_AUTHENTICATION = storageUtil.encodeHeader(accountDetails);
		    Config.Agent.AUTHSET = true;
		    // useful for debugging
			if(System.currentTimeMillis() - this.lastPingTime > PING_FREQUENCY_IN_MILLIS) {
				logger.debug("Information found accoutName:"+accoutName+",username:"+username+", tenantUrl:"+tenantUrl+",tenantId:"+tenantId);
				logger.debug("tenant info saved, tanantId: " + tenantId +", tenantName: "+E2EMonCore.extractSubdomain(tenantUrl));
				this.lastPingTime = System.currentTimeMillis();
			}
		}else if(System.currentTimeMillis() - this.lastPingTime > PING_FREQUENCY_IN_MILLIS){
			logger.error("Information is missing; accoutName: "+accoutName+",username:"+username+", tenantUrl:"+tenantUrl+",tenantId:"+tenantId);
			this.lastPingTime = System.currentTimeMillis();
		}
	}
	
	@Override
	public Object afterMethod(EnhancedInstance objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
			Object ret) throws Throwable {
		if(E2EMonCore.isE2EConfigured() && Config.Collector.ESTABLISH_CLOUD_COMMUNICATION) {
			// The cast requires the enhanced instance to be an IntegrationLiveAccountInfo.
			String tenantUrl = ((IntegrationLiveAccountInfo)objInst).getiLiveURL();
			String password = ((IntegrationLiveAccountInfo)objInst).getPassword();
			String username = ((IntegrationLiveAccountInfo)objInst).getUsername();
			String tenantId = ((IntegrationLiveAccountInfo)objInst).getTenantID();
			// A non-String return value would make this cast throw a ClassCastException.
			String accoutName = (String)ret;
			updateWmCloudAccountInfo(tenantUrl, password, username, tenantId, accoutName);
		}
		// do not meddle with the return value
		return ret;
	}
	
	/**
	 * Set the back end service to the host of the tenant URL and the back end port.
	 * 
	 * @param teanantUrl tenant URL to take the host from
	 */
	private void generateBackendServiceEndpoint(String teanantUrl) {
		try {
			String subdomain = "";
			if (teanantUrl.contains("https"))
				subdomain = teanantUrl.split("https://")[1];
			else if (teanantUrl.contains("http"))
				subdomain = teanantUrl.split("http://")[1];
			
			if (subdomain.contains("/"))
				subdomain = subdomain.split("/")[0];

			Config.Collector.BACKEND_SERVICE = subdomain + ":" + Config.Collector.BACKEND_PORT;
		    logger.debug("dynamically fetched backend service: " + Config.Collector.BACKEND_SERVICE);
		}catch (Exception e) {
			logger.error("Error while setting up backend service dynamically; current value: " + Config.Collector.BACKEND_SERVICE);
		}
	}
	
	@Override
	public void handleMethodException(EnhancedInstance objInst, Method method, Object[] allArguments,
			Class<?>[] argumentsTypes, Throwable t) {
		// Exceptions thrown by the intercepted method are handed to E2EMonCore unchanged.
		E2EMonCore.handleInterceptorException(t);
	}

}
