/*
 * Implements lastIndexOf on the text of both arguments. With a third argument the search runs
 * backward from that index, so lastIndexOf("abab", "b", 2) is 1.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class LastIndexOf implements NativeFunction {

	@Override
	public String name() {
		return "lastIndexOf";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String s = ToString.toString(args[0]);
		String str = ToString.toString(args[1]);
		return args.length > 2 ? s.lastIndexOf(str, D.i(args[2])) : s.lastIndexOf(str);
	}
}
