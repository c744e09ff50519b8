/*
 * Turns any non-null value into text for a string column. Byte arrays go through Hex.encode, dates
 * through D.format with DateTimeType.FORMAT, and numbers through D.s; anything else uses its own
 * toString.
 */
package kd.isc.iscb.util.dt.i;

import java.util.Date;

import kd.isc.iscb.util.dt.D;

/**
 * Text is kept as given (not trimmed); a length of -1 means unbounded. Bytes become hex text,
 * dates the DateTimeType JSON text and decimals plain digits.
 */
public class StringType extends AbstractSimpleDataType {

	private final int length;
	private final boolean unicode;

	public StringType(int length, boolean unicode) {
		this.length = length;
		this.unicode = unicode;
	}

	@Override
	public Object narrow(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof byte[]) {
			return Hex.encode((byte[]) value);
		} else if (value instanceof Date) {
			return D.format((Date) value, DateTimeType.FORMAT);
		} else if (value instanceof Number) {
			return D.s(value);
		}
		return value.toString();
	}

	@Override
	public String toString() {
		// The unicode flag only picks the type name here; narrow gives the same text either way.
		return unicode ? "nvarchar" : "varchar";
	}
}
