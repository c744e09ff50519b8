/*
 * Runtime node of a list literal. It keeps the unevaluated item expressions, which length and get
 * expose to analysers, and it builds a fresh list from them on every evaluation.
 */
package kd.isc.iscb.util.script.analyzer.expr;

import java.util.ArrayList;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.Evaluator;

/**
 * An analysed [a, b, ...]; evaluates to a new ArrayList.
 */
public class ListConstructor implements Evaluator {
	private final Object[] items;

	ListConstructor(Object[] items) {
		this.items = items;
	}

	public int length() {
		return items.length;
	}

	public Object get(int index) {
		return items[index];
	}

	@Override
	public Object eval(ScriptContext ctx) {
		// Items are evaluated left to right on each call, so [x, x + 1] with x = 1 gives a new
		// list [1, 2] every time.
		ArrayList<Object> list = new ArrayList<Object>(items.length);
		for (Object e : items) {
			list.add(Util.eval(ctx, e));
		}
		return list;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("[");
		for (int i = 0; i < items.length; i++) {
			s.append(i > 0 ? ", " : "").append(items[i]);
		}
		return s.append(']').toString();
	}
}
