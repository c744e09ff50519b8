/*
 * Implements the "sort" construct: it evaluates a source, computes a sort key for each element,
 * sorts by those keys with an ascending or descending Mode, and returns the elements in a new
 * ArrayList. analyze reads up to three operands: the source, a key expression and a mode name. If
 * the key is missing the element itself is used, and if the mode is missing ASC applies. toList
 * pairs each key with its element, so the comparator looks only at keys and compositeReturns then
 * strips them off.
 */
package kd.isc.iscb.util.script.feature.control.stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.analyzer.expr.ConstructorProxy;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.Reference;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.feature.op.compare.Equals;
import kd.isc.iscb.util.script.feature.op.compare.Less;

public class Sort implements Constructor {

	/**
	 * Compares Pair keys: keys that Equals.equals treats as equal give 0, otherwise Less.isLess
	 * decides the order, and DESC inverts the result.
	 */
	public static enum Mode implements Identifier, Comparator<Pair<Object, Object>> {

		ASC {
			@Override
			public int compare(Pair<Object, Object> a, Pair<Object, Object> b) {
				if (Equals.equals(a.getKey(), b.getKey())) {
					return 0;
				}
				// For keys 3 and 5, isLess(3, 5) is true, so ASC returns -1 and DESC returns 1.
				return Less.isLess(a.getKey(), b.getKey()) ? -1 : 1;
			}
		},

		DESC {
			@Override
			public int compare(Pair<Object, Object> a, Pair<Object, Object> b) {
				if (Equals.equals(a.getKey(), b.getKey())) {
					return 0;
				}
				return Less.isLess(a.getKey(), b.getKey()) ? 1 : -1;
			}
		},

		;

	}

	@Override
	public String name() {
		return "sort";
	}

	@Override
	public String toString() {
		return name();
	}

	private static final Reference $ = Reference.create("$");
	private static final Reference THIS = Reference.create("this");

	@Override
	public Object analyze(Statement s, Position pos) throws ScriptException {
		final Object stub;
		final ValueGetter expr;
		final Mode mode;
		if (s.get(0) instanceof ConstructorProxy) {

			if (s.length() == 4) {
				stub = pos.getOperand(s, 2);
				expr = getComparizonGetter(pos.getOperand(s, 0));
				// The mode operand's text must be exactly ASC or DESC; any other text makes
				// Mode.valueOf throw IllegalArgumentException.
				mode = Mode.valueOf(pos.getOperand(s, 1).toString());
			} else if (s.length() == 3) {
				stub = pos.getOperand(s, 1);
				expr = getComparizonGetter(pos.getOperand(s, 0));
				mode = Mode.ASC;
			} else {
				// With only the source given, each element is its own sort key, in ascending
				// order.
				stub = pos.getOperand(s, 0);
				expr = ValueGetter.CURRENT;
				mode = Mode.ASC;
			}

		} else {

			stub = pos.getOperand(s, 0);
			if (s.length() == 4) {
				expr = getComparizonGetter(pos.getOperand(s, 1));
				mode = Mode.valueOf(pos.getOperand(s, 2).toString());
			} else if (s.length() == 3) {
				expr = getComparizonGetter(pos.getOperand(s, 1));
				mode = Mode.ASC;
			} else {
				expr = ValueGetter.CURRENT;
				mode = Mode.ASC;
			}

		}
		return new Evaluator() {

			@Override
			public Object eval(ScriptContext ctx) {
				Object c = Util.eval(ctx, stub);
				// A null source gives null instead of an empty list.
				if (c == null) {
					return null;
				}
				Collection<?> cc = toCollection(c);
				List<Pair<Object, Object>> list = toList(cc, ctx, expr);
				// Collections.sort is stable, so elements with equal keys keep their source order.
				Collections.sort(list, mode);
				return compositeReturns(list);
			}

			private List<Object> compositeReturns(List<Pair<Object, Object>> list) {
				List<Object> result = new ArrayList<Object>(list.size());
				for (Pair<Object, Object> p : list) {
					result.add(p.getValue());
				}
				return result;
			}

			private Collection<?> toCollection(Object c) {
				if (c instanceof Collection) {
					return (Collection<?>) c;
				} else if (c instanceof Map) {
					// A Map is sorted by its entry set, so the result is a list of Map.Entry
					// objects.
					return ((Map<?, ?>) c).entrySet();
				} else if (c instanceof Object[]) {
					return Arrays.asList((Object[]) c);
				} else if (c instanceof Iterable) {
					// A plain Iterable is copied into an ArrayList so that toList can size its
					// list from the collection.
					return toCollection((Iterable<?>) c);
				} else {
					throw new UnsupportedOperationException(
							String.format(ResManager.loadKDString("%1$s 的实际类型是：%2$s。", "Sort_5", "isc-iscb-util"), stub, c.getClass().getName()));
				}
			}

			private Collection<?> toCollection(Iterable<?> c) {
				List<Object> list = new ArrayList<Object>();
				for (Iterator<?> it = c.iterator(); it.hasNext();) {
					list.add(it.next());
				}
				return list;
			}

			@Override
			public String toString() {
				return stub + ".sort(" + expr + "," + mode + ")";
			}

		};
	}

	public ValueGetter getComparizonGetter(Object e) {
		// Both $ and this select the element itself and skip expression evaluation; any other
		// operand becomes an ExprGetter.
		return $.equals(e) || THIS.equals(e) ? ValueGetter.CURRENT : new ValueGetter.ExprGetter(e);
	}

	private List<Pair<Object, Object>> toList(Collection<?> c, ScriptContext ctx, ValueGetter expr) {
		ArrayList<Pair<Object, Object>> list = new ArrayList<Pair<Object, Object>>(c.size());
		for (Object value : c) {
			// Each key is computed once per element before sorting, not on every comparison.
			Object comp = expr.eval(ctx, value);
			list.add(new Pair<Object, Object>(comp, value));
		}
		return list;
	}

}
