/*
 * Keeps variables in the given map itself, so changes show in the caller's map. set always
 * succeeds, and contains tells a key mapped to null apart from an absent one.
 */
package kd.isc.iscb.util.script.context;

import java.util.Map;

/**
 * Variables held in a map.
 */
public class MapContext implements Context {
	private final Map<String, Object> map;

	public MapContext(Map<String, Object> map) {
		this.map = map;
	}

	public Map<String, Object> getMap() {
		return map;
	}

	@Override
	public Object get(String property) {
		return map.get(property);
	}

	@Override
	public boolean set(String property, Object value) {
		map.put(property, value);
		return true;
	}

	@Override
	public boolean contains(String property) {
		return map.containsKey(property);
	}
}
