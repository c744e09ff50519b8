/*
 * Represents a call whose first element evaluates to the callee and whose remaining elements are
 * argument expressions. eval resolves the callee first and needs a NativeFunction, then prepare
 * evaluates the arguments left to right before the function is invoked. set reuses the same
 * argument evaluation but needs a Locator in the first slot. It asks the Locator for a Storer and
 * passes the value on to it.
 */
package kd.isc.iscb.util.script.statement;

import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.Locator;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.Storer;
import kd.isc.iscb.util.script.misc.Consts;

/**
 * 用于表示函数的调用。
 *
 */
public final class Invocation extends AbstractStatement implements Evaluator, Storer {

	public Invocation(LifeScriptEngine engine, Map<String, Object> ctx, int line, int column, Identifier terminator, List<Object> elements, boolean isBlock) {
		super(engine, ctx, line, column, terminator, elements, isBlock);
	}

	public Invocation(LifeScriptEngine engine, Map<String, Object> ctx, Object[] elements, int line) {
		super(engine, ctx, elements, line);
	}

	@Override
	public AbstractStatement clone(Object[] analyzed) {
		// The copy keeps this call's engine, context and line, but holds the analyzed elements in
		// place of the current ones.
		return new Invocation(engine, ctx, analyzed, line());
	}

	@Override
	public Object eval(ScriptContext ctx) {
		// The breakpoint check runs before the empty check, so even an empty call reaches it.
		super.checkBreakpoint(ctx);

		if (length() == 0) {
			return null;
		}

		// The callee is resolved before any argument is evaluated, so an unknown name fails with
		// no argument side effects.
		Object fn = Util.eval(ctx, super.get(0));

		if (fn instanceof NativeFunction) {
			return call(ctx, (NativeFunction) fn, this);
		}

		throw createError(fn, super.get(0), line());
	}

	/**
	 * A null callee means the name resolved to nothing, while a non-null one exists but is not a
	 * function. The exception is returned, and the caller throws it.
	 */
	public static UnsupportedOperationException createError(Object fn, Object el, int line) {
		if (fn == null) {
			String message = String.format(ResManager.loadKDString("函数 '%1$s' 在当前环境中不存在, 行号: %2$s。",
					"Invocation_3", "isc-iscb-util", new Object[0]), el, line);
			return new UnsupportedOperationException(message);
		} else {
			String message = String.format(ResManager.loadKDString("'%1$s' 不是函数, 行号: %2$s。",
					"Invocation_4", "isc-iscb-util", new Object[0]), el, line);
			return new UnsupportedOperationException(message);
		}
	}

	public static Object call(ScriptContext ctx, NativeFunction fn, Invocation iv) {
		Object[] args = prepare(ctx, iv);
		return fn.call(ctx, args);
	}

	private static Object[] prepare(ScriptContext ctx, Invocation iv) {
		int len = iv.length();
		// With only the callee present, the shared empty array is returned instead of a new
		// allocation.
		if (len == 1) {// 不带参数的函数调用
			return Consts.EMPTY_OBJ_ARRAY;
		}
		// 解析参数
		Object[] args = new Object[len - 1];
		for (int i = 1; i < len; i++) {
			// Element i maps to args[i-1]: for elements [f, a, b] the arguments are [a, b],
			// evaluated in that order.
			args[i - 1] = Util.eval(ctx, iv.get(i));
		}
		return args;
	}

	@Override
	public String toString() {
		// Renders as callee(arg, arg): for elements [f, x, y] this gives "f(x, y)", and with no
		// elements it gives "()".
		if (elements.length == 0) {
			return "()";
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(toString(elements[0]));
			sb.append('(');
			final int size = elements.length;
			for (int i = 1; i < size; ++i) {
				if (i > 1) {
					sb.append(", ");
				}
				sb.append(toString(elements[i]));
			}
			sb.append(")");
			return sb.toString();
		}
	}

	@Override
	public Object set(ScriptContext ctx, Object value) {
		super.checkBreakpoint(ctx);

		// As in eval, the first element is evaluated before the arguments. It must produce a
		// Locator, whose loc picks the Storer that receives the value, and set returns that
		// Storer's result.
		Object loc = Util.eval(ctx, super.get(0));
		if (!(loc instanceof Locator)) {
			throw new UnsupportedOperationException("the first element '" + super.get(0) + "' is not a Locator.");
		}
		Object[] args = prepare(ctx, this);
		Storer ref = ((Locator) loc).loc(ctx, args);
		return ref.set(ctx, value);
	}
}
