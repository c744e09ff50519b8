/*
 * Implements the "mapping" construct: it evaluates an iterable source and builds an
 * insertion-ordered map by evaluating an expression in each element's context. The expression must
 * yield key/value pairs as a Tuple, a Map.Entry or a List. When key and value are given as
 * separate operands, they are wrapped in an Arguments object that serves as the expression. Null
 * results are skipped. A repeated key overwrites the earlier value but keeps its original position
 * in the LinkedHashMap.
 */
package kd.isc.iscb.util.script.feature.control.stream;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.accessor.PathAccessor;
import kd.isc.iscb.util.script.analyzer.expr.ConstructorProxy;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.data.Tuple;
import kd.isc.iscb.util.script.statement.Arguments;

public class Mapping implements Constructor {

	@Override
	public String name() {
		return "mapping";
	}

	@Override
	public String toString() {
		return name();
	}

	@Override
	public Object analyze(Statement s, Position pos) throws ScriptException {
		final Object stub;
		final Object expr;
		if (s.get(0) instanceof ConstructorProxy) {
			// A length of 4 means separate key and value operands; otherwise one pair-producing
			// expression is used. With a leading ConstructorProxy, the source is the last operand.
			if (s.length() == 4) {
				stub = pos.getOperand(s, 2);
				final Object key = pos.getOperand(s, 0);
				final Object value = pos.getOperand(s, 1);
				expr = new Arguments(s.getEngine(), s.getContext(), s.line(), key, value);
			} else {
				stub = pos.getOperand(s, 1);
				expr = pos.getOperand(s, 0);
			}
		} else {
			if (s.length() == 4) {
				stub = pos.getOperand(s, 0);
				final Object key = pos.getOperand(s, 1);
				final Object value = pos.getOperand(s, 2);
				expr = new Arguments(s.getEngine(), s.getContext(), s.line(), key, value);
			} else {
				stub = pos.getOperand(s, 0);
				expr = pos.getOperand(s, 1);
			}
		}
		return new Evaluator() {

			@Override
			public Object eval(ScriptContext ctx) {
				Object c = Util.eval(ctx, stub);
				// A null source gives null without evaluating the expression.
				if (c == null) {
					return null;
				}

				// Only Iterable sources are accepted; a Map or an array throws with the stub text
				// and the class name.
				if (c instanceof Iterable<?>) {
					return mapping(ctx, (Iterable<?>) c, expr);
				} else {
					throw new UnsupportedOperationException(
							String.format(ResManager.loadKDString("%1$s 的实际类型是：%2$s。", "Mapping_1", "isc-iscb-util"), stub, c.getClass().getName()));
				}
			}

			private Object mapping(ScriptContext ctx, Iterable<?> c, Object expr) {
				Map<Object, Object> result = new LinkedHashMap<Object, Object>();
				for (Iterator<?> it = c.iterator(); it.hasNext();) {
					ScriptContext current = PathAccessor.createScriptContext(ctx, it.next(), ctx);
					Object value = Util.eval(current, expr);
					addToMap(result, value);
				}
				return result;
			}

			private void addToMap(Map<Object, Object> result, Object value) {
				if (value == null) {
					return;
				}

				if (value instanceof Tuple) {
					Tuple t = (Tuple) value;
					int j = t.size();
					// Pairs are read flattened from even indexes: [k1, v1, k2, v2] puts k1→v1 and
					// then k2→v2.
					for (int i = 0; i < j; i += 2) {
						result.put(t.get(i), t.get(i + 1));
					}
					return;
				}

				if (value instanceof Map.Entry) {
					Map.Entry<?, ?> e = (Map.Entry<?, ?>) value;
					result.put(e.getKey(), e.getValue());
					return;
				}

				if (value instanceof List) {
					List<?> t = (List<?>) value;
					int j = t.size();
					for (int i = 0; i < j; i += 2) {
						result.put(t.get(i), t.get(i + 1));
					}
					return;
				}

				// Any other non-null result throws with the value's text.
				throw new UnsupportedOperationException(value.toString());
			}

		};
	}

}
