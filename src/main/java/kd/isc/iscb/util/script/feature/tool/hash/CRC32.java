/*
 * Implements CRC32 over the same bytes that MD5 hashes; null input gives null.
 */
package kd.isc.iscb.util.script.feature.tool.hash;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * CRC32(v): the checksum of UTF-8 text or of bytes as 8 lower-case hex characters.
 */
public class CRC32 implements NativeFunction {

	@Override
	public String name() {
		return "CRC32";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args[0] == null) {
			return null;
		}
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(MD5.bytes(args[0]));
		// getValue is an unsigned 32-bit value in a long, so %08x pads it to eight digits; for
		// example, 255 becomes 000000ff.
		return String.format("%08x", crc.getValue());
	}
}
