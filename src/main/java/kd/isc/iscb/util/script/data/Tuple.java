/*
 * Holds the given array as is; size and get read it by index.
 */
package kd.isc.iscb.util.script.data;

import java.util.Arrays;

/**
 * The value of (a, b, ...): a fixed sequence of values.
 */
public final class Tuple {
	private final Object[] values;

	public Tuple(Object[] values) {
		this.values = values;
	}

	public int size() {
		return values.length;
	}

	public Object get(int index) {
		return values[index];
	}

	@Override
	public String toString() {
		// Arrays.toString gives "[1, 2]"; dropping its brackets yields "(1, 2)".
		String s = Arrays.toString(values);
		return "(" + s.substring(1, s.length() - 1) + ")";
	}
}
