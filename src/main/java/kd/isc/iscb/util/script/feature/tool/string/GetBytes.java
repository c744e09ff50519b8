/*
 * Implements getBytes through ToBinary.bytes, so byte arrays and BinaryStrings come back as their
 * bytes without being re-encoded.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * getBytes(v[, charset]): the bytes of the value's text (UTF-8 by default); null gives null.
 */
public class GetBytes implements NativeFunction {

	@Override
	public String name() {
		return "getBytes";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args[0] == null) {
			return null;
		}
		// The charset argument is cast, so it must already be text.
		return ToBinary.bytes(args[0], args.length > 1 ? (String) args[1] : "UTF-8");
	}
}
