/*
 * Narrows values to Timestamp through D.t and writes JSON as FORMAT text to the millisecond, so
 * any finer nanoseconds are dropped in JSON.
 */
package kd.isc.iscb.util.dt.i;

import java.sql.Timestamp;

import kd.isc.iscb.util.dt.D;

/**
 * Values are java.sql.Timestamp; JSON gets text to the millisecond, which narrow reads back.
 */
public class DateTimeType extends AbstractSimpleDataType {

	static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	@Override
	public Object narrow(Object value) {
		return D.t(value);
	}

	@Override
	public Object forJson(Object innerValue) {
		return innerValue == null ? null : D.format((Timestamp) innerValue, FORMAT);
	}

	@Override
	public String toString() {
		return "datetime";
	}
}
