/*
 * Connects Integration Server service runs to the SkyWalking tracing agent. It opens entry spans
 * from messaging events, HTTP request headers or trigger transaction ids, and turns some of them
 * into local spans that reference the caller's segment. It also opens exit spans and copies their
 * headers into outgoing IData, then tags, marks and closes spans. Most span operations first call
 * isE2EConfigured, which detects the agent lazily and fills the service lists. The entry-span
 * methods store tenant and stage in the agent's runtime context under "tid" and "stg". Local spans
 * and outgoing sw6 values later read them back, in the form sw6 + "-#SEP#" + tenant + "#SEP#" +
 * stage that the ref-key parsers split apart again.
 */
package com.zallador.uhm.is.util;

import com.google.common.base.Strings;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nEventProperties;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSServiceType;
import com.wm.net.EncodeURL;
import com.wm.net.HttpHeader;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.skywalking.apm.agent.core.conf.Config;
import org.apache.skywalking.apm.agent.core.context.CarrierItem;
import org.apache.skywalking.apm.agent.core.context.ContextCarrier;
import org.apache.skywalking.apm.agent.core.context.ContextManager;
import org.apache.skywalking.apm.agent.core.context.ContextSnapshot;
import org.apache.skywalking.apm.agent.core.context.tag.Tags;
import org.apache.skywalking.apm.agent.core.context.trace.AbstractSpan;
import org.apache.skywalking.apm.agent.core.context.trace.SpanLayer;
import org.apache.skywalking.apm.agent.core.context.trace.TraceSegmentRef;
import org.apache.skywalking.apm.agent.core.logging.api.ILog;
import org.apache.skywalking.apm.agent.core.logging.api.LogManager;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Holds no instance state; the agent flag and the two service lists below are static and shared by
 * every caller in the server.
 */
public final class E2EMonCore {
    private E2EMonCore() {
        // utility class, not to be instantiated.
    }

    private static final ILog logger = LogManager.getLogger(E2EMonCore.class);
    /**
     * Set once the agent's Config class has been found; while it is false, isE2EConfigured repeats
     * the class lookup on each call.
     */
    private static boolean IS_E2E_AGENT_LOADED = false;
    /**
     * Service names treated as remote calls; empty until isE2EConfigured first succeeds, then
     * holds one entry.
     */
    private static List<String> RCP_SERVICE_LISTS = new ArrayList<String>();
    /**
     * Service names treated as publish calls; empty until isE2EConfigured first succeeds, then
     * holds three entries.
     */
    private static List<String> PUBLISH_SERVICE_LISTS = new ArrayList<String>();

    /**
     * create and populate entry span of type http for a given service processing
     * from UM event @nConsumeEvent umevent
     * 
     * @param event     UM event carrying the sw6 key
     * @param qualifier service name, taken from the event if null
     * 
     **/
    public static void startEntrySpan(nConsumeEvent event, String qualifier) {
        // Nothing is traced when the agent is absent; the ParseException declared by the carrier
        // helpers is the only exception caught here.
        if (isE2EConfigured()) {
            try {
                String svcName = "";
                // The carrier is filled from the event's sw6 property before the name is chosen,
                // and every carrier item gets that same value.
                ContextCarrier contextCarrier = createContextCarrier(event);
                // A null qualifier falls back to the event's serviceName property, which is empty
                // text when the event is null or cannot be read.
                if (qualifier == null) {
                    svcName = getServiceName(event);
                } else {
                    svcName = qualifier;
                }
                String sw6Value = getSWSixKey(event);
                // Without an sw6 value no span is opened, so an event carrying no upstream trace
                // produces nothing here unless DEV_MODE supplies a default key.
                if (!Strings.isNullOrEmpty(sw6Value)) {
                    // The operation name is prefixed so that stopSpan(svcName) can match it later;
                    // qualifier pkg:svc gives /wm-cloud/pkg:svc.
                    AbstractSpan span = ContextManager.createEntrySpan("/wm-cloud/" + svcName,
                            contextCarrier);
                    // Tags are written only when the agent reports the new span as valid.
                    if (ContextManager.isActiveSpanValid()) {
                        logger.debug("[SPAN][ENTRY_CREATED]: Service Name: " + span.getOperationName());
                        populateSpanData(event, span, svcName);
                        SpanLayer.asHttp(span);
                    }
                }
            } catch (ParseException t) {
                logger.error("Error while creating entry span:" + t.getMessage());
            }
        }
    }

