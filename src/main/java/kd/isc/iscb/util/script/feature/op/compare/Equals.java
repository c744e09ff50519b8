/*
 * Implements script equality ==, a singleton used both as an operator function and directly
 * through the static equals. call runs Numeric.normalize on its arguments before comparing; equals
 * then tries its rules in a fixed order, from null and plain equals through strings, same-class
 * Comparables and mixed numbers to maps, sets, collections and arrays, recursing into container
 * elements. Anything unmatched is unequal.
 */
package kd.isc.iscb.util.script.feature.op.compare;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.script.ScriptEngineParams;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.Operator;
import kd.isc.iscb.util.script.core.Predicate;
import kd.isc.iscb.util.script.util.Numeric;

public class Equals implements NativeFunction, Operator, Predicate {
	public static final Equals INS = new Equals();

	private Equals() {
	}

	@Override
	public String toString() {
		return name();
	}

	@Override
	public String name() {
		return "==";
	}

	@Override
	public Boolean call(ScriptContext ctx, Object[] args) {
		Numeric.normalize(args);
		return equals(args[0], args[1]);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Boolean equals(Object a, Object b) {
		// Two nulls are equal; null against anything else is not.
		if (a == null) {
			return b == null ? Boolean.TRUE : Boolean.FALSE;
		}
		if (b == null) {
			return Boolean.FALSE;
		}
		if (a.equals(b)) {// consider {} == {} is TRUE.
			return Boolean.TRUE;
		}
		// Strings compare case-insensitively, so "abc" == "ABC" is true; a string against a
		// non-string goes through the same text comparison unless the engine's settings forbid it.
		if (a instanceof CharSequence || b instanceof CharSequence) {
			return stringStrictEquals(a, b);
		}
		// Same-class Comparables compare by value, so BigDecimal 1.0 and 1.00, unequal under
		// equals, are equal here.
		if (a.getClass() == b.getClass() && a instanceof Comparable && b instanceof Comparable) {
			return ((Comparable) a).compareTo(b) == 0;
		}

		// Numbers of different classes are passed through Numeric.normalize first and then
		// compared with compareTo.
		if (a instanceof Number && b instanceof Number) {
			return numberEquals(a, b);
		}

		if (a instanceof Map<?, ?> && b instanceof Map<?, ?>) {
			return mapEquals((Map<?, ?>) a, (Map<?, ?>) b);
		}
		// Sets are tested before Collections; a Set against a List skips this branch and is
		// compared in iteration order by listEquals.
		if (a instanceof Set<?> && b instanceof Set<?>) {
			return setEquals((Set<?>) a, (Set<?>) b);
		}
		if (a instanceof Collection<?> && b instanceof Collection<?>) {
			return listEquals((Collection<?>) a, (Collection<?>) b);
		}
		if (a instanceof Object[] && b instanceof Object[]) {
			return arrayEquals((Object[]) a, (Object[]) b);
		}
		if (a instanceof byte[] && b instanceof byte[]) {
			return bytesEquals((byte[]) a, (byte[]) b);
		}
		return Boolean.FALSE;// unknown type and unequal values.
	}

	private static Boolean stringStrictEquals(Object a, Object b) {
		if (a instanceof CharSequence && b instanceof CharSequence) {
			return a.toString().equalsIgnoreCase(b.toString());
		}
		// With mixing disallowed, the error names each value's kind so both sides can be converted
		// in the script; otherwise 1 == "1" compares "1" with "1" and is true.
		if (ScriptEngineParams.REF.get().disableStringEqualsOthers()) {
			String message = ResManager.loadKDString(
					"当前被比较的是 %1$s（%2$s）与 %3$s（%4$s），因字符串与其他类型值的比较可能存在歧义而导致微妙的逻辑错误，请使用N(s)、T(s)、X(s)、String(v)等脚本函数将比较的两个值都转换为期望的同一类型再进行比较。",
					"Equals_1", "isc-iscb-util", new Object[0]);
			throw new UnsupportedOperationException(
					String.format(message, getType(a), a, getType(b), b));
		}
		return a.toString().equalsIgnoreCase(b.toString());
	}

	/**
	 * Yields a localized label for strings, numbers, dates and booleans, and the simple class name
	 * for other types.
	 */
	private static Object getType(Object a) {
		if (a instanceof CharSequence) {
			return ResManager.loadKDString("字符串", "Equals_2", "isc-iscb-util", new Object[0]);
		}
		if (a instanceof Number) {
			return ResManager.loadKDString("数值", "Equals_3", "isc-iscb-util", new Object[0]);
		}
		if (a instanceof Date) {
			return ResManager.loadKDString("日期/时间", "Equals_4", "isc-iscb-util", new Object[0]);
		}
		if (a instanceof Boolean) {
			return ResManager.loadKDString("布尔值", "Equals_5", "isc-iscb-util", new Object[0]);
		}
		return a.getClass().getSimpleName();
	}

	private static Boolean bytesEquals(byte[] a, byte[] b) {
		if (a.length != b.length) {
			return Boolean.FALSE;
		}
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Boolean numberEquals(Object a, Object b) {
		Object[] args = new Object[] { a, b };
		Numeric.normalize(args);
		return ((Comparable) args[0]).compareTo(args[1]) == 0;
	}

	private static Boolean arrayEquals(Object[] a, Object[] b) {
		if (a.length != b.length) {
			return Boolean.FALSE;
		}
		final int j = a.length;
		for (int i = 0; i < j; i++) {
			if (!equals(a[i], b[i])) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	private static Boolean listEquals(Collection<?> a, Collection<?> b) {
		if (a.size() != b.size()) {
			return Boolean.FALSE;
		}
		Iterator<?> ia = a.iterator();
		Iterator<?> ib = b.iterator();
		while (ia.hasNext() && ib.hasNext()) {
			if (!equals(ia.next(), ib.next())) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	private static Boolean setEquals(Set<?> a, Set<?> b) {
		if (a.size() != b.size()) {
			return Boolean.FALSE;
		}
		for (Object e : a) {
			// Membership uses the set's own contains, so elements are matched by Java equality,
			// not by the looser rules above.
			if (!b.contains(e)) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	private static Boolean mapEquals(Map<?, ?> a, Map<?, ?> b) {
		if (a.size() != b.size()) {
			return Boolean.FALSE;
		}
		for (Map.Entry<?, ?> e : a.entrySet()) {
			Object key = e.getKey();
			Object va = e.getValue();
			Object vb = b.get(key);
			// A null lookup is rechecked with containsKey so a missing key differs from a key
			// mapped to null.
			if (vb == null && !b.containsKey(key)) {
				return Boolean.FALSE;
			}
			if (!equals(va, vb)) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	@Override
	public int priority() {
		return 7;
	}

	@Override
	public int type() {
		return 4;
	}
}
