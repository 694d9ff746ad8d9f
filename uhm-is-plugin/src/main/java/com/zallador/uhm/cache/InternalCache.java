/*
 * Wraps a HashMap as a generic key/value store. Adding an existing key replaces its value, and get
 * on a missing key gives null. Null keys and values are accepted, just as HashMap accepts them.
 */
package com.zallador.uhm.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory key/value store, not thread safe
 */
public class InternalCache<K, V> {

	private Map<K, V> entries = new HashMap<>();

	public void add(K key, V value) {
		entries.put(key, value);
	}

	public V get(K key) {
		return entries.get(key);
	}

	public void remove(K key) {
		entries.remove(key);
	}

	public void clear() {
		entries.clear();
	}

	public int size() {
		return entries.size();
	}
}
