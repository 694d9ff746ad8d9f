/*
 * Stand-in for the customised SkyWalking agent's CarrierItem: one header of a ContextCarrier.
 */
package org.apache.skywalking.apm.agent.core.context;

public class CarrierItem {

	private final String headKey;
	private String headValue;
	private final CarrierItem next;

	CarrierItem(String headKey, String headValue, CarrierItem next) {
		this.headKey = headKey;
		this.headValue = headValue;
		this.next = next;
	}

	public boolean hasNext() {
		return next != null;
	}

	public CarrierItem next() {
		return next;
	}

	public String getHeadKey() {
		return headKey;
	}

	public String getHeadValue() {
		return headValue;
	}

	public void setHeadValue(String headValue) {
		this.headValue = headValue;
	}
}
