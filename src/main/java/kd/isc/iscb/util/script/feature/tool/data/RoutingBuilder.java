/*
 * Helps routing tables resolve a target: the target is evaluated in the script context, and a
 * native function found there is called.
 */
package kd.isc.iscb.util.script.feature.tool.data;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Resolves the targets of routing tables.
 */
public final class RoutingBuilder {

	private RoutingBuilder() {
	}

	/**
	 * The target's value; a function is called with the arguments.
	 */
	static Object handleTarget(ScriptContext ctx, Object target, Object[] args) {
		Object value = Util.eval(ctx, target);
		// Only NativeFunction values are called; any other value, null included, is returned as it
		// is.
		if (value instanceof NativeFunction) {
			return ((NativeFunction) value).call(ctx, args);
		}
		return value;
	}
}
