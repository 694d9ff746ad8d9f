/*
 * Stand-in for the customised SkyWalking agent's ContextCarrier: carries one sw6 item whose
 * value is a reference "traceId:segmentId:spanId".
 */
package org.apache.skywalking.apm.agent.core.context;

public class ContextCarrier {

	private final CarrierItem sw6 = new CarrierItem("sw6", null, null);

	public CarrierItem items() {
		return new CarrierItem("", "", sw6);
	}

	private String[] parts() {
		return sw6.getHeadValue() == null ? new String[0] : sw6.getHeadValue().split(":");
	}

	public boolean isValid() {
		String[] parts = parts();
		return parts.length == 3 && !parts[0].isEmpty() && !parts[1].isEmpty() && parts[2].matches("\\d+");
	}

	public String getTraceId() {
		return parts()[0];
	}

	public String getTraceSegmentId() {
		return parts()[1];
	}

	public int getSpanId() {
		return Integer.parseInt(parts()[2]);
	}
}
