/*
 * Implements Left: the first n characters, the whole text once n reaches its length, and empty
 * text when n is zero or negative.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class Left implements NativeFunction {

	@Override
	public String name() {
		return "Left";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String s = ToString.toString(args[0]);
		int n = D.i(args[1]);
		return n >= s.length() ? s : s.substring(0, Math.max(n, 0));
	}
}
