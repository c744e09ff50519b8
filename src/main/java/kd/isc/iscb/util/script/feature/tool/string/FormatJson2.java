/*
 * Script function FormatJson2 serializes its first argument to JSON with the second flag true.
 * Json's long flag is set first and unset in finally, even when serializing throws.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.NativeFunction;

public class FormatJson2 implements NativeFunction {

	@Override
	public String name() {
		return "FormatJson2";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Json.setLongNotToString();
		try {
			return Json.toString(args[0], true);
		} finally {
			Json.unsetLongNotToString();
		}
	}

}
