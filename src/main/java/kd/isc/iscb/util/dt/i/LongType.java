/*
 * Wraps the result of D.l in a Long, with null staying null; the type name is long.
 */
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.D;

public class LongType extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		return value == null ? null : Long.valueOf(D.l(value));
	}

	@Override
	public String toString() {
		return "long";
	}
}
