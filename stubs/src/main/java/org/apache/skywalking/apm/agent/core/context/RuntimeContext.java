/*
 * Stand-in for the customised SkyWalking agent's RuntimeContext: per-thread values that outlive the spans.
 */
package org.apache.skywalking.apm.agent.core.context;

import java.util.HashMap;
import java.util.Map;

public class RuntimeContext {

	private final Map<Object, Object> values = new HashMap<>();

	public Object get(Object key) {
		return values.get(key);
	}

	public void put(Object key, Object value) {
		values.put(key, value);
	}

	public void remove(Object key) {
		values.remove(key);
	}
}
