/*
 * Parses a path token into its dot-separated names once, then reads by taking the first name from
 * the script context and walking the rest through NameAccessorImpl; writes walk to the parent
 * object and set the last name there. The static createScriptContext helpers build a context for
 * each element whose Scope map keeps $, this and one extra name locally and hands every other name
 * to the parent context.
 */
package kd.isc.iscb.util.script.accessor;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.LifeScriptContext;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.Accessor;

/**
 * A path written as one token, such as @a.b or @@rows[]; it reads and writes a.b (resp. rows). Its
 * text is kept exactly as written.
 */
public class PathAccessor implements Accessor {
	private final String text;
	private final String[] names;
	private final int line;

	public PathAccessor(String text, int line) {
		this.text = text;
		this.line = line;
		// Skips any number of leading @, so @a.b and @@a.b yield the same names.
		int from = 0;
		while (text.charAt(from) == '@') {
			from++;
		}
		// Only the names lose a trailing []; text keeps it and is what gets passed to
		// NameAccessorImpl.
		int to = text.endsWith("[]") ? text.length() - 2 : text.length();
		this.names = text.substring(from, to).split("\\.");
	}

	@Override
	public Object eval(ScriptContext ctx) {
		return get(ctx, names.length);
	}

	/**
	 * Reads the first count names, so a count below names.length lets set stop at the parent
	 * object; every step uses the mode that is not null-safe, the one TestedBeforeNameAccessor
	 * does not use.
	 */
	private Object get(ScriptContext ctx, int count) {
		Object v = Util.get(ctx, names[0]);
		for (int i = 1; i < count; i++) {
			v = NameAccessorImpl.getValue(text, names[i], v, false, line);
		}
		return v;
	}

	@Override
	public Object set(ScriptContext ctx, Object value) {
		// A single name is a plain variable and is set directly in the context.
		if (names.length == 1) {
			Util.set(ctx, names[0], value);
			return value;
		}
		// e.g. @a.b.c reads a.b and then sets c on it.
		Object target = get(ctx, names.length - 1);
		return NameAccessorImpl.set(target, names[names.length - 1], value, ctx, text, false);
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * A context for evaluating an expression on one element: $ and this are the element, all other
	 * names are read and written in parent.
	 */
	public static ScriptContext createScriptContext(ScriptContext ctx, Object current, ScriptContext parent) {
		return createScriptContext(ctx, current, parent, "$", current);
	}

	/**
	 * As above, with one more local name, e.g. $index.
	 */
	public static ScriptContext createScriptContext(ScriptContext ctx, Object current, ScriptContext parent,
			String name, Object value) {
		// Each call makes a new Scope, so locals from one element never leak into the next.
		Scope scope = new Scope(parent);
		scope.local.put("$", current);
		scope.local.put("this", current);
		// The extra name is put last, so passing "$" or "this" as name replaces the element under
		// that key.
		scope.local.put(name, value);
		// Memory control is inherited only from a LifeScriptContext; any other context gives
		// false.
		boolean memoryControl = ctx instanceof LifeScriptContext && ((LifeScriptContext) ctx).isMemoryControlEnabled();
		return new LifeScriptContext(scope, memoryControl);
	}

	/**
	 * Map view handed to the new LifeScriptContext, in which local keys hide the parent's.
	 */
	private static final class Scope extends AbstractMap<String, Object> {
		private final ScriptContext parent;
		private final Map<String, Object> local = new HashMap<String, Object>(4);

		Scope(ScriptContext parent) {
			this.parent = parent;
		}

		@Override
		public Object get(Object key) {
			return local.containsKey(key) ? local.get(key) : Util.get(parent, (String) key);
		}

		@Override
		public Object put(String key, Object value) {
			// Only keys that are already local stay local; any other write goes to the parent, so
			// assignments in an element expression change the enclosing variables.
			if (local.containsKey(key)) {
				return local.put(key, value);
			}
			Object old = Util.get(parent, key);
			Util.set(parent, key, value);
			return old;
		}

		@Override
		public Object remove(Object key) {
			// Removals of names that are not local go to the parent's engine scope only.
			return local.containsKey(key) ? local.remove(key) : parent.removeAttribute((String) key, ScriptContext.ENGINE_SCOPE);
		}

		@Override
		public Set<Map.Entry<String, Object>> entrySet() {
			// Copies the parent's engine-scope bindings and lets the locals override them; the
			// result is a snapshot, not a live view.
			Map<String, Object> all = new HashMap<String, Object>(parent.getBindings(ScriptContext.ENGINE_SCOPE));
			all.putAll(local);
			return all.entrySet();
		}
	}
}
