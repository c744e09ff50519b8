/*
 * Script-callable function that ignores its arguments and turns memory control back on for the
 * current context; the context must be a LifeScriptContext, otherwise the cast throws.
 */
package kd.isc.iscb.util.misc.mem;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.LifeScriptContext;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Script function EnableMemoryControl(): switches memory control on for the running script and returns null.
 */
public class EnableMemoryControl implements NativeFunction {

	@Override
	public String name() {
		return "EnableMemoryControl";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		((LifeScriptContext) ctx).setMemoryControlEnabled(true);
		return null;
	}
}
