/*
 * Single keyword instance for catch. As a StatementStart, its builder turns the parsed catch
 * sub-statement into a CatchPart; it also serves as a StatementEnd.
 */
package kd.isc.iscb.util.script.feature.control.err;

import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.LiteralBuilder;
import kd.isc.iscb.util.script.core.StatementBuilder;
import kd.isc.iscb.util.script.core.StatementEnd;
import kd.isc.iscb.util.script.core.StatementStart;
import kd.isc.iscb.util.script.statement.Arguments;
import kd.isc.iscb.util.script.statement.Block;

/**
 * The singleton "catch" keyword: catch (name) {...} becomes a CatchPart.
 */
public class Catch implements StatementStart, StatementEnd {

	public static final Catch KEYWORD = new Catch();

	private Catch() {
	}

	@Override
	public String name() {
		return "catch";
	}

	@Override
	public String toString() {
		return name();
	}

	@Override
	public StatementBuilder getStatementBuilder() {
		return new StatementBuilder() {
			@Override
			public Object build(LifeScriptEngine engine, Map<String, Object> ctx, int line, int column,
					StatementEnd terminator, List<Object> elements, boolean isBlock) throws ScriptException {
				// Element 1 is the parenthesis and element 2 the block. Only the first argument is
				// used, and anything but a bare name there fails the cast.
				Arguments var = (Arguments) elements.get(1);
				return new CatchPart(((Identifier) var.get(0)).name(), (Block) elements.get(2));
			}
		};
	}

	@Override
	public LiteralBuilder getLiteralBuilder() {
		// Catch reads no literal text of its own, so no literal builder is given.
		return null;
	}
}