    /**
     * create an entry span for a trigger processing from the transaction id and
     * transform it into a local span referencing the caller
     * 
     * @param qualifier     server/service from which the entry span has to be
     *                      created
     * @param transactionId id for tracking the flow trigger processing.
     * 
     **/
    public static void startEntrySpan(String qualifier, String transactionId) {
        if (isE2EConfigured()) {
            try {
                // The transaction id must not be null, since split would throw a
                // NullPointerException that the catch does not cover. Only the text before -#SEP#
                // becomes the sw6 value, so abc-#SEP#t1#SEP#s1 gives abc, and an id without
                // separators is used whole.
                String sw6 = transactionId.split("\\-#SEP#")[0];
                // A non-null id sets only the carrier item whose key is sw6.
                ContextCarrier contextCarrier = createContextCarrierWithId(sw6);
                // This entry span exists only so its context can be captured; addEntryAsLocalRef
                // discards it and continues in a local span.
                AbstractSpan span = ContextManager.createEntrySpan("/wm-cloud/" + qualifier,
                        contextCarrier);
                if (ContextManager.isActiveSpanValid()) {
                    logger.debug("[SPAN][ENTRY_LOCAL_CREATED]: Service Name: " + span.getOperationName());
                    AbstractSpan local = addEntryAsLocalRef(qualifier, contextCarrier,
                            "Discarding the entry span created from Trigger");
                    // A null result means the conversion failed and was already logged, so no tags
                    // are written.
                    if (null != local) {
                        Tags.UHM.OPERATION_NAME.set(local, qualifier);
                        // Component is the trimmed agent service name, or empty text when the
                        // agent has none.
                        if (null != Config.Agent.SERVICE_NAME) {
                            Tags.UHM.COMPONENT.set(local, Config.Agent.SERVICE_NAME.trim());
                        } else {
                            Tags.UHM.COMPONENT.set(local, "");
                        }
                        Tags.UHM.HOSTNAME.set(local, getHostNameOrIP());
                        // Both values are parsed from the full transaction id: abc-#SEP#t1#SEP#s1
                        // gives tenant t1 and stage s1, and a missing stage gives null.
                        String tenantId = getTenantIdFromRefKeyIfAny(transactionId);
                        String stageId = getStageIdFromRefKeyIfAny(transactionId);
                        Tags.UHM.TENANT_ID.set(local, tenantId);
                        Tags.UHM.STAGE.set(local, stageId);
                        // Stored in the runtime context so that later local spans and outgoing sw6
                        // values in this trace carry the same tenant and stage; null values are
                        // not stored.
                        propagateDetailsAcrossContext("tid", tenantId);
                        propagateDetailsAcrossContext("stg", stageId);
                    }
                }
            } catch (ParseException e) {
                logger.error("Error while creating entry span:" + e.getMessage());
            }
        }
    }

    /**
     * create and populate entry span of type http for a given service processing
     * from IS invoke state
     * 
     * @param qualifier server/service from which the entry span has to be created
     * @param state     IS invoke state for service
     *
     **/
    public static void startEntrySpan(String qualifier, InvokeState state) {
        if (isE2EConfigured()) {
            try {
                // A null id makes the carrier read its sw6 value from the current HTTP request
                // headers through getSw6Key.
                ContextCarrier contextCarrier = createContextCarrierWithId(null);
                // The header is read a second time to keep the full ref key, because the carrier
                // holds only the sw6 part without tenant and stage.
                String refKey = getSw6Key();
                // With no sw6 in the request, and no developer-mode default, no span is opened.
                if (!Strings.isNullOrEmpty(refKey)) {
                    ContextManager.createEntrySpan("/wm-cloud/" + qualifier, contextCarrier);
                    if (ContextManager.isActiveSpanValid()) {
                        // As in the trigger case, the entry span is replaced by a local span that
                        // references the caller's segment.
                        AbstractSpan local = addEntryAsLocalRef(qualifier, contextCarrier,
                                "Discarding the entry span created from Remote Calls");
                        if (null != local) {
                            // Tags come from the full ref key and are also propagated into the
                            // runtime context.
                            populateSpanData(local, qualifier, refKey);
                            SpanLayer.asHttp(local);
                        }
                    }
                }
            } catch (ParseException e) {
                logger.error("Error while creating entry span:" + e.getMessage());
            }
        }
    }

    /**
     * add custom id in the span
     * 
     * @param span
     * @param value
     */
    public static void addCustomId(AbstractSpan span, String value) {
        // Both arguments must be non-null, otherwise the call does nothing.
        if (span != null && value != null) {
            span.tag("customId", value);
            logger.debug("Custome Id found: " + value);
        }
    }

    // replaces the active entry span by a local span that references the carrier's segment
    private static AbstractSpan addEntryAsLocalRef(String serviceName, ContextCarrier contextCarrier, String msg) {
        // Any failure in these steps is logged and yields null, leaving whatever span state had
        // been reached so far.
        try {
            logger.debug("transforming entry spans to local servicename:" + serviceName);
            // The snapshot must be taken while the entry span is still active; it lets the new
            // local span continue the same trace after the entry span is gone.
            ContextSnapshot snapshot = ContextManager.capture();
            // The entry span is dropped rather than reported; the message only goes into the debug
            // log.
            discardActiveSpan(msg);
            stopSpan();
            // addChild is false, so unlike the one-argument startLocalSpan this local span does
            // not put child=true into the runtime context.
            startLocalSpan(serviceName, false);
            ContextManager.continued(snapshot);
            // The reference built from the incoming carrier links the local span to the caller's
            // segment in place of the discarded entry span.
            TraceSegmentRef ref = new TraceSegmentRef(contextCarrier);
            AbstractSpan local = ContextManager.activeSpan();
            local.ref(ref);
            logger.debug("[SPAN][ENTRY_LOCAL_CREATED]: Service Name: " + serviceName);
            return local;
        } catch (Exception e) {
            logger.error("Error while transforimng entry span to local for service :" + serviceName
                    + ", error msg:" + e.getMessage());
        }
        return null;
    }

