/*
 * Usable wherever a Map.Entry is expected; getA and getKey return the same field, as do getB and
 * getValue.
 */
package kd.isc.iscb.util.misc;

import java.util.Map;

/**
 * Immutable pair; A is the key and B the value.
 */
public class Pair<A, B> implements Map.Entry<A, B> {

	private final A a;
	private final B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}

	@Override
	public A getKey() {
		return a;
	}

	@Override
	public B getValue() {
		return b;
	}

	@Override
	public B setValue(B value) {
		// Always throws, since both fields are final.
		throw new UnsupportedOperationException();
	}
}
