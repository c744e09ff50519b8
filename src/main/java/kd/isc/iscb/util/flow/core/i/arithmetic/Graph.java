/*
 * Builds the generic graph over one flow. There is one vertex per node, keyed by node id, and one
 * edge per transition not marked backward, carrying the transition itself as the edge value. Node
 * ids must match the vertex keys, since edges are added by the source and target ids.
 */
package kd.isc.iscb.util.flow.core.i.arithmetic;

import java.util.Collection;

import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.TransitionImpl;

/**
 * The flow's nodes linked by their forward transitions; backward ones are left out, so topSort
 * reaches every node of a loop.
 */
public class Graph extends kd.isc.iscb.util.g.Graph<Node> {

	public Graph(Collection<NodeImpl> nodes, Collection<TransitionImpl> transitions) {
		for (NodeImpl node : nodes) {
			appendVertex(node.getId(), node);
		}
		for (TransitionImpl t : transitions) {
			if (!t.isBackward()) {
				appendEdge(t.getSource().getId(), t.getTarget().getId(), t);
			}
		}
	}
}