    /**
     * returns tenantId if transactionId is ref Key
     * 
     * @param transactionId
     * @return
     */
    public static String getTenantIdFromRefKeyIfAny(String transactionId) {
        // Returns the second #SEP# field: abc-#SEP#t1#SEP#s1 splits into abc-, t1 and s1, giving
        // t1.
        if (transactionId == null) {
            return null;
        }
        String[] values = transactionId.split("#SEP#");
        // An id without any #SEP# gives one field, so the result is the default tenant in DEV_MODE
        // and null otherwise.
        if (values.length >= 2) {
            return (values[1]);
        } else if (E2EMonConstant.DEV_MODE) {
            return (E2EMonConstant.UHM_DEFAULT_TENANT_ID);
        }
        return null;
    }

    /**
     * returns stageId if transactionId is ref Key
     * 
     * @param transactionId
     * @return
     */
    public static String getStageIdFromRefKeyIfAny(String transactionId) {
        if (transactionId == null) {
            return null;
        }
        // Stage is the third #SEP# field; String.split drops trailing empty fields, so
        // abc-#SEP#t1#SEP# yields only two fields and returns null.
        String[] values = transactionId.split("#SEP#");
        if (values.length >= 3) {
            return (values[2]);
        }
        return null;
    }

    /**
     * returns sw6 if transactionId is ref Key
     * 
     * @param transactionId
     * @return
     */
    public static String getSw6FromRefKeyIfAny(String transactionId) {
        if (transactionId == null) {
            return null;
        }
        // The pattern matches the literal text -#SEP#, so abc-#SEP#t1#SEP#s1 gives abc, and an id
        // without it comes back whole.
        String[] values = transactionId.split("\\-#SEP#");
        if (values.length >= 1) {
            return (values[0]);
        }
        return null;
    }

    /**
     * put the given detail into the runtime context of the active context
     * 
     *
     */
    public static void propagateDetailsAcrossContext(String key, Object value) {
        // Nothing is stored when the agent is missing, no trace context is active, or the value is
        // null.
        if (E2EMonCore.isE2EConfigured() && ContextManager.isActive()) {
            if (null != value) {
                if (logger.isDebugEnable()) {
                    logger.debug("Setting runtimeContext details {} : {} ", key, value);
                }
                ContextManager.getRuntimeContext().put(key, value);
            }
        }
    }

    /**
     * find a detail (e.g. tenantId, stageid) in the runtime context
     * 
     * @param key
     * @return
     *
     */
    public static Object findDetailsAcrossContext(String key) {
        // Returns null when the agent is missing or the key was never stored, so callers such as
        // startLocalSpan may tag null tenant or stage.
        if (E2EMonCore.isE2EConfigured()) {
            Object object = ContextManager.getRuntimeContext().get(key);
            if (null != object) {
                if (logger.isDebugEnable()) {
                    logger.debug("Returing object from runtimeContext for key : {} ", key);
                }
                return object;
            }
        }
        return null;
    }

    /**
     * returns fully qualified name of the service
     * 
     * @param serviceName
     * @return
     */
    public static String getPatterServiceName(String serviceName) {
        // Gives the same prefixed form used for entry and exit span names; pkg:svc becomes
        // /wm-cloud/pkg:svc.
        return ("/wm-cloud/" + serviceName);
    }

    /**
     * staring local span for service
     * 
     * @param serviceName
     */
    public static void startLocalSpan(String serviceName) {
        // Besides opening the span, this form marks the runtime context with child=true.
        startLocalSpan(serviceName, true);
    }

    /**
     * staring local span for service
     * 
     * @param serviceName
     */
    public static void startLocalSpan(String serviceName, boolean addChild) {
        if (isE2EConfigured()) {
            // Local spans use a separate /wm-cloud/local/ prefix, which stopSpan(svcName) also
            // accepts.
            AbstractSpan span = ContextManager.createLocalSpan("/wm-cloud/local/" + serviceName);
            if (ContextManager.isActiveSpanValid()) {
                Tags.UHM.OPERATION_NAME.set(span, serviceName);
                if (null != Config.Agent.SERVICE_NAME) {
                    Tags.UHM.COMPONENT.set(span, Config.Agent.SERVICE_NAME.trim());
                } else {
                    Tags.UHM.COMPONENT.set(span, "");
                }
                // Tenant and stage come from the runtime context that an earlier entry span or
                // propagate call filled; they are null when nothing was stored.
                Tags.UHM.TENANT_ID.set(span, (String) findDetailsAcrossContext("tid"));
                Tags.UHM.STAGE.set(span, (String) findDetailsAcrossContext("stg"));
                Tags.UHM.HOSTNAME.set(span, getHostNameOrIP());
                // The child marker is written only after the span is known to be valid.
                if (addChild) {
                    propagateDetailsAcrossContext("child", "true");
                }
                logger.debug("[SPAN][LOCAL_CREATED]: Service Name: " + span.getOperationName());
            }
        }
    }

