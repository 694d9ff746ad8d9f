/*
 * Stand-in for the customised SkyWalking agent's GRPCChannelManager: it opens no channel to the collector.
 */
package org.apache.skywalking.apm.agent.core.remote;

public class GRPCChannelManager {

	public static boolean isGrpcChannelEstablished() {
		return false;
	}
}
