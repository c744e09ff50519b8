/*
 * Implements substring with String.substring rules: the end index is exclusive, and an index out
 * of range throws StringIndexOutOfBoundsException.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class Substring implements NativeFunction {

	@Override
	public String name() {
		return "substring";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String s = ToString.toString(args[0]);
		return args.length > 2 ? s.substring(D.i(args[1]), D.i(args[2])) : s.substring(D.i(args[1]));
	}
}
