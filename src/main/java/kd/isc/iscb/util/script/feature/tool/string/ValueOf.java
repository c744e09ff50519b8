/*
 * Script function valueOf(v) that gives String.valueOf(v), so byte arrays and dates get Java's
 * default text rather than the handling in ToString.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

public class ValueOf implements NativeFunction {

	@Override
	public String name() {
		return "valueOf";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// As java.lang.String.valueOf: null gives "null", unlike toString.
		return String.valueOf(args[0]);
	}
}
