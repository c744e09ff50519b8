/*
 * Narrows any value D.t accepts to a java.sql.Date of that timestamp's calendar day in the default
 * time zone, so a time of 23:59 keeps its day. JSON is yyyy-MM-dd text.
 */
package kd.isc.iscb.util.dt.i;

import java.sql.Date;
import java.sql.Timestamp;

import kd.isc.iscb.util.dt.D;

/**
 * Values are java.sql.Date at the start of the day; the time of day is dropped.
 */
public class DateType extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		Timestamp t = D.t(value);
		return t == null ? null : Date.valueOf(t.toLocalDateTime().toLocalDate());
	}

	@Override
	public Object forJson(Object innerValue) {
		return innerValue == null ? null : D.format((Date) innerValue, "yyyy-MM-dd");
	}

	@Override
	public String toString() {
		return "date";
	}
}
