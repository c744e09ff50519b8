/*
 * Handles "#{if: test body}". The first whitespace-delimited token is the test expression, and the
 * rest is a nested template that is rendered only when the test is true. Each evaluation records
 * the outcome in the script context under a random key, so a following else snippet can read it
 * through getTestValue.
 */
package kd.isc.iscb.util.format;

import java.util.Map;
import java.util.UUID;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Util;

class If implements Snippet {

	private Expr expr;
	private Format content;
	private String s;

	If(String s, Map<String, Object> ctx) throws ScriptException {
		int j = parseVarName(s, ctx);
		parseContent(s, j, ctx);
		this.s = s;
	}

	private void parseContent(String content, int j, Map<String, Object> ctx) throws ScriptException {
		// Leading spaces before the body are skipped. Some non-space text must follow the token,
		// or charAt runs past the end and throws.
		while (Json.isSpace(content.charAt(j))) {
			j++;
		}
		this.content = Format.parse(content.substring(j), ctx);
	}

	private int parseVarName(String content, Map<String, Object> ctx) throws ScriptException {
		int i = 0;
		while (Json.isSpace(content.charAt(i))) {
			i++;
		}
		int j = i + 1;
		// The token ends at the next whitespace, and that whitespace must exist.
		while (!Json.isSpace(content.charAt(j))) {
			j++;
		}
		String s = content.substring(i, j);
		// For " flag->f  text", the token is "flag->f" and only "flag" is tested; the part after
		// "->" is not used here.
		i = s.indexOf(Format.RENAME);
		if (i > 0) {
			expr = new Expr(s.substring(0, i), ctx);
		} else {
			expr = new Expr(s, ctx);
		}
		return j;
	}

	@Override
	public Object getFrom(ScriptContext ctx) {
		boolean passed = D.x(expr.getFrom(ctx));
		try {
			return getValue(ctx, passed);
		} finally {
			// Set in finally, so the outcome is stored even when rendering the body throws.
			Util.set(ctx, IF_TEST_KEY, passed);
		}
	}

	private Object getValue(ScriptContext ctx, boolean passed) {
		if (passed) {
			return content.translateValue(ctx);
		}
		return "";
	}

	@Override
	public String toString() {
		return Format.PREFIX + Format.IF + s + Format.SUFFIX;
	}

	static boolean getTestValue(ScriptContext ctx) {
		Boolean b = (Boolean) Util.get(ctx, IF_TEST_KEY);
		if (b != null) {
			return b;
		}
		// Reached when no if has recorded an outcome in this context.
		throw new UnsupportedOperationException(
				ResManager.loadKDString("#{else: }必须在#{if: }之后使用。", "If_0", "isc-iscb-util", new Object[0]));
	}

	/**
	 * A random key, created once per class load, cannot collide with property names used in
	 * templates.
	 */
	private static final String IF_TEST_KEY = UUID.randomUUID().toString();

}
