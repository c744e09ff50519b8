/*
 * The script value for the keyword null: one shared instance serves as a name and as an expression
 * that evaluates to Java null, and the private constructor keeps it the only one.
 */
package kd.isc.iscb.util.script.parser;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Identifier;

/**
 * The keyword null.
 */
public final class Null implements Identifier, Evaluator {

	public static final Null KEYWORD = new Null();

	private Null() {
	}

	@Override
	public String name() {
		return "null";
	}

	@Override
	public Object eval(ScriptContext ctx) {
		return null;
	}

	@Override
	public String toString() {
		return name();
	}
}
