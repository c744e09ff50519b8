/*
 * Marks the node's outgoing split by inserting the shared multiple-choice command.
 */
package kd.isc.iscb.util.flow.core.i.pattern;

import kd.isc.iscb.util.flow.core.i.c.trans.Choice;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Pattern;

/**
 * OR split: every outgoing transition whose condition holds is followed.
 */
public class MultiChoice extends Pattern {
	/**
	 * Singleton with no state, so one instance serves every node.
	 */
	public static final Pattern PATTERN = new MultiChoice();

	private MultiChoice() {
		super(PRIORITY_NORMAL, TRANSIT, TRANSIT);
	}

	@Override
	public void apply(NodeImpl node) {
		node.insert(Choice.MULTIPLE);
	}
}
