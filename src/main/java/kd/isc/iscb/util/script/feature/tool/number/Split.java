/*
 * Script function split that divides an integer or decimal into count parts. The parts differ by
 * at most one smallest unit and add up to the original value.
 */
package kd.isc.iscb.util.script.feature.tool.number;

import java.math.BigDecimal;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

public class Split implements NativeFunction {

	public String name() {
		return "split";
	}

	/**
	 * A count of 1 or less returns the value alone; a null value returns count nulls.
	 */
	public Object call(ScriptContext ctx, Object[] args) {
		Number value = (Number) args[0];
		int count = ((Number) args[1]).intValue();
		if (count <= 1)
			return new Object[] { value };
		if (value == null)
			return new Object[count];
		if (value instanceof Integer)
			return split(((Integer) value).intValue(), count);
		if (value instanceof Long)
			return split(((Long) value).longValue(), count);
		if (value instanceof BigDecimal) {
			return split((BigDecimal) value, count);
		}
		throw new UnsupportedOperationException("Can't split " + value.getClass() + " value.");
	}

	private Object split(BigDecimal value, int count) {
		// For 10.05 (scale 2), scale is 100 and mul is 1005. Split into 2 gives 503 and 502, which
		// become 5.03 and 5.02.
		BigDecimal scale = BigDecimal.TEN.pow(Math.max(0, value.scale()));
		BigDecimal mul = value.multiply(scale);
		if ((mul.compareTo(new BigDecimal(Long.MAX_VALUE)) <= 0) && (mul.compareTo(new BigDecimal(Long.MIN_VALUE)) >= 0)) {
			Object[] parts = split(mul.longValue(), count);
			for (int i = 0; i < count; i++) {
				parts[i] = new BigDecimal(((Long) parts[i]).longValue()).divide(scale);
			}
			return parts;
		}
		throw new UnsupportedOperationException(value + " is overflow.");
	}

	private Object[] split(long value, int count) {
		boolean isNegative = value < 0L;
		// The split works on the magnitude and then negates every part, so -7 into 3 gives
		// [-3,-2,-2].
		if (isNegative) {
			value = -value;
		}
		long avg = value / count;
		// The first rem parts get one extra unit: 7 into 3 gives avg 2 and rem 1, so the result is
		// [3,2,2].
		int rem = (int) (value % count);
		Object[] array = new Object[count];
		for (int i = 0; i < rem; i++) {
			array[i] = (avg + 1L);
		}
		for (int i = rem; i < count; i++) {
			array[i] = avg;
		}
		if (isNegative) {
			for (int i = 0; i < array.length; i++) {
				array[i] = -(Long) array[i];
			}
		}
		return array;
	}
}
