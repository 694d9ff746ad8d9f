/*
 * Stand-in for the customised SkyWalking agent's ContextSnapshot: a span's place in its trace,
 * handed to another thread.
 */
package org.apache.skywalking.apm.agent.core.context;

public class ContextSnapshot {

	private final String distributedTraceId;
	private final String traceSegmentId;
	private final int spanId;
	private final String entryOperationName;

	ContextSnapshot(String distributedTraceId, String traceSegmentId, int spanId, String entryOperationName) {
		this.distributedTraceId = distributedTraceId;
		this.traceSegmentId = traceSegmentId;
		this.spanId = spanId;
		this.entryOperationName = entryOperationName;
	}

	public String getDistributedTraceId() {
		return distributedTraceId;
	}

	public String getTraceSegmentId() {
		return traceSegmentId;
	}

	public int getSpanId() {
		return spanId;
	}

	public String getEntryOperationName() {
		return entryOperationName;
	}
}
