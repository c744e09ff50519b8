/*
 * Registers its line with Program when built, and passes that line to Program.checkBreakpoint each
 * time getBody is read. directGetBody skips the check, as For's toString does.
 */
package kd.isc.iscb.util.script.feature.control.advanced;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.parser.Program;

/**
 * Holds the body of a node of one line; reading the body checks breakpoints and the timeout.
 */
public abstract class DebuggableContainer implements Debuggable {
	private final Object body;
	private final int line;

	protected DebuggableContainer(Object body, int line) {
		this.body = body;
		this.line = line;
		Program.addCheckedLine(line);
	}

	public Object getBody(ScriptContext ctx) {
		Program.checkBreakpoint(ctx, line);
		return body;
	}

	public Object directGetBody() {
		return body;
	}

	@Override
	public int line() {
		return line;
	}
}
