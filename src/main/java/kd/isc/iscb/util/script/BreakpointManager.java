/*
 * Declares the breakpoint hook and keeps its default in REF, a Const wrapping an anonymous class
 * whose attachBreakpoints body is empty.
 */
package kd.isc.iscb.util.script;

import kd.isc.iscb.util.script.misc.Const;
import kd.isc.iscb.util.script.parser.Program;

/**
 * Puts the breakpoints set for a program's resource into the program before it runs. The default
 * sets none.
 */
public interface BreakpointManager {

	Const<BreakpointManager> REF = new Const<BreakpointManager>(new BreakpointManager() {
		@Override
		public void attachBreakpoints(Program program) {
		}
	});

	void attachBreakpoints(Program program);
}
