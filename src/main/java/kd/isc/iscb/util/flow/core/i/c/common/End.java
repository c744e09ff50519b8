/*
 * Three shared end commands that differ only by label and by whether they count as terminated. The
 * terminated flag skips output collection and is passed to close for the root.
 */
package kd.isc.iscb.util.flow.core.i.c.common;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.c.trans.Merge;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Output;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * Ends the execution; for the root execution, which has no parent to wake, it closes the runtime.
 * Siblings waiting at a merge look again at the branches left; the last execution of an area of
 * its own (a sub-flow, one multi-instance run) hands its values to the parent through the parent
 * node's output, unless it was terminated.
 */
public class End extends Command {
	/** after the transitions, and the target of stop */
	public static final Command END = new End(21000000, false);
	/** the target of leapOver: end without following any transition */
	public static final Command LEAP_OVER = new End(34000000, false);
	/** the last step of terminate */
	public static final Command TERMINATED = new End(34000004, true);

	private final boolean terminated;

	private End(int label, boolean terminated) {
		super(label);
		this.terminated = terminated;
	}

	@Override
	public int invoke(ExecutionImpl e) {
		ExecutionImpl parent = e.getParent();
		if (parent == null) {
			e.getRuntime().close(terminated);
			// Returns 0: nothing runs after the runtime is closed.
			return 0;
		}
		e.end();
		for (ExecutionImpl sibling : parent.getChildren()) {
			// Siblings paused at a merge are pushed again so they recheck their branches now that
			// one has ended.
			if (sibling.current() instanceof Merge) {
				e.getRuntime().push(sibling);
			}
		}
		// Checked after e.end(), a count of 0 marks this as the parent's last child; a shared data
		// area needs no copying.
		if (!terminated && parent.getChildrenCount() == 0 && parent.getMemory() != e.getMemory()) {
			Output output = ((NodeImpl) parent.getDefine()).getOutput();
			if (output != null) {
				output.collect(parent, e.getMemory());
			}
		}
		return 0;
	}
}
