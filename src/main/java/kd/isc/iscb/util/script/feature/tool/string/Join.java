/*
 * Script function join concatenates the items of an iterable argument into one string, with a
 * separator between items and empty text for null items. An optional third argument, itself a
 * script function, maps each item before it is appended.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import java.util.Iterator;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.feature.tool.collection.Util;

public class Join implements NativeFunction {

	@Override
	public String name() {
		return "join";
	}

	@Override
	public final String call(ScriptContext ctx, Object[] args) {
		if (args.length >= 1) {
			Object src = args[0];
			if (src == null) {
				return "";
			}
			// With one argument the separator defaults to a comma and a space; an explicit null
			// separator joins items with nothing between them.
			Object seperator = args.length == 1 ? ", " : args[1];
			if (seperator == null) {
				seperator = "";
			}
			// A null third argument takes the same path as no third argument.
			Iterator<?> it = Util.getIterator(src);
			if (args.length <= 2) {
				return concat(seperator, it);
			}

			NativeFunction getter = (NativeFunction) args[2];
			if (getter == null) {
				return concat(seperator, it);
			}
			return concat(seperator, it, getter, ctx);
		}
		throw new IllegalArgumentException("args.length is " + args.length);
	}

	private static String concat(Object seperator, Iterator<?> it) {
		StringBuilder s = new StringBuilder();
		// first skips the separator before the first item, so [a, b, c] with "-" gives a-b-c, and
		// an empty iterator gives "".
		boolean first = true;
		while (it.hasNext()) {
			if (first) {
				first = false;
			} else {
				s.append(seperator);
			}
			Object v = it.next();
			s.append(v == null ? "" : v);
		}
		return s.toString();
	}

	private static String concat(Object seperator, Iterator<?> it, NativeFunction getter,
			ScriptContext ctx) {
		StringBuilder s = new StringBuilder();
		boolean first = true;
		// The same one-element array is refilled and passed to the getter for every item.
		Object[] params = new Object[1];
		while (it.hasNext()) {
			if (first) {
				first = false;
			} else {
				s.append(seperator);
			}
			params[0] = it.next();
			Object v = getter.call(ctx, params);
			s.append(v == null ? "" : v);
		}
		return s.toString();
	}

	@Override
	public String toString() {
		return "String.join";
	}

}
