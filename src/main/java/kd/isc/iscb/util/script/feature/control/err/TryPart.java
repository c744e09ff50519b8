/*
 * Raw try block; analyze returns its analysed node, which serves as the try part of a
 * TryCatchFinallyEvaluator.
 */
package kd.isc.iscb.util.script.feature.control.err;

import javax.script.ScriptException;

import kd.isc.iscb.util.script.statement.Block;

/**
 * The block of a try, kept raw until TryCatchFinallyAnalyzer joins it with its catch and finally.
 */
public class TryPart {
	private final Block body;

	public TryPart(Block body) {
		this.body = body;
	}

	public Object analyze() throws ScriptException {
		return body.analyze();
	}

	@Override
	public String toString() {
		return "try" + body;
	}
}
