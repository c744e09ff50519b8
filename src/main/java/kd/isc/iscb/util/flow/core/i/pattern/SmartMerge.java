/*
 * Installs a Merge command in SMART mode, created for and bound to the given node.
 */
package kd.isc.iscb.util.flow.core.i.pattern;

import kd.isc.iscb.util.flow.core.i.c.trans.Merge;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Pattern;

/**
 * Synchronising merge: the node runs once no other branch of the block can still reach it;
 * later arrivals join the first.
 */
public class SmartMerge extends Pattern {
	/**
	 * Stateless singleton; apply creates a fresh Merge for each node.
	 */
	public static final Pattern PATTERN = new SmartMerge();

	private SmartMerge() {
		super(PRIORITY_NORMAL, MERGE, MERGE);
	}

	@Override
	public void apply(NodeImpl node) {
		node.insert(new Merge(node, Merge.SMART));
	}
}
