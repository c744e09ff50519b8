/*
 * Implements indexOf on the text of both arguments. The optional third argument is the start
 * index, and -1 means not found, as in String.indexOf.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class IndexOf implements NativeFunction {

	@Override
	public String name() {
		return "indexOf";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String s = ToString.toString(args[0]);
		String str = ToString.toString(args[1]);
		return args.length > 2 ? s.indexOf(str, D.i(args[2])) : s.indexOf(str);
	}
}
