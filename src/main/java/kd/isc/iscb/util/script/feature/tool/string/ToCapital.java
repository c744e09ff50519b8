/*
 * Script function ToCapital(v) that upper-cases only the first character of the text form of v and
 * leaves the rest as given.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

public class ToCapital implements NativeFunction {

	@Override
	public String name() {
		return "ToCapital";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String s = ToString.toString(args[0]);
		// Null reaches here as "" through ToString.toString and is returned as is; "abc" gives
		// "Abc".
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
