/*
 * Exposes D.l to scripts under the name ToLongID, returning whatever it yields for the first
 * argument.
 */
package kd.isc.iscb.util.connector.s;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Script function ToLongID(value): the value as a long id (numbers, digit text; null gives 0).
 */
public class ToLongID implements NativeFunction {

	@Override
	public String name() {
		return "ToLongID";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Only args[0] is read, and any further arguments are ignored.
		return D.l(args[0]);
	}
}
