/*
 * Stand-in for the customised SkyWalking agent's ContextManager: one tracing context
 * (a segment of spans) per thread; a segment is printed to standard output when its
 * last span stops, with the spans that were not discarded.
 */
package org.apache.skywalking.apm.agent.core.context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.skywalking.apm.agent.core.context.trace.AbstractSpan;
import org.apache.skywalking.apm.agent.core.context.trace.TraceSegmentRef;

public class ContextManager {

	private static final AtomicLong IDS = new AtomicLong();
	private static final ThreadLocal<Segment> CONTEXT = new ThreadLocal<>();
	private static final ThreadLocal<RuntimeContext> RUNTIME_CONTEXT = ThreadLocal.withInitial(RuntimeContext::new);

	private static final class Segment {
		private String traceId = "trace-" + IDS.incrementAndGet();
		private final String segmentId = "segment-" + IDS.incrementAndGet();
		private final List<AbstractSpan> spans = new ArrayList<>();
		private final Deque<AbstractSpan> active = new ArrayDeque<>();
		private final Set<AbstractSpan> discarded = new HashSet<>();
	}

	private static AbstractSpan push(String kind, String operationName, String peer) {
		Segment segment = CONTEXT.get();
		if (segment == null) {
			segment = new Segment();
			CONTEXT.set(segment);
		}
		AbstractSpan span = new AbstractSpan(kind, operationName, peer);
		segment.spans.add(span);
		segment.active.push(span);
		return span;
	}

	/**
	 * In this stub every call pushes a new Entry span. In upstream SkyWalking, a call made while
	 * an entry span is active reuses that entry span instead of opening another.
	 */
	public static AbstractSpan createEntrySpan(String operationName, ContextCarrier carrier) {
		AbstractSpan span = push("Entry", operationName, null);
		if (carrier != null && carrier.isValid()) {
			CONTEXT.get().traceId = carrier.getTraceId();
			span.ref(new TraceSegmentRef(carrier));
		}
		return span;
	}

	public static AbstractSpan createLocalSpan(String operationName) {
		return push("Local", operationName, null);
	}

	/**
	 * A null carrier throws NullPointerException here, whereas upstream SkyWalking throws
	 * IllegalArgumentException. This stub also pushes a new Exit span under an active exit span,
	 * which upstream SkyWalking reuses.
	 */
	public static AbstractSpan createExitSpan(String operationName, ContextCarrier carrier, String remotePeer) {
		AbstractSpan span = push("Exit", operationName, remotePeer);
		Segment segment = CONTEXT.get();
		carrier.items().next().setHeadValue(
				segment.traceId + ":" + segment.segmentId + ":" + segment.spans.indexOf(span));
		return span;
	}

	public static AbstractSpan activeSpan() {
		Segment segment = CONTEXT.get();
		return segment == null ? null : segment.active.peek();
	}

	public static boolean isActive() {
		return activeSpan() != null;
	}

	public static boolean isActiveSpanValid() {
		return isActive() && !CONTEXT.get().discarded.contains(activeSpan());
	}

	public static void discardActiveSpan() {
		if (isActive()) {
			CONTEXT.get().discarded.add(activeSpan());
		}
	}

	public static void stopSpan() {
		Segment segment = CONTEXT.get();
		if (segment == null) {
			return;
		}
		segment.active.pop();
		if (segment.active.isEmpty()) {
			CONTEXT.remove();
			StringBuilder report = new StringBuilder();
			for (AbstractSpan span : segment.spans) {
				if (!segment.discarded.contains(span)) {
					report.append("\n  span ").append(segment.spans.indexOf(span)).append(' ').append(span);
				}
			}
			if (report.length() > 0) {
				System.out.println("segment " + segment.segmentId + " of trace " + segment.traceId + report);
			}
		}
	}

	public static ContextSnapshot capture() {
		Segment segment = CONTEXT.get();
		return new ContextSnapshot(segment.traceId, segment.segmentId, segment.spans.indexOf(activeSpan()),
				segment.spans.get(0).getOperationName());
	}

	public static void continued(ContextSnapshot snapshot) {
		CONTEXT.get().traceId = snapshot.getDistributedTraceId();
		activeSpan().ref(new TraceSegmentRef(snapshot));
	}

	public static RuntimeContext getRuntimeContext() {
		return RUNTIME_CONTEXT.get();
	}
}
