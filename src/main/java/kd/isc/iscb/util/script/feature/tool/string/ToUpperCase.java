/*
 * Script function toUpperCase(v) that upper-cases the text form of v in the default locale, with
 * null giving an empty string.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

public class ToUpperCase implements NativeFunction {

	@Override
	public String name() {
		return "toUpperCase";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		return ToString.toString(args[0]).toUpperCase();
	}
}
