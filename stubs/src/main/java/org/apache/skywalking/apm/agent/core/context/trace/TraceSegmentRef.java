/*
 * Stand-in for the customised SkyWalking agent's TraceSegmentRef: the span of another segment
 * that a span follows.
 */
package org.apache.skywalking.apm.agent.core.context.trace;

import org.apache.skywalking.apm.agent.core.context.ContextCarrier;
import org.apache.skywalking.apm.agent.core.context.ContextSnapshot;

public class TraceSegmentRef {

	private final String reference;

	public TraceSegmentRef(ContextCarrier carrier) {
		reference = carrier.getTraceId() + ":" + carrier.getTraceSegmentId() + ":" + carrier.getSpanId();
	}

	public TraceSegmentRef(ContextSnapshot snapshot) {
		reference = snapshot.getDistributedTraceId() + ":" + snapshot.getTraceSegmentId() + ":" + snapshot.getSpanId();
	}

	@Override
	public String toString() {
		return reference;
	}
}
