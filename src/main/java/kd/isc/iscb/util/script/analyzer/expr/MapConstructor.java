/*
 * Runtime node of a map literal. It holds parallel arrays of unevaluated key and value
 * expressions, which size, getKey and getValue read by index, and it builds a fresh
 * insertion-ordered map on each evaluation.
 */
package kd.isc.iscb.util.script.analyzer.expr;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Identifier;

/**
 * An analysed {k: v, ...}. Keys are kept unevaluated; evaluated, a bare name key stands for its
 * name and the result is a new LinkedHashMap.
 */
public class MapConstructor implements Evaluator {
	/**
	 * Parallel with values: entry i is keys[i] with values[i], and eval reads values up to
	 * keys.length.
	 */
	private final Object[] keys;
	private final Object[] values;

	MapConstructor(Object[] keys, Object[] values) {
		this.keys = keys;
		this.values = values;
	}

	public int size() {
		return keys.length;
	}

	public Object getKey(int index) {
		return keys[index];
	}

	public Object getValue(int index) {
		return values[index];
	}

	@Override
	public Object eval(ScriptContext ctx) {
		Map<Object, Object> map = new LinkedHashMap<Object, Object>(keys.length * 2);
		for (int i = 0; i < keys.length; i++) {
			// A bare name is taken as its text, so {a: 1} gives key "a" whatever a holds. Any
			// other key is evaluated. A repeated key keeps its first position and takes the last
			// value.
			Object key = keys[i] instanceof Identifier ? ((Identifier) keys[i]).name() : Util.eval(ctx, keys[i]);
			map.put(key, Util.eval(ctx, values[i]));
		}
		return map;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("{");
		for (int i = 0; i < keys.length; i++) {
			s.append(i > 0 ? ", " : "").append(keys[i]).append(": ").append(values[i]);
		}
		return s.append('}').toString();
	}
}
