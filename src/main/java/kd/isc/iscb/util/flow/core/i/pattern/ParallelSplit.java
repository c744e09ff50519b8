/*
 * Inserts the shared parallel choice command, which DeferredChoice also uses for its own split.
 */
package kd.isc.iscb.util.flow.core.i.pattern;

import kd.isc.iscb.util.flow.core.i.c.trans.Choice;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Pattern;

/**
 * AND split: every outgoing transition is followed.
 */
public class ParallelSplit extends Pattern {
	/**
	 * Stateless singleton shared by all nodes that use it.
	 */
	public static final Pattern PATTERN = new ParallelSplit();

	private ParallelSplit() {
		super(PRIORITY_NORMAL, TRANSIT, TRANSIT);
	}

	@Override
	public void apply(NodeImpl node) {
		node.insert(Choice.PARALLEL);
	}
}
