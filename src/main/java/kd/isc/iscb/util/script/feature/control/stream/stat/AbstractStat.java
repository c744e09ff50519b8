/*
 * Reduces a collection or map held in a script value to one result: analyze picks the source
 * operand and an optional per-item expression, and the evaluator it returns walks the source,
 * folding each item's value into a buffer through the subclass's collect and finishing with end.
 * The buffer begins as null, and each collect result is handed to the next call.
 */
package kd.isc.iscb.util.script.feature.control.stream.stat;

import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.analyzer.expr.ConstructorProxy;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.feature.control.stream.ValueGetter;

public abstract class AbstractStat implements Constructor {

	@Override
	public String toString() {
		return name();
	}
	
	@Override
	public Object analyze(Statement statement, Position pos) throws ScriptException {
		// last is 1 only for a three-element statement, which carries both a source and an item
		// expression; otherwise the current item itself is the value.
		int last = statement.length() - 2;
		
		final Object stub;
		final ValueGetter expr;
		// With a ConstructorProxy head the operand order is reversed, so the source sits at index
		// 1 and the expression at 0 when both are present.
		if (statement.get(0) instanceof ConstructorProxy) {
			stub = pos.getOperand(statement, last == 1 ? 1 : 0);
			expr = last == 1 ? new ValueGetter.ExprGetter(pos.getOperand(statement, 0)) : ValueGetter.CURRENT;
		} else {
			stub = pos.getOperand(statement, 0);
			expr = last == 1 ? new ValueGetter.ExprGetter(pos.getOperand(statement, 1)) : ValueGetter.CURRENT;
		}
		return createEvalutor(stub, expr);
	}

	private Object createEvalutor(final Object stub, final ValueGetter expr) {
		return new Evaluator() {
			@Override
			public Object eval(ScriptContext ctx) {
				Object c = Util.eval(ctx, stub);
				if (c == null) {
					return null;
				}
				// Map is tested before Iterable, so an object that is both is walked by its
				// entries.
				if (c instanceof Map<?, ?>) {
					return visitMap(ctx, (Map<?, ?>) c, expr);
				}
				if (c instanceof Iterable<?>) {
					return visitCollection(ctx, (Iterable<?>) c, expr);
				}
				throw new UnsupportedOperationException(String.format(ResManager.loadKDString("%1$s 的实际类型是：%2$s。", "AbstractStat_1", "isc-iscb-util", new Object[0]), stub, c.getClass().getName()));
			}
		};
	}
	
	/**
	 * buffer 为空，表示暂时没有读到任何数据。
	 * 这里返回 null 或 EMPTY_LIST，取决于具体的统计方法。
	 * */
	protected abstract Object end(Object buffer);
	
	protected abstract Object collect(Object buffer, Object value);

	private Object visitCollection(ScriptContext ctx, Iterable<?> c, ValueGetter expr) {
		Object buffer = null;
		for (Object it : c) {
			Object value = expr.eval(ctx, it);
			buffer = collect(buffer, value);
		}
		return end(buffer);
	}
	
	private Object visitMap(ScriptContext ctx, Map<?, ?> c, ValueGetter expr) {
		Object buffer = null;
		for (Map.Entry<?, ?> e : c.entrySet()) {
			Object value = expr.eval(ctx, e);
			buffer = collect(buffer, value);
		}
		return end(buffer);
	}
}
