/*
 * Stand-in for the customised SkyWalking agent's SpanLayer.
 */
package org.apache.skywalking.apm.agent.core.context.trace;

public enum SpanLayer {
	HTTP;

	public static void asHttp(AbstractSpan span) {
		span.setLayer(HTTP);
	}
}
