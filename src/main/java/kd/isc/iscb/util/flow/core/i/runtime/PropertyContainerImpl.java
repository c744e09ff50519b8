/*
 * Keeps two lazily created name-to-value maps for subclasses. Plain properties are copied into and
 * out of JSON by saveProperties and restoreProperties; transient ones are never saved.
 */
package kd.isc.iscb.util.flow.core.i.runtime;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.flow.core.PropertyContainer;

/**
 * Plain properties are saved under "properties" in the owner's JSON, so their values must be JSON
 * values; transient ones live only in memory. Setting null removes a property.
 */
public abstract class PropertyContainerImpl implements PropertyContainer {
	private HashMap<String, Object> properties;
	private HashMap<String, Object> transients;

	@Override
	public Object getProperty(String name) {
		return properties == null ? null : properties.get(name);
	}

	@Override
	public boolean hasProperty(String name) {
		return properties != null && properties.containsKey(name);
	}

	@Override
	public void setProperty(String name, Object value) {
		properties = put(properties, name, value);
	}

	@Override
	public Object getTransientProperty(String name) {
		return transients == null ? null : transients.get(name);
	}

	@Override
	public void setTransientProperty(String name, Object value) {
		transients = put(transients, name, value);
	}

	/**
	 * Returns the map for the caller to store back, because a missing map is created only when a
	 * non-null value is added. Removing from a missing map leaves it null; for example, put(null,
	 * "a", 1) yields a new map {a=1}.
	 */
	private static HashMap<String, Object> put(HashMap<String, Object> map, String name, Object value) {
		if (value == null) {
			if (map != null) {
				map.remove(name);
			}
			return map;
		}
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		map.put(name, value);
		return map;
	}

	void saveProperties(HashMap<String, Object> json) {
		if (properties != null && !properties.isEmpty()) {
			// Copied so the saved JSON does not change when properties change later; an empty map
			// is not written at all.
			json.put("properties", new HashMap<String, Object>(properties));
		}
	}

	@SuppressWarnings("unchecked")
	void restoreProperties(Map<String, Object> json) {
		Map<String, Object> saved = (Map<String, Object>) json.get("properties");
		// A snapshot without properties clears any current ones.
		properties = saved == null ? null : new HashMap<String, Object>(saved);
	}
}
