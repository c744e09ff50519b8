/*
 * A single mutable cell whose field is volatile, so a value set on one thread is seen by get on
 * any other.
 */
package kd.isc.iscb.util.script.misc;

/**
 * A replaceable holder. An empty holder returns null from get.
 */
public class Const<T> {

	private volatile T value;

	public Const() {
	}

	public Const(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}

	public boolean isEmtpy() {
		return value == null;
	}
}
