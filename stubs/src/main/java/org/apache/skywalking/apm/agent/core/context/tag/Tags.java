/*
 * Stand-in for the customised SkyWalking agent's Tags, with the UHM tags of this fork.
 */
package org.apache.skywalking.apm.agent.core.context.tag;

import org.apache.skywalking.apm.agent.core.context.trace.AbstractSpan;

public final class Tags {

	public static final StringTag URL = new StringTag("url");
	public static final StringTag UM_CHANNEL = new StringTag("um.channel");

	public static final class UHM {
		public static final StringTag OPERATION_NAME = new StringTag("operationName");
		public static final StringTag COMPONENT = new StringTag("component");
		public static final StringTag HOSTNAME = new StringTag("hostname");
		public static final StringTag TENANT_ID = new StringTag("tenantId");
		public static final StringTag STAGE = new StringTag("stage");
		public static final StringTag TRANSACTION_STATUS = new StringTag("transactionStatus");
		public static final StringTag ERROR_MSG = new StringTag("errorMsg");
		public static final StringTag FULLY_QUALIFIED_NAME = new StringTag("fullyQualifiedName");
		public static final StringTag REQUEST_ID = new StringTag("requestId");
	}

	public static final class StringTag {
		private final String key;

		StringTag(String key) {
			this.key = key;
		}

		public void set(AbstractSpan span, String value) {
			span.tag(key, value);
		}

		public void setIfNotPresent(AbstractSpan span, String value) {
			if (span.getTags().get(key) == null) {
				span.tag(key, value);
			}
		}
	}
}
