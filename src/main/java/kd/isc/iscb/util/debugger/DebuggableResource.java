/*
 * Exposes a source's text line by line and lets a debugger set and clear breakpoints.
 * collectBreakpoints returns the lines that currently hold one.
 */
package kd.isc.iscb.util.debugger;

import java.util.Set;

/**
 * A source shown by the debugger, with numbered lines that may hold breakpoints.
 */
public interface DebuggableResource {

	String getResourceId();

	String getLine(int line);

	int getLineCount();

	Set<Integer> collectBreakpoints();

	/**
	 * @return false when the line holds nothing to stop at
	 */
	boolean attachBreakpoint(int line);

	void detachBreakpoint(int line);
}
