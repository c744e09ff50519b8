/*
 * Script function Base64Decode(text) that turns the text into bytes, passes them to Base64.decode
 * and builds a string from the result. Only null is treated specially; nothing here catches
 * decoding errors.
 */
package kd.isc.iscb.util.script.misc;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Base64;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Script function Base64Decode(text): decodes standard Base64 text and returns the bytes as UTF-8
 * text. A null text gives null.
 */
public class Base64Decode implements NativeFunction {

	@Override
	public String name() {
		return "Base64Decode";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args[0] == null) {
			return null;
		}
		return new String(Base64.decode(args[0].toString().getBytes(D.UTF_8)), D.UTF_8);
	}
}
