/*
 * An AccessorByName whose create returns an anonymous Accessor that evaluates the stub again on
 * every read or write and hands off to NameAccessorImpl with its null-safe flag set to true.
 */
package kd.isc.iscb.util.script.accessor;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.Accessor;
import kd.isc.iscb.util.script.core.AccessorByName;
import kd.isc.iscb.util.script.core.Statement;

/**
 * A null-safe ".": reading a property of null gives null, and writing one creates the missing
 * value.
 */
public class TestedBeforeNameAccessor implements AccessorByName {

	@Override
	public String name() {
		return ".";
	}

	@Override
	public Object create(final Object stub, final String name, final Statement statement) {
		return new Accessor() {
			@Override
			public Object eval(ScriptContext ctx) {
				// The stub is evaluated when the expression runs, not during analysis, so each
				// evaluation sees the current values.
				return NameAccessorImpl.getValue(stub, name, Util.eval(ctx, stub), true, statement.line());
			}

			@Override
			public Object set(ScriptContext ctx, Object value) {
				return NameAccessorImpl.set(Util.eval(ctx, stub), name, value, ctx, stub, true);
			}

			@Override
			public String toString() {
				// Prints in its source form, stub.name.
				return stub + "." + name;
			}
		};
	}

	@Override
	public String toString() {
		return name();
	}
}
