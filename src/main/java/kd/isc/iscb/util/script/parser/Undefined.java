/*
 * A singleton marking an undefined value; since the constructor is private, compare against VALUE
 * by identity.
 */
package kd.isc.iscb.util.script.parser;

/**
 * A value that is not defined; it counts as false.
 */
public final class Undefined {

	public static final Undefined VALUE = new Undefined();

	private Undefined() {
	}

	@Override
	public String toString() {
		return "undefined";
	}
}
