/*
 * Implements HTMLEncode by walking the text once and replacing each of five characters with its
 * entity; for example, a<b becomes a&lt;b.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * HTMLEncode(s): the text with &amp; &lt; &gt; &quot; and ' escaped.
 */
public class HTMLEncode implements NativeFunction {

	@Override
	public String name() {
		return "HTMLEncode";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String s = ToString.toString(args[0]);
		// The 16 extra characters of capacity leave room for a few entities before the builder has
		// to grow.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&#39;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
