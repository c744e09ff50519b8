/*
 * Gets, for each element, the value a stream step works on: CURRENT returns the element itself,
 * and ExprGetter evaluates an expression against it.
 */
package kd.isc.iscb.util.script.feature.control.stream;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.accessor.PathAccessor;

/**
 * The value a stream function takes from one element.
 */
public abstract class ValueGetter {

	/**
	 * The element itself.
	 */
	public static final ValueGetter CURRENT = new ValueGetter() {
		@Override
		public Object eval(ScriptContext ctx, Object element) {
			return element;
		}

		@Override
		public String toString() {
			return "$";
		}
	};

	public abstract Object eval(ScriptContext ctx, Object element);

	/**
	 * An expression evaluated with the element as $ and this.
	 */
	public static class ExprGetter extends ValueGetter {
		private final Object expr;

		public ExprGetter(Object expr) {
			this.expr = expr;
		}

		@Override
		public Object eval(ScriptContext ctx, Object element) {
			// A new context is built from ctx and the element on every call, and only then is the
			// expression evaluated.
			return Util.eval(PathAccessor.createScriptContext(ctx, element, ctx), expr);
		}

		@Override
		public String toString() {
			return String.valueOf(expr);
		}
	}
}
