/*
 * Parses the head into a list expression and a loop variable, then parses the rest as the body. On
 * each translation it evaluates the list, turns the result into an iterable, binds each element to
 * the variable in the script context, translates the body and concatenates the texts. The
 * variable's earlier value is put back afterwards, even when an exception is thrown, so nested or
 * sibling snippets still see the outer binding.
 */
package kd.isc.iscb.util.format;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.feature.tool.string.ToString;

/**
 * Handles "#{for-each: list->item body}": the body is translated once per element, with the
 * element bound to item (to the list's own name without "->"), and the results are joined.
 */
class ForEach implements Snippet {

	private Expr expr;
	private String name;
	private Format content;
	private String s;

	/**
	 * For "  list->item body", the head is "list->item", the name becomes "item", the expression
	 * is "list" and the body is "body"; without the marker the whole head is both the expression
	 * and the name.
	 */
	ForEach(String s, Map<String, Object> ctx) throws ScriptException {
		int i = 0;
		while (i < s.length() && Json.isSpace(s.charAt(i))) {
			i++;
		}
		int j = i;
		while (j < s.length() && !Json.isSpace(s.charAt(j))) {
			j++;
		}
		String head = s.substring(i, j);
		name = head;
		i = head.indexOf(Format.RENAME);
		// Only a marker after the first character counts as a rename; a marker at index 0 leaves
		// the head unsplit.
		if (i > 0) {
			name = head.substring(i + Format.RENAME.length());
			head = head.substring(0, i);
		}
		expr = new Expr(head, ctx);
		while (j < s.length() && Json.isSpace(s.charAt(j))) {
			j++;
		}
		this.content = Format.parse(s.substring(j), ctx);
		this.s = s;
	}

	@Override
	public Object getFrom(ScriptContext ctx) {
		StringBuilder sb = new StringBuilder();
		// Read before the loop so the finally block can restore it.
		Object old = Util.get(ctx, name);
		try {
			for (Object item : toIterable(expr.getFrom(ctx))) {
				Util.set(ctx, name, item);
				Object value = content.translateValue(ctx);
				// A null body result adds nothing; any other value is appended through
				// ToString.toString.
				if (value != null) {
					sb.append(ToString.toString(value));
				}
			}
		} finally {
			// The variable gets back the value it had before the loop.
			Util.set(ctx, name, old);
		}
		return sb.toString();
	}

	/**
	 * Null gives no element, and a value that is neither iterable nor an array gives one.
	 */
	private static Iterable<?> toIterable(Object value) {
		if (value == null) {
			return Collections.emptyList();
		} else if (value instanceof Iterable) {
			return (Iterable<?>) value;
		} else if (value.getClass().isArray()) {
			// Primitive arrays are handled too: Array.get boxes each element, so an int[] of {1,
			// 2} yields the Integers 1 and 2.
			int length = Array.getLength(value);
			List<Object> list = new ArrayList<Object>(length);
			for (int i = 0; i < length; i++) {
				list.add(Array.get(value, i));
			}
			return list;
		}
		return Collections.singletonList(value);
	}

	@Override
	public String toString() {
		return Format.PREFIX + Format.FOR_EACH + s + Format.SUFFIX;
	}

}
