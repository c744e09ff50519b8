/*
 * Returns 0 while any child lives and 1 otherwise, so with no children it passes at once. CHILDREN
 * sits at 10000001, and TERMINATING sits right after TerminateChildren at 34000003.
 */
package kd.isc.iscb.util.flow.core.i.c.composite;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * Stops while child executions live; the last child to end queues the execution again.
 */
public class WaitChildren extends Command {
	public static final Command CHILDREN = new WaitChildren(10000001);
	public static final Command TERMINATING = new WaitChildren(34000003);

	private WaitChildren(int label) {
		super(label);
	}

	@Override
	public int invoke(ExecutionImpl e) {
		return e.getChildrenCount() > 0 ? 0 : 1;
	}
}
