/*
 * REF holds the coordinator that runtimes reaching a breakpoint report to. The default turns the
 * debugger off and ignores breakpoints, so callers always get a working object.
 */
package kd.isc.iscb.util.debugger;

import java.util.Set;

import kd.isc.iscb.util.script.misc.Const;

/**
 * Receives the runtimes that reach a breakpoint. The default is disabled.
 */
public interface DebugCoordinator {

	Const<DebugCoordinator> REF = new Const<DebugCoordinator>(new DebugCoordinator() {
		@Override
		public boolean isDebuggerEnabled() {
			return false;
		}

		@Override
		public void handleBreakpoint(DebuggableRuntime runtime, int line, Set<Integer> breakpoints) {
		}
	});

	boolean isDebuggerEnabled();

	/**
	 * Called on the running thread, which waits until it returns.
	 */
	void handleBreakpoint(DebuggableRuntime runtime, int line, Set<Integer> breakpoints);
}
