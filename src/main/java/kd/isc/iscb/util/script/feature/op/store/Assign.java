/*
 * Compiles the "=" operator into one of two runtime nodes. analyze requires the left operand to be
 * a Storer. When the right operand is also a Storer it builds a MultiAssign, which can itself be
 * written through. Otherwise it builds a SimpleAssign that evaluates the right side and stores the
 * value into the left. Both keep the right side as the container body along with the statement
 * line, and eval returns whatever the target's set returns.
 */
package kd.isc.iscb.util.script.feature.op.store;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.Accessor;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Operator;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.core.Storer;
import kd.isc.iscb.util.script.feature.control.advanced.DebuggableContainer;

public final class Assign implements Constructor, Operator {

	public String toString() {
		return name();
	}

	@Override
	public String name() {
		return "=";
	}

	@Override
	public Object analyze(Statement statement, Constructor.Position pos) throws ScriptException {
		Object operand = pos.getOperand(statement, 0);
		if (!(operand instanceof Storer))
			throw new ScriptException(
					String.format(ResManager.loadKDString("不可以给 '%s' 赋值，请改用其他变量名。", "Assign_2", "isc-iscb-util"), operand));
		Storer ref = (Storer) operand;
		Object expr = pos.getOperand(statement, 1);
		// A Storer on the right becomes a MultiAssign, which implements Accessor, so the
		// assignment's result can itself be assigned through.
		if (expr instanceof Storer) {
			return new MultiAssign((Storer) expr, ref, statement.line());
		} else {
			return new SimpleAssign(ref, expr, statement.line());
		}
	}

	@Override
	public int priority() {
		return 18;
	}

	@Override
	public int type() {
		return 4;
	}

	public static class MultiAssign extends DebuggableContainer implements Accessor {

		private final Storer ref;

		private MultiAssign(Storer expr, Storer ref, int line) {
			super(expr, line);
			this.ref = ref;
		}

		@Override
		public Object set(ScriptContext ctx, Object value) {
			// Writing through a MultiAssign stores the same value into the right-side Storer first
			// and then into ref, returning ref's result.
			Storer expr = (Storer) super.getBody(ctx);
			expr.set(ctx, value);

			return ref.set(ctx, value);
		}

		@Override
		public Object eval(ScriptContext ctx) {
			Storer expr = (Storer) super.getBody(ctx);
			// Evaluating reads the current value of the right-side Storer and copies it into ref.
			Object value = Util.eval(ctx, expr);
			return ref.set(ctx, value);
		}

		public String toString() {
			return ref + " = " + super.directGetBody();
		}

	}

	public static class SimpleAssign extends DebuggableContainer implements Evaluator {
		private Storer ref;

		public SimpleAssign(Storer ref, Object expr, int line) {
			super(expr, line);
			this.ref = ref;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			Object expr = super.getBody(ctx);
			Object value = Util.eval(ctx, expr);
			return ref.set(ctx, value);
		}

		public String toString() {
			return ref + " = " + super.directGetBody();
		}

	}

}
