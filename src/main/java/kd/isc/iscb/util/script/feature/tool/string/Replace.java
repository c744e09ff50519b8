/*
 * Implements replace over the text of all three arguments, each converted by ToString.toString, so
 * a number can be searched for like a string.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

public class Replace implements NativeFunction {

	@Override
	public String name() {
		return "replace";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Literal replacement of every occurrence, as java.lang.String.replace.
		return ToString.toString(args[0]).replace(ToString.toString(args[1]), ToString.toString(args[2]));
	}
}
