package kd.isc.iscb.util.flow.core.i.pattern;

import kd.isc.iscb.util.flow.core.i.c.trans.Merge;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Pattern;

/**
 * AND join: the node runs once every incoming transition has delivered; later arrivals join
 * the first.
 */
public class SyncMerge extends Pattern {
	public static final Pattern PATTERN = new SyncMerge();

	private SyncMerge() {
		super(PRIORITY_NORMAL, MERGE, MERGE);
	}

	@Override
	public void apply(NodeImpl node) {
		node.insert(new Merge(node, Merge.AND));
	}
}
