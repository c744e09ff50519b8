/*
 * Immutable line record: text and indentation for display, and optionally the executable and
 * command index a breakpoint can target. The two hook methods let subclasses react when a
 * breakpoint is attached or detached.
 */
package kd.isc.iscb.util.flow.trace;

import kd.isc.iscb.util.flow.core.i.model.AbstractExecutable;

/**
 * One line of a flow shown by the debugger. A line with an executable can hold a breakpoint at
 * the command address ip of that executable.
 */
public class Line {
	private final String text;
	private final int tab;
	/**
	 * Null on plain lines; together with ip it addresses the command a breakpoint would stop at.
	 */
	private final AbstractExecutable executable;
	private final int ip;

	public Line(String text, int tab) {
		// A null executable and ip -1 mark a display-only line that holds no breakpoint address.
		this(text, tab, null, -1);
	}

	public Line(String text, int tab, AbstractExecutable executable, int ip) {
		this.text = text;
		this.tab = tab;
		this.executable = executable;
		this.ip = ip;
	}

	public String getText() {
		return text;
	}

	public int getTab() {
		return tab;
	}

	public AbstractExecutable getExecutable() {
		return executable;
	}

	public int getIp() {
		return ip;
	}

	/**
	 * Called when a breakpoint is attached on this line; does nothing by default.
	 */
	public void onAttachBreakpoint() {
	}

	/**
	 * Called when a breakpoint is detached from this line; does nothing by default.
	 */
	public void onDetachBreakpoint() {
	}
}
