/*
 * Wraps values in a BinaryString. bytes is the conversion that GetBytes and PseudoBase64Encode
 * also use, so all three treat byte arrays and BinaryStrings alike.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import java.io.UnsupportedEncodingException;

import javax.script.ScriptContext;

import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.data.BinaryString;

/**
 * ToBinary(v[, charset]): the value as a BinaryString; text is encoded with the charset (UTF-8 by
 * default).
 */
public class ToBinary implements NativeFunction {

	@Override
	public String name() {
		return "ToBinary";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// A BinaryString is returned as it is instead of being wrapped again, and null stays null.
		if (args[0] == null || args[0] instanceof BinaryString) {
			return args[0];
		}
		return new BinaryString(bytes(args[0], args.length > 1 ? (String) args[1] : "UTF-8"));
	}

	/**
	 * Bytes and BinaryStrings as they are, anything else as the bytes of its text.
	 */
	static byte[] bytes(Object v, String charset) {
		if (v instanceof byte[]) {
			return (byte[]) v;
		}
		if (v instanceof BinaryString) {
			return ((BinaryString) v).getBytes();
		}
		try {
			return ToString.toString(v).getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name is reported as INVALID_CHARSET with that name.
			throw CommonError.INVALID_CHARSET.create(e, charset);
		}
	}
}
