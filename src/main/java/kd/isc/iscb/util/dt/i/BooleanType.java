/*
 * Narrows any non-null value to a Boolean through D.x; null stays null, and the stored and JSON
 * forms are that Boolean.
 */
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.D;

public class BooleanType extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		return value == null ? null : Boolean.valueOf(D.x(value));
	}

	@Override
	public String toString() {
		return "boolean";
	}
}
