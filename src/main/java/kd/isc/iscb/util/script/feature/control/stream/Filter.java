/*
 * Implements the "filter" construct: it evaluates a source and keeps, in iteration order, the
 * elements for which a predicate expression is truthy. analyze accepts the two operands in either
 * order. createFilter returns an evaluator that dispatches on the runtime type: a Map yields a
 * LinkedHashMap of matching entries, a Set yields a LinkedHashSet, and any other Iterable yields
 * an ArrayList. The predicate runs in a context that PathAccessor.createScriptContext builds from
 * the element and the outer context.
 */
package kd.isc.iscb.util.script.feature.control.stream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.accessor.PathAccessor;
import kd.isc.iscb.util.script.analyzer.expr.ConstructorProxy;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Statement;

public class Filter implements Constructor {

	@Override
	public String name() {
		return "filter";
	}

	@Override
	public String toString() {
		return name();
	}

	@Override
	public Object analyze(Statement statement, Position pos) throws ScriptException {
		Object stub;
		Object expr;
		// When the statement begins with a ConstructorProxy, the predicate comes first and the
		// source second.
		if (statement.get(0) instanceof ConstructorProxy) {
			stub = pos.getOperand(statement, 1);
			expr = pos.getOperand(statement, 0);
		} else {
			stub = pos.getOperand(statement, 0);
			expr = pos.getOperand(statement, 1);
		}
		return createFilter(stub, expr);
	}

	public static Object createFilter(final Object stub, final Object expr) {
		return new Evaluator() {

			@Override
			public Object eval(ScriptContext ctx) {
				Object c = Util.eval(ctx, stub);
				// A null source gives null, and the predicate is never evaluated.
				if (c == null) {
					return null;
				}

				// Set is tested before Iterable, so sets keep set semantics. Any other type throws
				// with the stub text and the actual class name.
				if (c instanceof Map) {
					return filterMap(ctx, (Map<?, ?>) c, expr);
				} else if (c instanceof Set) {
					return filterSet(ctx, (Set<?>) c, expr);
				} else if (c instanceof Iterable) {
					return filterIterable(ctx, (Iterable<?>) c, expr);
				} else {
					throw new UnsupportedOperationException(
							String.format(ResManager.loadKDString("%1$s 的实际类型是：%2$s。", "Filter_1", "isc-iscb-util"), stub, c.getClass().getName()));
				}
			}

			private Object filterIterable(ScriptContext ctx, Iterable<?> c, Object expr) {
				List<Object> result = new ArrayList<Object>();
				// The index starts at -1 and is incremented before the test, so the first element
				// sees $index 0. Only this list path binds $index; sets and maps do not.
				int index = -1;
				for (Iterator<?> it = c.iterator(); it.hasNext();) {
					Object e = it.next();
					index++;
					if (isMatched(ctx, e, expr, index)) {
						result.add(e);
					}
				}
				return result;
			}

			private Object filterSet(ScriptContext ctx, Set<?> c, Object expr) {
				Set<Object> result = new LinkedHashSet<Object>();
				for (Object e : c) {
					if (isMatched(ctx, e, expr)) {
						result.add(e);
					}
				}
				return result;
			}

			private boolean isMatched(ScriptContext ctx, Object e, Object expr, int index) {
				ScriptContext current = PathAccessor.createScriptContext(ctx, e, ctx, "$index", index);
				Object value = Util.eval(current, expr);
				// Any predicate result is converted to a boolean by Util.objectToBoolean, not only
				// Boolean values.
				return Util.objectToBoolean(value);
			}

			private boolean isMatched(ScriptContext ctx, Object e, Object expr) {
				ScriptContext current = PathAccessor.createScriptContext(ctx, e, ctx);
				Object value = Util.eval(current, expr);
				return Util.objectToBoolean(value);
			}

			private Object filterMap(ScriptContext ctx, Map<?, ?> c, Object expr) {
				Map<Object, Object> result = new LinkedHashMap<Object, Object>();
				for (Map.Entry<?, ?> e : c.entrySet()) {
					// The predicate sees the Map.Entry itself. Each matching entry is copied by
					// key and value into the new map.
					if (isMatched(ctx, e, expr)) {
						result.put(e.getKey(), e.getValue());
					}
				}
				return result;
			}

		};
	}

}
