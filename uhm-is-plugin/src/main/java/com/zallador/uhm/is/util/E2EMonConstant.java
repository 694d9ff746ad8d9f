/*
 * Shared constants: flags and defaults read once from system properties when the class loads,
 * header and tag names, span operation names, runtime-context keys, service names, pipeline keys
 * and log prefixes. Values backed by a property are fixed for the life of the JVM, so setting the
 * property after the class loads has no effect.
 */
package com.zallador.uhm.is.util;

public class E2EMonConstant {

	/**
	 * Boolean.parseBoolean gives true only for "true", in any letter case; any other value, or no
	 * property, gives false.
	 */
	public static final boolean DEV_MODE = Boolean.parseBoolean(System.getProperty("UHM_DEV_MODE", "false"));

	/**
	 * AccountInfoDetails.getDomainName returns this for tenant ids it has no entry for.
	 */
	public static final String UHM_DEFAULT_TENANT_ID = System.getProperty("UHM_DEFAULT_TENANT_ID", "");

	public static final String UHM_SW_SIX_KEY = System.getProperty("UHM_SW_SIX_KEY", "");
	
	/*
	 * Header key for the execution control parameters of an outbound call
	 */ 
	public static final String WMIC_EXECUTION_PARAM_HEADER_KEY = "X-WMIC-EXECUTION-CONTROL-PARAMETERS-AS-JSON";

	public static final String X_WMIC_SUBDOMAIN_HEADER_KEY = "X-WMIC-SUBDOMAIN";
	
	/**
	 * Parsed with the same rule as DEV_MODE, but from a different property.
	 */
	public static final boolean DEVELOPER_MODE = Boolean.parseBoolean(System.getProperty("UHM_DEVELOPER_MODE", "false"));
	
	public static final String ERROR_MSG = "Error: ";
	
	public static final String SERVICE_NAME ="serviceName";
	public static final String STAGE_NAME ="stage";
	public static final String STAGE_ID ="stageId";
	public static final String TENANT_ID ="tenantId";
	public static final String LOCALSPAN="localspan";
	public static final String CUSTOM_TAG = "customId";
	public static final String SERVICE_THREAD_NAME = "Start";
	/**
	 * AuditLogManagerInterceptor uses these as operation names both when it starts exit spans and
	 * when it stops them.
	 */
	public static final String EXIT__HTTP_NAME = "http:outbound";
	public static final String EXIT__PUBLISH_NAME = "publish:outbound";
	public static final String CONTEXT_TAG_HAS_CHILD= "child";
	
	//skywalking context crossover configurations
	public static final String CONTEXT_UM_EVENT  ="umEvent";
	/**
	 * ServiceThreadInitMethodInterceptor looks up these keys, together with CONTEXT_UM_EVENT, and
	 * copies the values into a new thread's dynamic field.
	 */
	public static final String CONTEXT_TENANT_ID = "tid";
	public static final String CONTEXT_STAGE_ID  = "stg";
	
	/**
	 * The leading $ is part of each tag key.
	 */
	public static final String SPAN_TAG_CONNECTION_ALIAS			= "$connectionAlias";
	public static final String SPAN_TAG_APPLICATION_NAME			= "$applicationName";
	public static final String SPAN_TAG_REQUEST_TO_ONPREM_QUEUE_NAME= "$requestToOnPremiseQueueName";
	public static final String SPAN_TAG_REQUEST_ID= "requestID";
	public static final String NODE_TYPE= "nodeType";

	//span tag to disable the duration
	public static final String DISABLE_DURATION="disableDuration";
	
	//WM IS Built-in Services name patterns
	public static final String CLOUD_OPERATION_NAME_PATTERN = "/wm-cloud/";
	/**
	 * This is nested under CLOUD_OPERATION_NAME_PATTERN, so any name that contains the local
	 * pattern also contains the general one.
	 */
	public static final String CLOUD_OPERATION_LOCAL_NAME_PATTERN = "/wm-cloud/local/";
	/**
	 * Joins the fields of the auth string that WmCloudAccountCache.encodeHeader builds before
	 * Base64 encoding.
	 */
	public static final String SEPARATOR_PATTERN = "#SEP#";
	public static final String PATTERN_TRIGGER_NAME = "trigger/";
	
	//Common IS API/services names
	public static final String IS_SERVICE_PUB_CLIENT_HTTP="pub.client:http";
	
	/**
	 * Service names are written as namespace:service.
	 */
	public static final String IS_SERVICE_PUB_PUBLISH="pub.publish:publish";
	public static final String IS_SERVICE_PUB_PUBLISH_AND_WAIT="pub.publish:publishAndWait";
	public static final String IS_SERVICE_PUB_PUBLISH_DELIVER="pub.publish:deliver";
	
	// input data tags
	public static final String IDATA_URL="url";
	/**
	 * Pipeline keys read by the exit-span code: url and headers for HTTP calls, document and
	 * documentTypeName for publish.
	 */
	public static final String IDATA_HEADERS="headers";
	public static final String IDATA_DOCUMENT="document";
	public static final String IDATA_DOCUMENT_TYPE_NAME="documentTypeName";
	public static final String IDATA_ENV="_env";
	
	//Logging messages
	public static final String LOG_ENTRY_SPAN_CREATED =  "[SPAN][ENTRY_CREATED]: Service Name: ";
	/**
	 * Each prefix ends with "Service Name: ", so the service name is appended directly after it.
	 */
	public static final String LOG_ENTRY_SPAN_CLOSED =   "[SPAN][ENTRY_CLOSED]: Service Name: ";
	public static final String LOG_LOCAL_SPAN_CREATED =  "[SPAN][LOCAL_CREATED]: Service Name: ";
	public static final String LOG_LOCAL_SPAN_CLOSED =   "[SPAN][LOCAL_CLOSED]: Service Name: ";
	public static final String LOG_ENTRYL_SPAN_DISCARD = "[SPAN][ENTRY_DISCARD]: Service Name: ";
	public static final String LOG_LOCAL_SPAN_DISCARD =  "[SPAN][LOCAL_DISCARD]: Service Name: ";
	public static final String LOG_ENTRY_LOCAL_SPAN_CREATED =  "[SPAN][ENTRY_LOCAL_CREATED]: Service Name: ";
}
