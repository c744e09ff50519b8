/*
 * Converts a UUID in text form to compact Base64 text for scripts. UUID.fromString parses the
 * text, StringUtil.toBytes gives its bytes, and Base64.encode's output is read back as UTF-8.
 */
package kd.isc.iscb.util.connector.s;

import java.util.UUID;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Base64;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Script function ToEasID(uuid): Base64 text of the 16 big-endian bytes of a UUID given as text.
 * A null value gives null.
 */
public class ToEasID implements NativeFunction {

	@Override
	public String name() {
		return "ToEasID";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args[0] == null) {
			return null;
		}
		// Text that is not in UUID form makes UUID.fromString throw IllegalArgumentException.
		byte[] bytes = StringUtil.toBytes(UUID.fromString(args[0].toString()));
		return new String(Base64.encode(bytes), D.UTF_8);
	}
}
