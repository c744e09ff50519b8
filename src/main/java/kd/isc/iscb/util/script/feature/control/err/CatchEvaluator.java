/*
 * Error handler built by CatchPart; TryCatchFinallyEvaluator calls handle with the unwrapped
 * error.
 */
package kd.isc.iscb.util.script.feature.control.err;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.Util;

/**
 * Runs the catch block with the error bound to the catch variable; the variable's earlier value
 * is restored afterwards.
 */
public class CatchEvaluator {
	private final String name;
	private final Object body;

	CatchEvaluator(String name, Object body) {
		this.name = name;
		this.body = body;
	}

	Object handle(ScriptContext ctx, Throwable error) {
		Object bak = Util.get(ctx, name);
		Util.set(ctx, name, error);
		// Restoring in finally puts the old value back even when the catch block itself throws, so
		// the binding never outlives the block.
		try {
			return Util.eval(ctx, body);
		} finally {
			Util.set(ctx, name, bak);
		}
	}

	@Override
	public String toString() {
		return "catch(" + name + ")" + body;
	}
}
