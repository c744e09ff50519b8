/*
 * Implements Lpad, and through pad also Rpad; the two differ only in which side of the padding the
 * text goes.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Lpad(s, length[, padChar]): pads on the left to the length, with spaces by default; longer text
 * is kept whole.
 */
public class Lpad implements NativeFunction {

	@Override
	public String name() {
		return "Lpad";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return pad(args, true);
	}

	static String pad(Object[] args, boolean left) {
		String s = ToString.toString(args[0]);
		int length = D.i(args[1]);
		// A missing or empty pad text falls back to a space, and only the first character of a
		// longer one is used.
		String padChar = args.length > 2 ? ToString.toString(args[2]) : "";
		char c = padChar.isEmpty() ? ' ' : padChar.charAt(0);
		StringBuilder sb = new StringBuilder(Math.max(length, s.length()));
		if (!left) {
			sb.append(s);
		}
		// Adds length minus the text's length pad characters, none when the text is already long
		// enough; for example, Lpad("7", 3, "0") gives 007.
		for (int i = s.length(); i < length; i++) {
			sb.append(c);
		}
		if (left) {
			sb.append(s);
		}
		return sb.toString();
	}
}