    /**
     * handle exception by marking the active span as error
     * 
     * @param t
     */
    public static void handleInterceptorException(Throwable t) {
        if (isE2EConfigured()) {
            try {
                // Only the active span is marked, and the status is set unconditionally, so it
                // overrides any status written earlier through updateStatus.
                if (ContextManager.isActive()) {
                    Tags.UHM.TRANSACTION_STATUS.set(ContextManager.activeSpan(),
                            "3");
                    // The throwable is logged on the span even when its message is empty; the
                    // message tag is added only for non-empty text.
                    ContextManager.activeSpan().errorOccurred().log(t);
                    if (!Strings.isNullOrEmpty(t.getLocalizedMessage())) {
                        logger.error("Error captured in onprem IS plugin : " + t.getLocalizedMessage());
                        Tags.UHM.ERROR_MSG.set(ContextManager.activeSpan(), t.getLocalizedMessage());
                    }
                }
            } catch (Exception e1) {
                // Exceptions from the tracing calls are logged here and not passed on to the
                // caller.
                logger.error("Error: ", e1);
            }
        }
    }

    /**
     * Exitspan
     * 
     * Create an exit span, returning the service invokeservice along with sw6 to be
     * passed in headers.
     * 
     * @param fullyQualifiedName - the service name
     * @param invokeservice      - an idata collection of the input parameters
     * @param remotePeer         - external url to be used
     * 
     */
    public static IData startExitSpan(String fullyQualifiedName, IData invokeservice, String remotePeer) {

        if (isE2EConfigured()) {
            if (logger.isDebugEnable()) {
                logger.debug("Creating exit span for {0}", fullyQualifiedName);
            }
            // createExitSpan fills this fresh carrier with the headers that the next hop needs.
            ContextCarrier contextCarrier = new ContextCarrier();
            ContextManager.createExitSpan("/wm-cloud/" + fullyQualifiedName, contextCarrier,
                    remotePeer);
            // Only the operation-name tag depends on an active context; the header copying below
            // runs either way.
            if (ContextManager.isActive()) {
                Tags.UHM.OPERATION_NAME.set(ContextManager.activeSpan(), fullyQualifiedName);
            }

            // A null input gets a new IData, so callers must use the returned document rather than
            // their own reference.
            if (invokeservice == null) {
                invokeservice = IDataFactory.create();
            }

            IDataCursor c = invokeservice.getCursor();
            CarrierItem next = contextCarrier.items();

            // Each carrier header is written under its own key with its value extended by the
            // current tenant and stage; abc becomes abc-#SEP#t1#SEP#s1.
            while (next.hasNext()) {

                next = next.next();

                String updatedSw6Value = updateSw6Key(next.getHeadValue());
                IDataUtil.put(c, next.getHeadKey(), updatedSw6Value);

            }

            c.destroy();
        }
        // When the agent is absent the input comes back unchanged, which may be null.
        return invokeservice;

    }

    /**
     * 
     * @param sw6Value new sw6 value to be updated.
     * @return
     */
    private static String updateSw6Key(String sw6Value) {
        // The separator always follows the value; a tenant is followed by another separator, while
        // a stage closes the key. With neither present the result is abc-#SEP#, whose sw6 part
        // still parses back to abc.
        if (null != sw6Value) {
            StringBuilder updatedKey = new StringBuilder();
            Object tenantId = E2EMonCore.findDetailsAcrossContext("tid");
            Object stageId = E2EMonCore.findDetailsAcrossContext("stg");
            updatedKey.append(sw6Value).append('-')
                    .append("#SEP#");
            if (null != tenantId) {
                updatedKey.append(tenantId).append("#SEP#");
            }
            if (null != stageId) {
                updatedKey.append(stageId);
            }

            logger.debug("updated sw6 value: " + updatedKey.toString());
            return updatedKey.toString();
        }

        // A null header value is passed through as null.
        return sw6Value;
    }

    /**
     * Stop the current span if it belongs to the given service
     * 
     * @param svcName service name
     * 
     */
    public static void stopSpan(String svcName) {
        if (isE2EConfigured()) {
            if (ContextManager.isActive()) {
                String operationName = ContextManager.activeSpan().getOperationName();
                // Both name forms are compared exactly: pkg:svc matches /wm-cloud/pkg:svc or
                // /wm-cloud/local/pkg:svc, and any other active span is left open.
                String localSpanService = "/wm-cloud/local/" + svcName;
                svcName = "/wm-cloud/" + svcName;
                logger.debug("stopping span: srviceName: " + svcName + ", opName:" + operationName
                        + ", localSpanService:" + localSpanService);
                if (operationName.contentEquals(svcName) || operationName.contentEquals(localSpanService)) {
                    stopSpan();
                }
            }
        }
    }

