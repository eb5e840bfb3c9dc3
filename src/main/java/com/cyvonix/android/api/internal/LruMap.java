package com.cyvonix.android.api.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LinkedHashMap that drops its eldest entry once it holds more than its initial capacity.
 */
final class LruMap extends LinkedHashMap {
	private int maxEntries;

	LruMap(int capacity, float loadFactor, boolean accessOrder) {
		super(capacity, loadFactor, accessOrder);
		maxEntries = capacity;
	}

	@Override
	protected final boolean removeEldestEntry(Map.Entry eldest) {
		return size() > maxEntries;
	}
}
