/*
 * Stand-in for the customised SkyWalking agent's span: kind, operation name, peer, layer,
 * tags, error, logged exceptions and the references to other segments.
 */
package org.apache.skywalking.apm.agent.core.context.trace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AbstractSpan {

	private final String kind;
	private final String operationName;
	private final String peer;
	private SpanLayer layer;
	private boolean errorOccurred;
	private final Map<String, String> tags = new LinkedHashMap<>();
	private final List<String> logs = new ArrayList<>();
	private final List<TraceSegmentRef> refs = new ArrayList<>();

	public AbstractSpan(String kind, String operationName, String peer) {
		this.kind = kind;
		this.operationName = operationName;
		this.peer = peer;
	}

	public AbstractSpan tag(String key, String value) {
		tags.put(key, value);
		return this;
	}

	public Map<String, String> getTags() {
		return tags;
	}

	public boolean isEntry() {
		return "Entry".equals(kind);
	}

	public String getOperationName() {
		return operationName;
	}

	public AbstractSpan errorOccurred() {
		errorOccurred = true;
		return this;
	}

	/**
	 * Keeps only String.valueOf of the throwable; SkyWalking's span logs the error kind, message
	 * and stack trace.
	 */
	public AbstractSpan log(Throwable t) {
		logs.add(String.valueOf(t));
		return this;
	}

	public void ref(TraceSegmentRef ref) {
		refs.add(ref);
	}

	void setLayer(SpanLayer layer) {
		this.layer = layer;
	}

	@Override
	public String toString() {
		return kind + " " + operationName + (peer == null ? "" : " peer=" + peer) + (layer == null ? "" : " layer=" + layer)
				+ (errorOccurred ? " error" + logs : "") + " tags=" + tags + " refs=" + refs;
	}
}
