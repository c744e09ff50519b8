/*
 * Compiles a text template into a fixed list of snippets and renders that list against a script
 * context. Parsing scans for "#{", finds the matching "}" while counting nested braces, and turns
 * each reference into a for-each, if, else or expression snippet. The text between references is
 * kept as plain snippets. Rendering evaluates the snippets in order and concatenates the results.
 * A template made of exactly one snippet returns that snippet's raw value instead of a string.
 */
package kd.isc.iscb.util.format;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.script.LifeScriptContext;
import kd.isc.iscb.util.script.accessor.TestedBeforeNameAccessor;
import kd.isc.iscb.util.script.context.ArrayContext;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.feature.tool.string.ToString;

public class Format implements Serializable {

	public static final char LP = '{';
	public static final char RP = '}';
	public static final String PREFIX = "#{";
	public static final String SUFFIX = "}";
	public static final String FOR_EACH = "for-each:";
	public static final String RENAME = "->";
	public static final String IF = "if:";
	public static final String ELSE = "else:";

	private static final long serialVersionUID = -7273825499718211282L;

	/**
	 * Holds the original template text, or "" when null was given; returned by getFormat and
	 * toString.
	 */
	private String _format;
	private List<Snippet> contents;

	private Format(String format, Map<String, Object> ctx) throws ScriptException {
		if (format == null) {
			format = "";
		}
		_format = format;
		contents = new LinkedList<Snippet>();
		parseFormat(format, ctx);
		// Made read-only once parsing is done, so the snippet list cannot change after
		// construction.
		contents = Collections.unmodifiableList(contents);
	}

	public String getFormat() {
		return _format;
	}

	private void parseFormat(String format, Map<String, Object> ctx) throws ScriptException {
		int current = 0;
		while (true) {
			// 取前缀
			int i = format.indexOf(PREFIX, current);
			if (i < 0) {
				// 没有找到前缀了
				addPlainText(format, current, format.length());
				break;
			}
			// Example: in "a#{x{y}}b", "#{" is found at 1 and scanning starts at 3. The "{" at 4
			// raises the count to 1, the "}" at 6 lowers it to 0, and the "}" at 7 is returned.
			// This yields "a", the expression "x{y}", and "b" from index 8.
			int j = findEndToken(format, i + PREFIX.length());
			if (j < 0) {
				// This is an IllegalArgumentException, so parse passes it through unwrapped; parse
				// wraps only ScriptException.
				throw new IllegalArgumentException(
						String.format(ResManager.loadKDString("括号不匹配，模板是：%s。", "Format_1", "isc-iscb-util",
								new Object[0]), format));
			}

			addPlainText(format, current, i);
			addPropertyRef(format, i, j, ctx); // 添加属性引用
			current = j + SUFFIX.length();
		}
	}

	private int findEndToken(String format, int start) {
		int j = -1;
		int count = 0;
		while (start < format.length()) {
			char c = format.charAt(start);
			if (RP == c) {
				if (count == 0) {
					j = start;
					break;
				} else {
					--count;
				}
			} else if (LP == c) {
				++count;
			}
			++start;
		}
		return j;
	}

	private void addPropertyRef(String format, int i, int j, Map<String, Object> ctx) throws ScriptException {
		int current = i + PREFIX.length();
		String name = format.substring(current, j);
		if (name.length() == 0) {
			// An empty reference "#{}" is kept as literal text.
			contents.add(new PlainText(PREFIX + SUFFIX));
		} else if (name.startsWith(FOR_EACH)) {
			contents.add(new ForEach(name.substring(FOR_EACH.length()), ctx));
		} else if (name.startsWith(IF)) {
			contents.add(new If(name.substring(IF.length()), ctx));
		} else if (name.startsWith(ELSE)) {
			contents.add(new Else(name.substring(ELSE.length()), ctx));
		} else {
			// Prefixes are tested in the order for-each, if, else. Any other reference is
			// evaluated as an expression.
			contents.add(new Expr(name, ctx));
		}
	}

	private void addPlainText(String format, int current, int i) {
		if (i > current) {
			contents.add(new PlainText(format.substring(current, i)));
		}
	}

	public String translate(Context ctx) {
		return translate(new LifeScriptContext(ctx));
	}

	public String translate(Map<String, Object> ctx) {
		return translate(new LifeScriptContext(ctx));
	}

	public String translate(Object[] ctx) {
		return translate(new LifeScriptContext(new ArrayContext(ctx)));
	}

	public String translate(ScriptContext ctx) {
		Object v = translateValue(ctx);
		if (v == null) {
			return "";
		}
		return ToString.toString(v);
	}

	Object translateValue(ScriptContext ctx) {
		// Returning the raw value keeps its type. For example, a template of just "#{n}" yields
		// the value of n itself, which lets a nested template inside an If pass non-string values
		// through.
		if (contents.size() == 1) {
			return contents.get(0).getFrom(ctx);
		}

		StringBuilder sb = new StringBuilder(this._format.length());
		for (Snippet p : contents) {
			Object value = p.getFrom(ctx);
			// A null snippet value adds nothing to the output rather than the text "null".
			if (value != null) {
				sb.append(ToString.toString(value));
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return _format;
	}

	public static Format parse(String format, Map<String, Object> sctx) {
		// Registers the accessor under "." in the caller's map, so that map must be mutable and
		// non-null. The same map is passed to every nested snippet and template.
		sctx.put(".", ACCESSOR);
		try {
			return new Format(format, sctx);
		} catch (ScriptException e) {
			throw CommonError.INVALID_MSG_TEMPLATE.wrap(e);
		}
	}

	private static final Identifier ACCESSOR = new TestedBeforeNameAccessor();

}
