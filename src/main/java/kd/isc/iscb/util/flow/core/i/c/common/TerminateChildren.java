/*
 * Terminates child executions in two ways. As a command it ends all of the execution's children
 * and returns 1, and NodeImpl puts WaitChildren.TERMINATING at 34000003, just after this 34000001.
 * Through terminateSiblings it ends every other child of the parent.
 */
package kd.isc.iscb.util.flow.core.i.c.common;

import java.util.ArrayList;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * The target of terminate: terminates the child executions, which the execution then waits for.
 */
public class TerminateChildren extends Command {
	public static final Command CMD = new TerminateChildren();

	private TerminateChildren() {
		super(34000001);
	}

	@Override
	public int invoke(ExecutionImpl e) {
		// Iterates a copy, so the loop holds even if terminate changes the children list.
		for (ExecutionImpl child : new ArrayList<ExecutionImpl>(e.getChildren())) {
			child.terminate();
		}
		return 1;
	}

	/**
	 * Terminates every other child of the execution's parent.
	 */
	public static void terminateSiblings(ExecutionImpl e) {
		for (ExecutionImpl other : new ArrayList<ExecutionImpl>(e.getParent().getChildren())) {
			if (other != e) {
				other.terminate();
			}
		}
	}
}
