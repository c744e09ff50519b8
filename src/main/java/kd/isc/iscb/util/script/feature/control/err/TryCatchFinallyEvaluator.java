/*
 * Runs the try node, hands a failure to the CatchEvaluator, and runs the finally node last. All
 * three parts are analysed nodes, and catch and finally are null when absent.
 */
package kd.isc.iscb.util.script.feature.control.err;

import javax.script.ScriptContext;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.TimeoutException;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.Evaluator;

/**
 * Gives the value of the try block, or of the catch block when the try block fails; the finally
 * block always runs. The catch sees the error under the script's runtime-error wrappers; a
 * timeout is never caught.
 */
public class TryCatchFinallyEvaluator implements Evaluator {
	private static final String WRAPPER = "CommonError.SCRIPT_RUNTIME_ERROR";

	private final Object tryPart;
	private final CatchEvaluator catchPart;
	private final Object finallyPart;

	public TryCatchFinallyEvaluator(Object tryPart, CatchEvaluator catchPart, Object finallyPart) {
		this.tryPart = tryPart;
		this.catchPart = catchPart;
		this.finallyPart = finallyPart;
	}

	@Override
	public Object eval(ScriptContext ctx) {
		try {
			return Util.eval(ctx, tryPart);
		} catch (RuntimeException e) {
			Throwable error = unwrap(e);
			if (catchPart == null || error instanceof TimeoutException) {
				throw e;
			}
			return catchPart.handle(ctx, error);
		} finally {
			// Runs after the try or catch value is computed, so its own value is discarded, and an
			// exception it throws replaces the pending result.
			if (finallyPart != null) {
				Util.eval(ctx, finallyPart);
			}
		}
	}

	private static Throwable unwrap(Throwable e) {
		// Strips only wrappers that carry the runtime-error code and have a cause:
		// wrapper(wrapper(X)) gives X, while a wrapper with no cause is kept itself.
		while (e instanceof IscBizException && WRAPPER.equals(((IscBizException) e).getCode()) && e.getCause() != null) {
			e = e.getCause();
		}
		return e;
	}

	@Override
	public String toString() {
		return "try " + tryPart + (catchPart == null ? "" : " " + catchPart)
				+ (finallyPart == null ? "" : " finally " + finallyPart);
	}
}
