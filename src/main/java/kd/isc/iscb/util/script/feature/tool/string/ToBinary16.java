/*
 * Script function ToBinary16(v) that gets the bytes of v from ToBinary.bytes, with "UTF-8" as the
 * charset for text, and returns them spelled out by Hex.encode, or null for null.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * ToBinary16(v): lower-case hex of bytes, of a BinaryString or of UTF-8 text.
 */
public class ToBinary16 implements NativeFunction {

	@Override
	public String name() {
		return "ToBinary16";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return args[0] == null ? null : Hex.encode(ToBinary.bytes(args[0], "UTF-8"));
	}
}
