/*
 * Narrows through D.d to a double, then casts to float, so any precision beyond a float's is lost.
 */
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.D;

public class FloatType extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		return value == null ? null : Float.valueOf((float) D.d(value));
	}

	@Override
	public String toString() {
		return "float";
	}
}