    /**
     * Stop the Current span
     * 
     */
    public static void stopSpan() {
        if (isE2EConfigured()) {
            if (ContextManager.isActive()) {
                AbstractSpan activeSpan = ContextManager.activeSpan();
                // The entry check only selects the log text; entry and local spans are stopped the
                // same way.
                if (activeSpan.isEntry()) {
                    logger.debug("[SPAN][ENTRY_CLOSED]: Service Name: " + activeSpan.getOperationName());
                } else {
                    logger.debug("[SPAN][LOCAL_CLOSED]: Service Name: " + activeSpan.getOperationName());
                }
                ContextManager.stopSpan();
            }
        }
    }

    /**
     * Update transaction Status
     * 
     * @status status of the request
     * @errorMsg Error Message
     *
     */
    public static void updateStatus(String status, String errorMsg) {
        if (isE2EConfigured() && ContextManager.isActive() && ContextManager.isActiveSpanValid()) {
            // setIfNotPresent keeps the first status written on the span, while the error message
            // tag is overwritten on each call that has non-empty text.
            Tags.UHM.TRANSACTION_STATUS.setIfNotPresent(ContextManager.activeSpan(), status);
            if (!Strings.isNullOrEmpty(errorMsg)) {
                logger.error("Error captured in onprem IS plugin : " + errorMsg);
                Tags.UHM.ERROR_MSG.set(ContextManager.activeSpan(), errorMsg);
            }
        }
    }

    /**
     * Discard Span
     * 
     * @param event event of the request
     */
    public static void discardEntrySpan(nConsumeEvent event) {
        // A span is dropped only outside DEVELOPER_MODE and only when the event has no sw6 value;
        // in DEV_MODE the checked value is the default key from getSWSixKey.
        if (isE2EConfigured() && !E2EMonConstant.DEVELOPER_MODE && ContextManager.isActive()
                && Objects.nonNull(ContextManager.activeSpan())
                && Strings.isNullOrEmpty(getSWSixKey(event))) {
            AbstractSpan activeSpan = ContextManager.activeSpan();
            if (activeSpan.isEntry()) {
                logger.debug("[SPAN][ENTRY_DISCARD]: Service Name: " + activeSpan.getOperationName());
            } else {
                logger.debug("[SPAN][LOCAL_DISCARD]: Service Name: " + activeSpan.getOperationName());
            }
            ContextManager.discardActiveSpan();
        }
    }

    public static void discardActiveSpan(String message) {
        try {
            // Any exception while discarding is caught and logged only at debug level.
            if (isE2EConfigured() && ContextManager.isActive() && Objects.nonNull(ContextManager.activeSpan())) {
                AbstractSpan activeSpan = ContextManager.activeSpan();
                if (activeSpan.isEntry()) {
                    logger.debug("[SPAN][ENTRY_DISCARD]: Service Name: " + activeSpan.getOperationName() + "," + message);
                } else {
                    logger.debug("[SPAN][LOCAL_DISCARD]: Service Name: " + activeSpan.getOperationName() + "," + message);
                }
                ContextManager.discardActiveSpan();
            }
        } catch (Exception e) {
            logger.debug("error while discarding span. error msg:" + e.getMessage());
        }
    }

    /**
     * Get SW6 from Request Header
     * 
     * @return
     */
    public static String getSw6Key() throws ParseException {
        String refKey = null;
        if (isE2EConfigured()) {
            // Without a request header the result is null.
            HttpHeader httpRequestHeader = Service.getHttpRequestHeader();
            if (httpRequestHeader != null) {
                Map<String, String> reqHeaders = httpRequestHeader.getFieldsMap();
                // A direct sw6 header takes precedence over the JSON parameter header.
                refKey = reqHeaders.get("sw6");
                // Check for sw6 in WMIC Execution Control Parameter
                if (refKey == null) {
                    String wmicExecutionParamHeader = reqHeaders
                            .get("X-WMIC-EXECUTION-CONTROL-PARAMETERS-AS-JSON");
                    if (!Strings.isNullOrEmpty(wmicExecutionParamHeader)) {
                        JSONParser parser = new JSONParser();
                        // The header value is URL-decoded before parsing; malformed JSON throws
                        // ParseException to the caller, and a missing sw6 field leaves refKey
                        // null.
                        JSONObject json = (JSONObject) parser
                                .parse(EncodeURL.decode(wmicExecutionParamHeader));
                        refKey = (String) json.get("sw6");
                    }
                    // The developer-mode default applies only when a header was present but
                    // carried sw6 in neither place.
                    if (E2EMonConstant.DEVELOPER_MODE && (refKey == null)) {
                        refKey = E2EMonConstant.UHM_SW_SIX_KEY;
                    }
                }
            }
        }
        return refKey;
    }

