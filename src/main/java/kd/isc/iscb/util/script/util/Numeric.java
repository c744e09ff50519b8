/*
 * Ranks Java number classes by a type code in which a lower code means a wider kind. normalize
 * finds the lowest code among the numbers in an array and converts every number to that kind in
 * place, while negate flips the sign and keeps the kind where it can. getType is shared by both
 * and returns 0 for anything that is not one of the eight classes.
 */
package kd.isc.iscb.util.script.util;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Number kinds and conversions. Type codes: 1 BigDecimal, 2 Double, 3 Float, 4 BigInteger, 5 Long,
 * 6 Integer, 7 Short, 8 Byte, 0 anything else.
 */
public final class Numeric {

	private Numeric() {
	}

	public static int getType(Object v) {
		if (v instanceof Integer) {
			return 6;
		} else if (v instanceof Long) {
			return 5;
		} else if (v instanceof BigDecimal) {
			return 1;
		} else if (v instanceof Double) {
			return 2;
		} else if (v instanceof Float) {
			return 3;
		} else if (v instanceof BigInteger) {
			return 4;
		} else if (v instanceof Short) {
			return 7;
		} else if (v instanceof Byte) {
			return 8;
		}
		return 0;
	}

	/**
	 * Converts the numbers among args in place to the widest kind present, so that two of them
	 * compare with compareTo. Other values are left alone.
	 */
	public static void normalize(Object[] args) {
		// 9 is above every code; when no number is present, mixed stays false and nothing changes.
		int target = 9;
		boolean mixed = false;
		Class<?> cls = null;
		for (Object a : args) {
			int t = getType(a);
			if (t > 0) {
				target = Math.min(target, t);
				// Mixed only when two numbers differ in class: [Integer 3, Long 4L, "x"] gives
				// target 5 and becomes [3L, 4L, "x"], while all Integers are left untouched.
				mixed |= cls != null && cls != a.getClass();
				cls = a.getClass();
			}
		}
		if (!mixed) {
			return;
		}
		for (int i = 0; i < args.length; i++) {
			if (getType(args[i]) > 0) {
				args[i] = convert((Number) args[i], target);
			}
		}
	}

	private static Number convert(Number n, int target) {
		switch (target) {
		case 1:
			if (n instanceof BigDecimal) {
				return n;
			} else if (n instanceof BigInteger) {
				return new BigDecimal((BigInteger) n);
			} else if (n instanceof Double || n instanceof Float) {
				// Double and Float go through doubleValue and all other kinds through longValue,
				// so Integer 7 becomes BigDecimal 7.
				return BigDecimal.valueOf(n.doubleValue());
			}
			return BigDecimal.valueOf(n.longValue());
		case 2:
		// A Float target also yields Doubles, so [1.5f, 2L] becomes [1.5d, 2.0d].
		case 3:
			return n.doubleValue();
		case 4:
			return n instanceof BigInteger ? n : BigInteger.valueOf(n.longValue());
		case 5:
			return n.longValue();
		default:
			// Codes 6 to 8 land here, so a Short mixed with a Byte is converted to Integer.
			return n.intValue();
		}
	}

	/**
	 * -n of the same kind.
	 */
	public static Number negate(Number n) {
		switch (getType(n)) {
		case 1:
			return ((BigDecimal) n).negate();
		case 2:
			return -n.doubleValue();
		case 3:
			return -n.floatValue();
		case 4:
			return ((BigInteger) n).negate();
		case 5:
			return -n.longValue();
		case 6:
			return -n.intValue();
		case 7:
			// Unary minus promotes to int, so the result is cast back to keep the kind Short or
			// Byte.
			return (short) -n.shortValue();
		case 8:
			return (byte) -n.byteValue();
		default:
			// A Number of any other class comes back as a Double.
			return -n.doubleValue();
		}
	}
}
