/*
 * Raw catch clause made by the Catch keyword's builder. analyze turns the block into a node and
 * pairs it with the variable name in a CatchEvaluator.
 */
package kd.isc.iscb.util.script.feature.control.err;

import javax.script.ScriptException;

import kd.isc.iscb.util.script.statement.Block;

/**
 * The variable and block of a catch.
 */
public class CatchPart {
	private final String name;
	private final Block body;

	public CatchPart(String name, Block body) {
		this.name = name;
		this.body = body;
	}

	public CatchEvaluator analyze() throws ScriptException {
		return new CatchEvaluator(name, body.analyze());
	}

	@Override
	public String toString() {
		return "catch(" + name + ")" + body;
	}
}
