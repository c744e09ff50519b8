/*
 * Adds one shared command to a node that terminates the sibling executions of whichever execution
 * runs it.
 */
package kd.isc.iscb.util.flow.core.i.pattern;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.c.common.TerminateChildren;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Pattern;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * When the node has done its work, the other executions of its block are terminated, so the block
 * is left through this node only.
 */
public class ExitExclusive extends Pattern {
	public static final Pattern PATTERN = new ExitExclusive();

	/**
	 * Shared by every node using this pattern; it holds no state and takes everything from the
	 * execution passed in.
	 */
	private static final Command EXIT = new Command(19800000) {
		@Override
		public int invoke(ExecutionImpl e) {
			TerminateChildren.terminateSiblings(e);
			return 1;
		}

		@Override
		public String toString() {
			return "ExitExclusive";
		}
	};

	private ExitExclusive() {
		super(PRIORITY_NORMAL, EXIT_EXCLUSIVE, EXIT_EXCLUSIVE);
	}

	@Override
	public void apply(NodeImpl node) {
		node.insert(EXIT);
	}
}
