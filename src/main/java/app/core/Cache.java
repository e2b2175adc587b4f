/*
 * Keeps entries in insertion order in a LinkedHashMap, so removeOldest drops the entry put first.
 * Putting an existing key replaces its value but keeps its first position, so a refreshed entry
 * still ages from its first put.
 */
package app.core;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A key-value store that remembers the order in which keys were put.
 */
public class Cache {
	private final LinkedHashMap<Object, Object> map = new LinkedHashMap<>();

	public void put(Object key, Object value) {
		map.put(key, value);
	}

	public Object get(Object key) {
		return map.get(key);
	}

	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public int size() {
		return map.size();
	}

	/**
	 * Removes the entry that was put first.
	 */
	public void removeOldest() {
		Iterator<Object> keys = map.keySet().iterator();
		if (keys.hasNext()) {
			keys.next();
			keys.remove();
		}
	}
}
