/*
 * Implements PseudoBase64Decode: URL-safe Base64 text is decoded and the bytes are read as UTF-8,
 * undoing PseudoBase64Encode, and missing padding is accepted. Null gives null.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import java.util.Base64;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class PseudoBase64Decode implements NativeFunction {

	@Override
	public String name() {
		return "PseudoBase64Decode";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args[0] == null) {
			return null;
		}
		return new String(Base64.getUrlDecoder().decode(args[0].toString()), D.UTF_8);
	}
}
