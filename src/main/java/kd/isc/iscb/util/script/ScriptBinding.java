/*
 * Adapts a Context to the javax.script Bindings map interface. Reads check the overlay first and
 * then the context; writes try the context and fall back to the overlay, clearing any stale
 * overlay entry when the context accepts the value. entrySet builds a fresh snapshot on each call,
 * so changing that set never writes through.
 */
package kd.isc.iscb.util.script;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;

import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.context.MapContext;

/**
 * Script variables kept in a {@link Context}. A name the context refuses to set is kept here
 * instead, so scripts can still use it. Only a {@link MapContext} can list its names.
 */
public class ScriptBinding extends AbstractMap<String, Object> implements Bindings {
	private final Context ctx;
	private final Map<String, Object> overlay = new HashMap<String, Object>();

	public ScriptBinding(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * A new, empty binding.
	 */
	public static ScriptBinding getBindings() {
		return new ScriptBinding(new MapContext(new HashMap<String, Object>()));
	}

	@Override
	public Object get(Object key) {
		// Casts the key, so a key that is not a String throws ClassCastException.
		String name = (String) key;
		return overlay.containsKey(name) ? overlay.get(name) : ctx.get(name);
	}

	@Override
	public Object put(String name, Object value) {
		Object old = get(name);
		// Dropping the overlay entry once the context accepts keeps it from hiding the new context
		// value.
		if (ctx.set(name, value)) {
			overlay.remove(name);
		} else {
			overlay.put(name, value);
		}
		return old;
	}

	@Override
	public boolean containsKey(Object key) {
		return overlay.containsKey(key) || ctx.contains((String) key);
	}

	@Override
	public Object remove(Object key) {
		Object old = get(key);
		overlay.remove(key);
		// The context side is cleared by writing null under the name.
		ctx.set((String) key, null);
		return old;
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		Map<String, Object> all = new LinkedHashMap<String, Object>();
		if (ctx instanceof MapContext) {
			all.putAll(((MapContext) ctx).getMap());
		}
		// Overlay entries are added last so they win over context entries with the same name, as
		// in get.
		all.putAll(overlay);
		return all.entrySet();
	}
}