    /**
     * create context carrier object by looking at sw6 in Publish Header
     * 
     * @param event
     * @return
     * @throws ParseException
     */
    private static ContextCarrier createContextCarrier(nConsumeEvent event) throws ParseException {
        if (isE2EConfigured()) {
            // Every item of the carrier receives the event's sw6 value, not only the sw6 item, and
            // the value may be empty text when the event has none.
            String sw6Value = getSWSixKey(event);
            ContextCarrier contextCarrier = new ContextCarrier();
            CarrierItem contextCarrierItem = contextCarrier.items();
            while (contextCarrierItem.hasNext()) {
                contextCarrierItem = contextCarrierItem.next();
                contextCarrierItem.setHeadValue(sw6Value);
            }
            return contextCarrier;
        }
        // Null comes back only when the agent is absent; the one shown caller checks
        // isE2EConfigured before calling.
        return null;
    }

    /**
     * create context carrier objet by looking at trigger id or sw6
     * 
     * @param transactionId
     * @return
     * @throws ParseException
     */
    private static ContextCarrier createContextCarrierWithId(String transactionId)
            throws ParseException {
        ContextCarrier contextCarrier = new ContextCarrier();
        // With an explicit id, only the item keyed sw6 is set and the request headers are not
        // read.
        if (transactionId != null) {
            logger.debug("found sw6 for trigger cases: " + transactionId);
            CarrierItem next = contextCarrier.items();
            while (next.hasNext()) {
                next = next.next();
                if (next.getHeadKey().contentEquals("sw6")) {
                    next.setHeadValue(transactionId);
                }
            }
            return contextCarrier;
        }

        // Otherwise the sw6 value comes from the request headers, and if none is found the carrier
        // is returned with no values set.
        String refKey = getSw6Key();
        if (refKey != null) {
            CarrierItem next = contextCarrier.items();

            while (next.hasNext()) {

                next = next.next();
                logger.debug("looking for " + next.getHeadKey() + " = " + refKey);
                // Every item gets the sw6 part of the ref key, with tenant and stage stripped off.
                String sw6Key = getSw6FromRefKeyIfAny(refKey);
                next.setHeadValue(sw6Key);

            }
        }
        return contextCarrier;
    }

    /**
     * populate span data from cloud event object
     * 
     * @param event
     * @param span
     * @param fullyQualifiedName
     */
    private static void populateSpanData(nConsumeEvent event, AbstractSpan span,
            String fullyQualifiedName) {
        Tags.UHM.OPERATION_NAME.set(span, fullyQualifiedName);
        String accountName = getCloudEventValue(event, "$connectionAlias");
        String appName = getCloudEventValue(event, "$applicationName");
        // The URL tag joins connection alias, application name and service, so acc, app and
        // pkg:svc give acc/app/pkg:svc.
        String url = accountName + "/" + appName + "/" + (fullyQualifiedName != null ? fullyQualifiedName
                : getCloudEventValue(event, "serviceName"));
        Tags.URL.set(span, url);
        Tags.UM_CHANNEL.set(span, getCloudEventValue(event, "$requestToOnPremiseQueueName"));
        Tags.UHM.FULLY_QUALIFIED_NAME.set(span,
                fullyQualifiedName != null ? fullyQualifiedName : getServiceName(event));
        Tags.UHM.STAGE.set(span, getStageId(event));
        // The tenant tag prefers the account's domain name; see getTenantIdOrDomain for its effect
        // on the agent configuration.
        Tags.UHM.TENANT_ID.set(span, getTenantIdOrDomain(event));
        Tags.UHM.REQUEST_ID.set(span, getCloudEventValue(event, "requestID"));
        Tags.UHM.HOSTNAME.set(span, getHostNameOrIP());
        if (null != Config.Agent.SERVICE_NAME) {
            Tags.UHM.COMPONENT.set(span, Config.Agent.SERVICE_NAME.trim());
        } else {
            Tags.UHM.COMPONENT.set(span, "");
        }
    }

    /**
     * get tenant id or domain
     * 
     * @param event
     * @return
     */
    public static String getTenantIdOrDomain(nConsumeEvent event) {
        // In DEV_MODE the tenant id is the fixed default, so the lookup below uses that value.
        String tenantID = getTenantID(event);
        // A new cache object is created on each call, and the account lookup goes through it by
        // tenant id.
        WmCloudAccountCache cache = new WmCloudAccountCache();
        AccountInfoDetails accountInfo = cache.getAccount(tenantID);
        if (null != accountInfo) {
            String subDomain = accountInfo.getDomainName(tenantID);
            if (null != subDomain && !subDomain.isEmpty()) {
                logger.debug("subdomain found from cache: " + subDomain);
                // A found domain also replaces the agent-wide ONPREM_AUTHENTICATION setting with
                // the value for the account's alias; this is global agent state shared by later
                // calls.
                Config.Agent.ONPREM_AUTHENTICATION = WmCloudAccountCache.getAuthForAlias(accountInfo.getAlias());
                logger.info("authentication value updated for:" + subDomain);
                return subDomain;
            }
        }
        // Without an account, or with an empty domain, the plain tenant id is returned, which may
        // be empty text.
        return tenantID;

    }

