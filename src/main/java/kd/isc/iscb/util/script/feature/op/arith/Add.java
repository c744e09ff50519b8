/*
 * Implements the script's + operator as one shared instance. Two numbers take the numeric path in
 * calc; any other pair, such as a list, goes to Util.calc with this operator. Subtract reuses calc
 * with minus set, so both operators widen results on overflow in the same way.
 */
package kd.isc.iscb.util.script.feature.op.arith;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.Operator;
import kd.isc.iscb.util.script.util.Numeric;

/**
 * a + b on numbers, and element-wise on lists.
 */
public class Add implements NativeFunction, Operator {

	/**
	 * The only instance, because the constructor is private.
	 */
	public static final Add INS = new Add();

	private Add() {
	}

	@Override
	public String name() {
		return "+";
	}

	@Override
	public String toString() {
		return name();
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// The numeric path needs both operands to be Numbers; a null or a list on either side goes
		// through Util.calc.
		if (args[0] instanceof Number && args[1] instanceof Number) {
			return calc((Number) args[0], (Number) args[1], false);
		}
		return Util.calc(args[0], args[1], this);
	}

	/**
	 * a + b, or a - b, in the wider kind of the two. Int and long results that overflow are
	 * widened instead of wrapping.
	 */
	static Number calc(Number a, Number b, boolean minus) {
		// normalize changes an array in place, so both operands are copied into one and read back
		// after it has brought them to a common kind.
		Object[] v = new Object[] { a, b };
		Numeric.normalize(v);
		Number x = (Number) v[0];
		Number y = (Number) v[1];
		switch (Numeric.getType(x)) {
		case 1:
			// The branch that casts to BigDecimal keeps exact decimal precision and never
			// overflows.
			return minus ? ((BigDecimal) x).subtract((BigDecimal) y) : ((BigDecimal) x).add((BigDecimal) y);
		case 4:
			return minus ? ((BigInteger) x).subtract((BigInteger) y) : ((BigInteger) x).add((BigInteger) y);
		case 5:
			try {
				// addExact and subtractExact throw on long overflow. For example, Long.MAX_VALUE +
				// 1 lands in the catch and becomes the BigInteger 9223372036854775808.
				return minus ? Math.subtractExact(x.longValue(), y.longValue()) : Math.addExact(x.longValue(), y.longValue());
			} catch (ArithmeticException e) {
				BigInteger bx = BigInteger.valueOf(x.longValue());
				BigInteger by = BigInteger.valueOf(y.longValue());
				return minus ? bx.subtract(by) : bx.add(by);
			}
		case 6:
		case 7:
		case 8:
			// The sum is done in long and narrowed to int only when the value survives the round
			// trip. For example, 2147483647 + 1 is 2147483648, and (int) of that is -2147483648,
			// so a long is returned.
			long r = minus ? x.longValue() - y.longValue() : x.longValue() + y.longValue();
			if (r == (int) r) {
				return (int) r;
			}
			return r;
		default:
			// Every other kind is added or subtracted as double.
			return minus ? x.doubleValue() - y.doubleValue() : x.doubleValue() + y.doubleValue();
		}
	}

	@Override
	public int priority() {
		return 4;
	}

	@Override
	public int type() {
		return 4;
	}
}
