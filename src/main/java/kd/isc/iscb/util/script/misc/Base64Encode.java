/*
 * Script function Base64Encode(value) that passes the bytes to Base64.encode and returns the
 * encoded bytes as a string.
 */
package kd.isc.iscb.util.script.misc;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Base64;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Script function Base64Encode(value): standard Base64 text of a byte[] value, or of the UTF-8 bytes
 * of any other value's text. A null value gives null.
 */
public class Base64Encode implements NativeFunction {

	@Override
	public String name() {
		return "Base64Encode";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Object value = args[0];
		if (value == null) {
			return null;
		}
		// Values other than byte arrays use their own toString, not ToString.toString, so a Date
		// gives Java's default date text.
		byte[] data = value instanceof byte[] ? (byte[]) value : value.toString().getBytes(D.UTF_8);
		return new String(Base64.encode(data), D.UTF_8);
	}
}
