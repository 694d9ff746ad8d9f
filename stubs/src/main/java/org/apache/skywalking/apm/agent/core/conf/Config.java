/*
 * Stand-in for the customised SkyWalking agent's Config, with this fork's on-premise fields.
 */
package org.apache.skywalking.apm.agent.core.conf;

public class Config {

	public static class Agent {
		public static String SERVICE_NAME = "";
		public static String ONPREM_AUTHENTICATION;
		public static boolean AUTHSET = false;
		public static String ONPREM_MULTITENANT_ALIAS = "";
	}

	public static class Collector {
		public static String BACKEND_SERVICE = "";
		public static int BACKEND_PORT = 11800;
		public static boolean ESTABLISH_CLOUD_COMMUNICATION = false;
	}

	/**
	 * the domain region of a URL or host: the host without its first label
	 */
	public static String fetchDomainRegion(String urlOrHost) {
		String host = urlOrHost.substring(urlOrHost.indexOf("://") < 0 ? 0 : urlOrHost.indexOf("://") + 3);
		host = host.split("[/:]")[0];
		return host.substring(host.indexOf('.') + 1);
	}
}
