/*
 * Decides whether a script value counts as empty. Null and the undefined marker are checked first,
 * then each container kind; any other value, such as 0 or false, is not empty.
 */
package kd.isc.iscb.util.script.feature.op.compare;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import kd.isc.iscb.util.script.data.Nullable;
import kd.isc.iscb.util.script.parser.Undefined;

/**
 * Emptiness test.
 */
public class Is {

	private Is() {
	}

	/**
	 * True for null, undefined, empty text, empty collections, maps and arrays, and a Nullable that
	 * is null.
	 */
	public static boolean testEmpty(Object value) {
		if (value == null || value == Undefined.VALUE) {
			return true;
		} else if (value instanceof CharSequence) {
			return ((CharSequence) value).length() == 0;
		} else if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		} else if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		} else if (value.getClass().isArray()) {
			return Array.getLength(value) == 0;
		} else if (value instanceof Nullable) {
			return ((Nullable) value).isNull();
		}
		return false;
	}
}
