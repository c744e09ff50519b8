/*
 * Implements RTrim: trailing characters up to and including space, control characters among them,
 * are cut, and leading ones stay.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

public class RTrim implements NativeFunction {

	@Override
	public String name() {
		return "RTrim";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String s = ToString.toString(args[0]);
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) <= ' ') {
			end--;
		}
		return s.substring(0, end);
	}
}
