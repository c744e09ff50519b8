/*
 * Narrows values to BigDecimal through D.n and, when scale is 0 or more, rounds to that many
 * decimal places, half up.
 */
package kd.isc.iscb.util.dt.i;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.isc.iscb.util.dt.D;

/**
 * A negative precision or scale means unbounded. A scale of 0 or more is applied, rounding half up.
 */
public class DecimalType extends AbstractSimpleDataType {

	private final int precision;
	private final int scale;

	public DecimalType(int precision, int scale) {
		this.precision = precision;
		this.scale = scale;
	}

	@Override
	public Object narrow(Object value) {
		if (value == null) {
			return null;
		}
		BigDecimal n = D.n(value);
		// Example: scale 2 turns 1.005 into 1.01 and 3 into 3.00; scale -1 leaves the number as
		// D.n returned it.
		return scale < 0 ? n : n.setScale(scale, RoundingMode.HALF_UP);
	}

	@Override
	public String toString() {
		return "decimal";
	}
}
