/*
 * Stand-in for the SkyWalking agent's LogManager: writes level, class and message to standard error;
 * debug only with -Dskywalking.logging.debug=true.
 */
package org.apache.skywalking.apm.agent.core.logging.api;

import java.util.regex.Matcher;

public class LogManager {

	/**
	 * Read once at class load from a system property; SkyWalking's agent takes the level from its
	 * logging configuration.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("skywalking.logging.debug");

	public static ILog getLogger(final Class<?> clazz) {
		return new ILog() {
			private void log(String level, String format, Object... arguments) {
				String message = format;
				for (Object argument : arguments) {
					message = message.contains("{}")
							? message.replaceFirst("\\{\\}", Matcher.quoteReplacement(String.valueOf(argument)))
							: message + " " + argument;
				}
				System.err.println(level + " " + clazz.getSimpleName() + ": " + message);
			}

			public void debug(String format, Object... arguments) {
				if (DEBUG) {
					log("DEBUG", format, arguments);
				}
			}

			public void info(String format, Object... arguments) {
				log("INFO", format, arguments);
			}

			public void warn(String format, Object... arguments) {
				log("WARN", format, arguments);
			}

			public void error(String format, Object... arguments) {
				log("ERROR", format, arguments);
			}

			public boolean isDebugEnable() {
				return DEBUG;
			}
		};
	}
}
