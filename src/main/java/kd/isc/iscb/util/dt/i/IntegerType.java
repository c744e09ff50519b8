/*
 * Narrows any non-null value to an Integer through D.i; null stays null.
 */
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.D;

public class IntegerType extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		return value == null ? null : Integer.valueOf(D.i(value));
	}

	@Override
	public String toString() {
		return "int";
	}
}
