/*
 * Registers the select keyword: analysis hands the whole statement to a SelectParser and returns
 * whatever it parses.
 */
package kd.isc.iscb.util.script.feature.sql;

import javax.script.ScriptException;

import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.core.StopAnalyzeElements;

/**
 * The "select" keyword: the statement's raw tokens are the SQL.
 */
public class Select implements Constructor, StopAnalyzeElements {

	@Override
	public String name() {
		return "select";
	}

	@Override
	public String toString() {
		return name();
	}

	@Override
	public Object analyze(Statement statement, Position pos) throws ScriptException {
		// A new parser for each statement, so no parse state is carried from one statement to the
		// next.
		return new SelectParser(statement).parse();
	}
}
