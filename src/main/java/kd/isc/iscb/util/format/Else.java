/*
 * Parses the body once, after skipping leading whitespace, and on each translation reads the
 * result the preceding if left in the script context to choose between the body and empty text.
 */
package kd.isc.iscb.util.format;

import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.isc.iscb.util.misc.Json;

/**
 * Handles "#{else: body}": the body is translated only when the preceding "#{if: }" failed.
 */
class Else implements Snippet {

	private Format content;
	/**
	 * The raw text, kept so toString can rebuild the snippet exactly as it was written.
	 */
	private String s;

	Else(String s, Map<String, Object> ctx) throws ScriptException {
		int i = 0;
		while (i < s.length() && Json.isSpace(s.charAt(i))) {
			i++;
		}
		this.content = Format.parse(s.substring(i), ctx);
		this.s = s;
	}

	@Override
	public Object getFrom(ScriptContext ctx) {
		if (If.getTestValue(ctx)) {
			// An empty string rather than null, so a passed if leaves no text in this slot.
			return "";
		}
		return content.translateValue(ctx);
	}

	@Override
	public String toString() {
		return Format.PREFIX + Format.ELSE + s + Format.SUFFIX;
	}

}
