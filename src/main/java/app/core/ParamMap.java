/*
 * Wraps a LinkedHashMap, so keys() lists parameters in first-put order. keys() returns a new list,
 * so changing it leaves the map alone, and putting a key again replaces its value in place.
 */
package app.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Named parameters in the order they were put.
 */
public class ParamMap {
	private final LinkedHashMap<Object, Object> map = new LinkedHashMap<>();

	public int size() {
		return map.size();
	}

	public List<Object> keys() {
		return new ArrayList<>(map.keySet());
	}

	public Object get(Object key) {
		return map.get(key);
	}

	public void put(Object key, Object value) {
		map.put(key, value);
	}
}
