/*
 * Implements Rpad through Lpad.pad with left set to false, so the text comes first and the pad
 * characters follow.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Rpad(s, length[, padChar]): pads on the right to the length, with spaces by default.
 */
public class Rpad implements NativeFunction {

	@Override
	public String name() {
		return "Rpad";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return Lpad.pad(args, false);
	}
}
