/*
 * A singleton marker that stands for null where null itself means absent; unwrap turns the marker
 * back into null and returns any other value unchanged.
 */
package kd.isc.iscb.util.data;

/**
 * 空值占位对象。
 */
public final class Null {

	public static final Null NULL = new Null();

	private Null() {
	}

	public static Object unwrap(Object value) {
		return value == NULL ? null : value;
	}
}
