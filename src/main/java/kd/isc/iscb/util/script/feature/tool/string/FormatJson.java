/*
 * Implements FormatJson, returning Json.toString of the argument with its flag set to true.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.NativeFunction;

public class FormatJson implements NativeFunction {

	@Override
	public String name() {
		return "FormatJson";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return Json.toString(args[0], true);
	}
}
