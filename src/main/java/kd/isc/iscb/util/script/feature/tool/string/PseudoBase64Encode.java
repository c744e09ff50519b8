/*
 * Implements PseudoBase64Encode; its output is what PseudoBase64Decode reads back.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import java.util.Base64;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * PseudoBase64Encode(v): Base64 of bytes or UTF-8 text in the URL- and file-safe alphabet without
 * padding.
 */
public class PseudoBase64Encode implements NativeFunction {

	@Override
	public String name() {
		return "PseudoBase64Encode";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args[0] == null) {
			return null;
		}
		// Uses - and _ in place of + and / and leaves off the = padding, so the bytes of "a"
		// encode as YQ instead of YQ==.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(ToBinary.bytes(args[0], "UTF-8"));
	}
}
