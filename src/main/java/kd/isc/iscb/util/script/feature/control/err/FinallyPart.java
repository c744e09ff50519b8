/*
 * Raw finally clause kept until the try statement is joined; analyze returns the analysed block
 * node.
 */
package kd.isc.iscb.util.script.feature.control.err;

import javax.script.ScriptException;

import kd.isc.iscb.util.script.statement.Block;

/**
 * The block of a finally.
 */
public class FinallyPart {
	private final Block body;

	public FinallyPart(Block body) {
		this.body = body;
	}

	public Object analyze() throws ScriptException {
		return body.analyze();
	}

	@Override
	public String toString() {
		return "finally" + body;
	}
}
