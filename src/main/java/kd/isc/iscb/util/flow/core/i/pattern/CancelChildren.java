/*
 * Puts one shared check command into every child of the node. Each check tests the condition
 * against the child's parent execution and, when it holds, terminates the child's siblings.
 */
package kd.isc.iscb.util.flow.core.i.pattern;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.c.common.TerminateChildren;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Pattern;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;
import kd.isc.iscb.util.flow.core.plugin.Condition;

/**
 * Whenever a child of the node has done its work, the condition is tested on the node's execution;
 * once it holds, the other children are terminated and the node goes on. The condition is compiled
 * against the node, and the variables it reads must be visible there.
 */
public class CancelChildren extends Pattern {
	private final Condition when;
	private final String[] vars;

	public CancelChildren(Condition when, String... vars) {
		super(PRIORITY_NORMAL, CANCEL_CHILDREN, CANCEL_CHILDREN);
		this.when = when;
		this.vars = vars;
	}

	@Override
	public void apply(NodeImpl node) {
		// The named variables are retrieved on the node before the condition is compiled against
		// it.
		for (String name : vars) {
			node.retrieveVariable(name);
		}
		when.compile(node);
		// A single instance is inserted into all children, so it keeps no per-child state and
		// reads everything from the execution passed in.
		Command check = new Command(20500000) {
			@Override
			public int invoke(ExecutionImpl e) {
				if (when.test(e.getParent())) {
					TerminateChildren.terminateSiblings(e);
				}
				// Returns 1 whether or not the condition held.
				return 1;
			}

			@Override
			public String toString() {
				return "CancelChildren";
			}
		};
		for (NodeImpl child : node.getChildren()) {
			child.insert(check);
		}
	}
}