    /**
     * populate span data from transaction id
     * 
     * @param span
     * @param qualifier
     * @param transactionId
     */
    private static void populateSpanData(AbstractSpan span, String qualifier,
            String transactionId) {
        Tags.UHM.OPERATION_NAME.set(span, qualifier);
        Tags.UHM.FULLY_QUALIFIED_NAME.set(span, qualifier);
        // Tenant and stage are parsed from the full ref key, so abc-#SEP#t1#SEP#s1 gives t1 and
        // s1, and both are then stored for later spans in the same trace.
        String tenantId = getTenantIdFromRefKeyIfAny(transactionId);
        String stageId = getStageIdFromRefKeyIfAny(transactionId);
        Tags.UHM.TENANT_ID.set(span, tenantId);
        Tags.UHM.STAGE.set(span, stageId);
        propagateDetailsAcrossContext("tid", tenantId);
        propagateDetailsAcrossContext("stg", stageId);
        // This tag goes to the active span, which after addEntryAsLocalRef is the local span
        // passed in; the name is not trimmed here.
        Tags.UHM.COMPONENT.set(ContextManager.activeSpan(), Config.Agent.SERVICE_NAME);
        Tags.UHM.HOSTNAME.set(span, getHostNameOrIP());
    }

    /**
     * get stage (staging or production) info from cloud event
     * 
     * @param event
     * @return
     */
    public static String getStageId(nConsumeEvent event) {
        // stageId is preferred, and stage is read only when stageId is null or empty.
        String stage = getCloudEventValue(event, "stageId");
        if (Strings.isNullOrEmpty(stage)) {
            stage = getCloudEventValue(event, "stage");
        }
        return stage;
    }

    /**
     * get sw6 key from cloud event
     * 
     * @param event
     * @return
     */
    private static String getSWSixKey(nConsumeEvent event) {
        String sw6Key = getCloudEventValue(event, "sw6");
        // DEV_MODE supplies a default key only when the event has none.
        if (Strings.isNullOrEmpty(sw6Key) && (E2EMonConstant.DEV_MODE)) {
            sw6Key = E2EMonConstant.UHM_SW_SIX_KEY;
        }
        logger.debug("sw6Key found from umevent:" + sw6Key);
        return sw6Key;
    }

    private static String getServiceName(nConsumeEvent umevent) {
        return E2EMonCore.getCloudEventValue(umevent, "serviceName");
    }

    /**
     * returns tenant id from cloud event
     * 
     * @param event
     * @return
     */
    private static String getTenantID(nConsumeEvent event) {
        // DEV_MODE gives the default tenant without reading the event.
        if (E2EMonConstant.DEV_MODE) {
            return E2EMonConstant.UHM_DEFAULT_TENANT_ID;
        }
        String subdomain = getCloudEventValue(event, "tenantId");
        logger.debug("Sub domain = " + subdomain);
        return subdomain;
    }

    /**
     * returns tenant id or domain name
     * 
     * @param gState
     * @return
     */
    public static String getTenantID(InvokeState gState) {
        if (E2EMonConstant.DEV_MODE) {
            return E2EMonConstant.UHM_DEFAULT_TENANT_ID;
        }
        // The order is: DEV_MODE default, then the X-WMIC-SUBDOMAIN header, then the invoke
        // state's tenant, then localspan when that is null as well.
        HttpHeader httpRequestHeader = Service.getHttpRequestHeader();
        if (httpRequestHeader != null) {
            String subdomain = httpRequestHeader.getFieldValue("X-WMIC-SUBDOMAIN");
            logger.debug("Sub domain = " + subdomain);
            if (null != subdomain) {
                return subdomain;
            }
        } else {
            if (logger.isDebugEnable()) {
                // get all Header information and prints the key - values
                HttpHeader httpRequestHeader2 = Service.getHttpRequestHeader();
                if (httpRequestHeader2 != null) {
                    Map<String, String> fieldsMap = httpRequestHeader2.getFieldsMap();
                    logger.debug(fieldsMap.toString());
                }

            }
        }
        return gState.getTenantID() == null ? "localspan" : gState.getTenantID();
    }

    /**
     * get the value for specified key form cloud event umevent
     * 
     * @param umevent Cloud Event
     * @param type    type of the value to be fetched.
     * @return
     */
    private static String getCloudEventValue(nConsumeEvent umevent, String type) {
        // Starts as empty text, so a null event or a failed read returns empty text rather than
        // raising an error.
        String value = "";
        try {
            if (umevent != null) {
                nEventProperties reqProps = umevent.getProperties();
                value = reqProps.getString(type);
            }
        } catch (Exception ex) {
            logger.error("Exception getting " + type + ",. error msg:" + ex.getMessage());
        }
        return value;
    }

