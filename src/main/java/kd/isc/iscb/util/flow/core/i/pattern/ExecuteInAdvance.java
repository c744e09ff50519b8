/*
 * Installs, as the node's merge, a Merge command in FIRST mode built for that node.
 */
package kd.isc.iscb.util.flow.core.i.pattern;

import kd.isc.iscb.util.flow.core.i.c.trans.Merge;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Pattern;

/**
 * Runs the node on the first arrival of a round and absorbs the others, until every incoming
 * transition has delivered.
 */
public class ExecuteInAdvance extends Pattern {
	/**
	 * Stateless singleton; each apply builds a new Merge bound to the node it is given.
	 */
	public static final Pattern PATTERN = new ExecuteInAdvance();

	private ExecuteInAdvance() {
		super(PRIORITY_NORMAL, MERGE, MERGE);
	}

	@Override
	public void apply(NodeImpl node) {
		node.insert(new Merge(node, Merge.FIRST));
	}
}
