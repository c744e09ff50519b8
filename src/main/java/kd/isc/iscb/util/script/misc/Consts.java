/*
 * Holds one shared zero-length Object array, so callers need not allocate their own.
 */
package kd.isc.iscb.util.script.misc;

public class Consts {

	public static final Object[] EMPTY_OBJ_ARRAY = new Object[0];

	private Consts() {
	}
}
