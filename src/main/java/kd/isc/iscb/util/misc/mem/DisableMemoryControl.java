/*
 * Script-callable function that ignores its arguments and turns off memory control on the current
 * context; the context must be a LifeScriptContext, otherwise the cast throws.
 */
package kd.isc.iscb.util.misc.mem;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.LifeScriptContext;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Script function DisableMemoryControl(): switches memory control off for the running script and returns null.
 */
public class DisableMemoryControl implements NativeFunction {

	@Override
	public String name() {
		return "DisableMemoryControl";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		((LifeScriptContext) ctx).setMemoryControlEnabled(false);
		return null;
	}
}
