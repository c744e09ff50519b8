/*
 * Single keyword instance for finally. Its statement builder wraps the parsed block in a
 * FinallyPart, and the keyword also serves as a StatementEnd.
 */
package kd.isc.iscb.util.script.feature.control.err;

import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.core.LiteralBuilder;
import kd.isc.iscb.util.script.core.StatementBuilder;
import kd.isc.iscb.util.script.core.StatementEnd;
import kd.isc.iscb.util.script.core.StatementStart;
import kd.isc.iscb.util.script.statement.Block;

/**
 * The singleton "finally" keyword: finally {...} becomes a FinallyPart.
 */
public class Finally implements StatementStart, StatementEnd {

	public static final Finally KEYWORD = new Finally();

	private Finally() {
	}

	@Override
	public String name() {
		return "finally";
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
				// Element 1 is the block, since finally takes no parenthesis, unlike catch, whose
				// block is element 2.
				return new FinallyPart((Block) elements.get(1));
			}
		};
	}

	@Override
	public LiteralBuilder getLiteralBuilder() {
		// Finally reads no literal text of its own.
		return null;
	}
}
