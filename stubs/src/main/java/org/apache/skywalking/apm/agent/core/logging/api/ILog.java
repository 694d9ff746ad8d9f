/*
 * Stand-in for the SkyWalking agent's logger.
 */
package org.apache.skywalking.apm.agent.core.logging.api;

/**
 * Declares only part of SkyWalking's ILog, which also has overloads that take a Throwable.
 */
public interface ILog {

	void debug(String format, Object... arguments);

	void info(String format, Object... arguments);

	void warn(String format, Object... arguments);

	void error(String format, Object... arguments);

	boolean isDebugEnable();
}
