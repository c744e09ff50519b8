/*
 * Holds arithmetic helpers: calc spreads a two-argument NativeFunction across list operands, and
 * the checkZero overloads guard divisors of each numeric type. calc(Object, Object, fn) only
 * dispatches; the three typed overloads do the looping and return a new ArrayList of results in
 * source order.
 */
package kd.isc.iscb.util.script.feature.op.arith;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.NativeFunction;

public class Util {

	public static Object calc(Object a, Object b, NativeFunction fn) {
		// Only combinations involving a List are accepted: list with list, list with a
		// non-collection value, or non-list with list; a list against another kind of Collection,
		// or two non-lists, ends in the exception below.
		if (a instanceof List<?>) {
			if (b instanceof List<?>) {
				return calc((List<?>) a, (List<?>) b, fn);
			}
			if (!(b instanceof Collection<?>)) {
				return calc((List<?>) a, b, fn);
			}
		} else {
			if (b instanceof List<?>) {
				return calc(a, (List<?>) b, fn);
			}
		}
		// Both operands are rendered as JSON around the function's name so the rejected expression
		// can be read back.
		String v1 = Json.toString(a, true);
		String v2 = Json.toString(b, true);
		String message = "(" + v1 + " " + fn.name() + " " + v2 + ") is invalid.";
		throw new UnsupportedOperationException(message);
	}

	public static List<?> calc(Object a, List<?> lb, NativeFunction fn) {
		ArrayList<Object> list = new ArrayList<>(lb.size());
		// One args array is refilled for every call and the context passed is null, so fn must not
		// keep the array or need a context.
		Object[] args = new Object[2];
		for (Object b : lb) {
			args[0] = a;
			args[1] = b;
			Object result = fn.call(null, args);
			list.add(result);
		}
		return list;
	}

	public static List<?> calc(List<?> la, Object b, NativeFunction fn) {
		ArrayList<Object> list = new ArrayList<>(la.size());
		Object[] args = new Object[2];
		for (Object a : la) {
			args[0] = a;
			args[1] = b;
			Object result = fn.call(null, args);
			list.add(result);
		}
		return list;
	}

	public static List<?> calc(List<?> la, List<?> lb, NativeFunction fn) {
		// Pairs are taken by position, so sizes must match; with an adding fn, [1,2] and [3,4]
		// give [4,6].
		if (la.size() != lb.size()) {
			throw new UnsupportedOperationException(
					"Lists not compatible. la size: " + la.size() + ", lb size: " + lb.size());
		}
		ArrayList<Object> list = new ArrayList<>(la.size());
		Iterator<?> ia = la.iterator();
		Iterator<?> ib = lb.iterator();
		Object[] args = new Object[2];
		while (ia.hasNext()) {
			args[0] = ia.next();
			args[1] = ib.next();
			Object result = fn.call(null, args);
			list.add(result);
		}
		return list;
	}

	public static void checkZero(int b) {
		if (b == 0) {
			throw new IscBizException(ResManager.loadKDString("除数不可为0。", "Util_2", "isc-iscb-util", new Object[0]));
		}
	}

	public static void checkZero(long b) {
		if (b == 0) {
			throw new IscBizException(ResManager.loadKDString("除数不可为0。", "Util_2", "isc-iscb-util", new Object[0]));
		}
	}

	public static void checkZero(double b) {
		if (b == 0) {
			throw new IscBizException(ResManager.loadKDString("除数不可为0.0。", "Util_3", "isc-iscb-util", new Object[0]));
		}
	}

	public static void checkZero(BigInteger b) {
		if (BigInteger.ZERO.compareTo(b) == 0) {
			throw new IscBizException(ResManager.loadKDString("除数不可为0。", "Util_2", "isc-iscb-util", new Object[0]));
		}
	}

	public static void checkZero(BigDecimal b) {
		// compareTo rather than equals is used so any zero counts, e.g. BigDecimal 0.00, whose
		// scale would make equals with ZERO false.
		if (BigDecimal.ZERO.compareTo(b) == 0) {
			throw new IscBizException(ResManager.loadKDString("除数不可为0.0。", "Util_3", "isc-iscb-util", new Object[0]));
		}
	}
}
