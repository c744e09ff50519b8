/*
 * Script-callable function that passes its first argument to ObjectSizeCalculator and returns the
 * boxed long; any further arguments are ignored.
 */
package kd.isc.iscb.util.misc.mem;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * Script function ObjectSize(value): the estimated deep size of value in bytes, as a long.
 */
public class ObjectSize implements NativeFunction {

	@Override
	public String name() {
		return "ObjectSize";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// At least one argument is needed; a null argument gives 0.
		return ObjectSizeCalculator.getObjectSize(args[0]);
	}
}
