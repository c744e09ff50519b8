/*
 * Gives the < ordering for script values. The first rule that applies decides, so text takes
 * precedence over numbers, and a pair of unrelated kinds ends in an exception.
 */
package kd.isc.iscb.util.script.feature.op.compare;

import java.util.Date;

import kd.isc.iscb.util.script.util.Numeric;

/**
 * The order that goes with {@link Equals}: null first, numbers by value, text ignoring case, dates by time.
 */
public class Less {

	private Less() {
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static boolean isLess(Object a, Object b) {
		// null is below every non-null value and not below another null, so isLess(null, null) is
		// false.
		if (a == null || b == null) {
			return a == null && b != null;
		}
		// If either side is text, both are compared as text, so isLess("10", 9) compares "10" with
		// "9" and is true.
		if (a instanceof CharSequence || b instanceof CharSequence) {
			return a.toString().compareToIgnoreCase(b.toString()) < 0;
		}
		if (a instanceof Number && b instanceof Number) {
			// After normalizing, two numbers of different classes can pass the same-class
			// Comparable check below.
			Object[] args = new Object[] { a, b };
			Numeric.normalize(args);
			a = args[0];
			b = args[1];
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).getTime() < ((Date) b).getTime();
		}
		if (a.getClass() == b.getClass() && a instanceof Comparable) {
			return ((Comparable) a).compareTo(b) < 0;
		}
		throw new UnsupportedOperationException("(" + a + " < " + b + ") is invalid.");
	}
}
