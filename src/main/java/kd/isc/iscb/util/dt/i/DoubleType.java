/*
 * Narrows any non-null value to a Double through D.d; null stays null.
 */
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.D;

public class DoubleType extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		return value == null ? null : Double.valueOf(D.d(value));
	}

	@Override
	public String toString() {
		return "double";
	}
}
