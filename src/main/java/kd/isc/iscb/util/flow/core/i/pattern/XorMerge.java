package kd.isc.iscb.util.flow.core.i.pattern;

import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Pattern;

/**
 * Simple merge: each arrival runs the node on its own, which needs no command; the pattern keeps
 * other merges off the node.
 */
public class XorMerge extends Pattern {
	public static final Pattern PATTERN = new XorMerge();

	private XorMerge() {
		super(PRIORITY_NORMAL, MERGE, MERGE);
	}

	@Override
	public void apply(NodeImpl node) {
	}
}
