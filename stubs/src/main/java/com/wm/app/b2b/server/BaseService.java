/*
 * Stand-in for webMethods Integration Server: a service, with its name, type and audit settings.
 */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;

public class BaseService {

	private final NSName name;
	private final NSServiceType serviceType;
	private final int auditOption;
	private final AuditSettings auditSettings;

	public BaseService(String fullName, String serviceType, int auditOption, boolean completeAudit) {
		this.name = new NSName(fullName);
		this.serviceType = new NSServiceType(serviceType);
		this.auditOption = auditOption;
		this.auditSettings = new AuditSettings(completeAudit);
	}

	public NSName getNSName() {
		return name;
	}

	public NSServiceType getServiceType() {
		return serviceType;
	}

	public int getAuditOption() {
		return auditOption;
	}

	public AuditSettings getAuditSettings() {
		return auditSettings;
	}

	public static class AuditSettings {
		private final boolean completeAudit;

		AuditSettings(boolean completeAudit) {
			this.completeAudit = completeAudit;
		}

		public boolean isCompleteAuditEnabled() {
			return completeAudit;
		}
	}
}
