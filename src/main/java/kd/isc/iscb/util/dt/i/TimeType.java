/*
 * Narrows a value through D.t and keeps only the local time-of-day part of the resulting
 * Timestamp. forJson renders a stored Time as HH:mm:ss text.
 */
package kd.isc.iscb.util.dt.i;

import java.sql.Time;
import java.sql.Timestamp;

import kd.isc.iscb.util.dt.D;

/**
 * Values are java.sql.Time on 1970-01-01, to the second; the date part is dropped.
 */
public class TimeType extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		Timestamp t = D.t(value);
		return t == null ? null : Time.valueOf(t.toLocalDateTime().toLocalTime());
	}

	@Override
	public Object forJson(Object innerValue) {
		return innerValue == null ? null : D.format((Time) innerValue, "HH:mm:ss");
	}

	@Override
	public String toString() {
		return "time";
	}
}
