/*
 * Variable node. It reads and writes the context through Util under its name with the leading "@"s
 * removed, and create picks the subclass from the first character.
 */
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.Util;

/**
 * A variable. Equal by name.
 */
public class Reference implements Identifier, Accessor {
	private final String name;
	/** The name without its leading "@"s. */
	private final String variable;

	Reference(String name) {
		this.name = name;
		int i = 0;
		// Every leading "@" is skipped, so "@@x" and "@x" both use variable "x".
		while (i < name.length() && name.charAt(i) == '@') {
			i++;
		}
		this.variable = name.substring(i);
	}

	/**
	 * A name starting with "@" gives a {@link ReferenceA}.
	 */
	public static Reference create(String name) {
		return name.startsWith("@") ? new ReferenceA(name) : new Reference(name);
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public Object eval(ScriptContext ctx) {
		return Util.get(ctx, variable);
	}

	@Override
	public Object set(ScriptContext ctx, Object value) {
		Util.set(ctx, variable, value);
		return value;
	}

	@Override
	public boolean equals(Object o) {
		// Compares the full name, so @x and x differ as keys though they use the same variable.
		return o instanceof Reference && ((Reference) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