    /**
     * check if agent is configured
     * 
     * @return boolean. true if agent is configured.
     */
    public static boolean isE2EConfigured() {
        // After the first success the lookup is skipped; after a failure the flag stays false and
        // the lookup runs again on the next call.
        if (!IS_E2E_AGENT_LOADED) {
            try {
                // Class.forName throws ClassNotFoundException when the agent is not on the class
                // path, so reaching the next line means the class was found.
                Class<?> cls = Class.forName("org.apache.skywalking.apm.agent.core.conf.Config");
                if (cls != null) {
                    logger.info("E2E agent is configured");
                    IS_E2E_AGENT_LOADED = true;
                    // The lists are filled only on the first successful check, because the flag
                    // skips this block afterwards.
                    updateRcpServices();
                    updatePublishServices();
                }
            } catch (Exception e) {
                logger.error("E2E agent not configured");
                IS_E2E_AGENT_LOADED = false;
            }
        }
        return IS_E2E_AGENT_LOADED;
    }

    private static void updateRcpServices() {
        RCP_SERVICE_LISTS.add("pub.client:http");
    }

    private static void updatePublishServices() {
        PUBLISH_SERVICE_LISTS.add("pub.publish:publish");
        PUBLISH_SERVICE_LISTS.add("pub.publish:publishAndWait");
        PUBLISH_SERVICE_LISTS.add("pub.publish:deliver");
    }

    public static boolean isAValidRcpServiceCall(String serviceName) {
        // Exact, case-sensitive match on the full name, such as pub.client:http; false for every
        // name until isE2EConfigured has succeeded.
        return RCP_SERVICE_LISTS.contains(serviceName);
    }

    public static boolean isAValidPublishServiceCall(String serviceName) {
        // Matches only the three publish services added on the first successful agent check.
        return PUBLISH_SERVICE_LISTS.contains(serviceName);
    }

    @SuppressWarnings("rawtypes")
    public static void populateBuisnessData(Map<String, Object> businessData) {
        if (isE2EConfigured()) {
            AbstractSpan span = ContextManager.activeSpan();
            if (ContextManager.isActiveSpanValid()) {
                // Each entry becomes a tag on the active span under the key's string form, with a
                // null value passed as null; nothing is tagged when the span is not valid.
                for (Map.Entry m : businessData.entrySet()) {
                    logger.debug("->" + m.getKey().toString() + " " + m.getValue());
                    span.tag(m.getKey().toString(), Objects.toString(m.getValue(), null));
                }
            }
        }
    }

    /**
     * returns string subdomain from a given tenant url
     * 
     * @param tenantUrl
     * @return
     */
    public static String extractSubdomain(String tenantUrl) {
        String subdomain = "";
        if (!Strings.isNullOrEmpty(tenantUrl)) {
            int start = tenantUrl.indexOf("//");
            int end = tenantUrl.indexOf(".");
            subdomain = tenantUrl.substring(start + 2, end);
        }
        return subdomain;
    }

    /**
     * method to get the hostName or IP of server
     * 
     * @return
     */
    private static String getHostNameOrIP() {
        String hostOrIp = "";
        try {
            // The host name is preferred, and the IPv4 address is used only if the name is null.
            hostOrIp = InetAddress.getLocalHost().getHostName();
            if (hostOrIp == null) {
                hostOrIp = Inet4Address.getLocalHost().getHostAddress();
            }
            // When a primary listener exists its port is appended, so host01 and port 8080 give
            // host01:8080.
            ServerListenerIf listener = ListenerAdmin.getPrimaryListener();
            if (listener != null) {
                String port = Integer.toString(listener.getPort());
                hostOrIp = StringUtils.isEmpty(port) ? hostOrIp : hostOrIp + ":" + port;
            }

        } catch (UnknownHostException e) {
        }
        // An UnknownHostException leaves whatever value had been reached, which is empty text if
        // the name lookup itself failed.
        return hostOrIp;
    }

    /**
     * add informations like tid, stg and other details, that has to be passed over
     * to child
     * 
     * @param umEvent UM event
     */
    public static void propagateInformationsAccrossContext(nConsumeEvent umEvent) {
        if (null != umEvent) {
            // Uses the same tenant-or-domain lookup as span tagging, so it may also update the
            // agent's authentication setting.
            String tenantId = E2EMonCore.getTenantIdOrDomain(umEvent);
            String stage = E2EMonCore.getStageId(umEvent);
            // startLocalSpan and updateSw6Key read these stored values back.
            E2EMonCore.propagateDetailsAcrossContext("tid", tenantId);
            E2EMonCore.propagateDetailsAcrossContext("stg", stage);
        }
    }

    public static void setNodeType(BaseService service) {
        // The node type comes from the service's own NSServiceType and is tagged on whatever span
        // is active.
        if (isE2EConfigured() && ContextManager.isActive()) {
            AbstractSpan span = ContextManager.activeSpan();
            NSServiceType serviceType = service.getServiceType();
            span.tag("nodeType", serviceType.getType());
        }
    }

}
